/*
 * Base for events: each constructor call takes the next number from a static counter shared by all
 * subclasses, starting at 0, and records the creation time in milliseconds.
 */
package com.gardevo.eva.events;

public abstract class EVABaseEvent {
    public static int currentSequence;
    public int sequence;
    public long timestamp;

    public EVABaseEvent() {
        int i = currentSequence;
        currentSequence = i + 1;
        this.sequence = i;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [sequence=" + this.sequence + ", localObjectTimestamp=" + this.timestamp + "]";
    }
}
