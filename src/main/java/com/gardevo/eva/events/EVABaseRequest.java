/*
 * Request base that adds nothing to the inherited sequence and timestamp.
 */
package com.gardevo.eva.events;

public abstract class EVABaseRequest extends EVABaseEvent {
}
