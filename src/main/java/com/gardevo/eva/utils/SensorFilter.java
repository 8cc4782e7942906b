/*
 * Small float vector helpers: element sum, Euclidean length and a three-component dot product.
 */
package com.gardevo.eva.utils;

public abstract class SensorFilter {


    public static float sum(float[] array) {
        float retval = 0;
        for (int i = 0; i < array.length; i++) {
            retval += array[i];
        }
        return retval;
    }

    public static float norm(float[] array) {
        float retval = 0;
        for (int i = 0; i < array.length; i++) {
            retval += array[i] * array[i];
        }
        return (float) Math.sqrt(retval);
    }


    /**
     * Reads only indices 0 to 2, so both arrays need at least three entries; extra entries are
     * ignored.
     */
    public static float dot(float[] a, float[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

}
