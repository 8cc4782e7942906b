/*
 * Stand-in for ViewPagerIndicator's IconPageIndicator (androidx ViewPager), written from the app's
 * callers: a horizontal strip with one icon per page, from the pager's IconPagerAdapter; the
 * current page's icon is selected and scrolled into view. The strip takes its style from the
 * theme's vpiIconPageIndicatorStyle. Page events are passed on to the listener set here.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.gardevo.eva.viewpagerindicator.R;

public class IconPageIndicator extends HorizontalScrollView implements PageIndicator, ViewPager.OnPageChangeListener {

    private final LinearLayout icons;
    private ViewPager pager;
    private ViewPager.OnPageChangeListener listener;

    public IconPageIndicator(Context context) {
        this(context, null);
    }

    public IconPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        icons = new LinearLayout(context, null, R.attr.vpiIconPageIndicatorStyle);
        addView(icons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // This stub accepts a pager without an adapter, and the strip then shows no icons.
        // ViewPagerIndicator instead throws IllegalStateException from setViewPager. Setting the
        // same pager again rebuilds the strip here, whereas the library returns at once.
        if (pager != null) {
            pager.removeOnPageChangeListener(this);
        }
        pager = view;
        pager.addOnPageChangeListener(this);
        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        icons.removeAllViews();
        IconPagerAdapter adapter = (IconPagerAdapter) pager.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            ImageView icon = new ImageView(getContext());
            icon.setImageResource(adapter.getIconResId(i));
            icons.addView(icon);
        }
        select(pager.getCurrentItem());
        requestLayout();
    }

    private void select(int item) {
        for (int i = 0; i < icons.getChildCount(); i++) {
            icons.getChildAt(i).setSelected(i == item);
        }
        final View icon = icons.getChildAt(item);
        if (icon != null) {
            post(() -> smoothScrollTo(icon.getLeft() - (getWidth() - icon.getWidth()) / 2, 0));
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        select(position);
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
