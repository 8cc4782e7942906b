/*
 * Response base that adds nothing to the inherited sequence and timestamp.
 */
package com.gardevo.eva.events;

public abstract class EVABaseResponse extends EVABaseEvent {
}
