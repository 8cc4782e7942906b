/*
 * Holds one generated color resource ID constant for the autolink package.
 */
package com.gardevo.eva.autolink;

public abstract class R$color
{
    public static final int light_blue = 2131099810;
}
