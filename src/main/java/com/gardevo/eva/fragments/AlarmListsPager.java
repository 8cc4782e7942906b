package com.gardevo.eva.fragments;

/**
 * Callback with one method, onBadgeChanged, that takes no parameters and returns nothing.
 */
public interface AlarmListsPager {
    void onBadgeChanged();
}
