/*
 * Stand-in for the PDF SDK's Global, written from the app's callers. The stand-in Document keeps
 * each PDF in memory and writes no temporary files, so RemoveTmp has none to remove, and Init
 * has no native library or licence to load.
 */
package com.radaee.pdf;

public class Global {

    public static boolean Init(android.app.Activity activity) {
        return true;
    }

    public static void RemoveTmp() {
    }
}
