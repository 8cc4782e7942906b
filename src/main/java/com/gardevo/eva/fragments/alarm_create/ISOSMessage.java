/*
 * Supplies the message text of an SOS alarm.
 */
package com.gardevo.eva.fragments.alarm_create;

public interface ISOSMessage {
    String getMessage();
}
