package com.gardevo.eva.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * One page of a tabbed pager: its tag, the fragment class to create and the fragment once the
 * pager adapter has created it.
 */
public class TabInfo {
    public final String tag;
    public final Class<?> clss;
    public final Bundle args;
    public Fragment fragment;

    public TabInfo(String tag, Class<?> clss, Bundle args) {
        this.tag = tag;
        this.clss = clss;
        this.args = args;
    }
}
