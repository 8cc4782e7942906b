/*
 * Stand-in for ViewPagerIndicator's PageIndicator (androidx ViewPager), written from the app's
 * callers: an indicator bound to a pager.
 */
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {
    void setViewPager(ViewPager view);

    /** Rebuilds the indicator after the pager's adapter changed. */
    void notifyDataSetChanged();
}
