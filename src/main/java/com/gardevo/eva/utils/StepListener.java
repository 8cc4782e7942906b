/*
 * Callback interface invoked with a long timeNs value for each step.
 */
package com.gardevo.eva.utils;

public interface StepListener {
    void step(long timeNs);
}
