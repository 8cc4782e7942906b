/*
 * Stand-in for ViewPagerIndicator's IconPagerAdapter, written from the app's callers: the pager
 * adapter tells IconPageIndicator each page's icon.
 */
package com.viewpagerindicator;

public interface IconPagerAdapter {
    int getIconResId(int index);

    int getCount();
}
