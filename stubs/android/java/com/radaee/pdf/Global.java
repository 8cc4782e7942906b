/*
 * Stand-in for the PDF SDK's Global, written from the app's callers. The stand-in Document keeps
 * each PDF in memory and writes no temporary files, so RemoveTmp has none to remove.
 */
package com.radaee.pdf;

public class Global {

    public static void RemoveTmp() {
    }
}
