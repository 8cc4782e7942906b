/*
 * Holds a single integer attribute resource identifier for an icon page indicator style.
 */
package com.gardevo.eva.viewpagerindicator;

public abstract class R$attr {
    public static final int vpiIconPageIndicatorStyle = 2130970044;
}
