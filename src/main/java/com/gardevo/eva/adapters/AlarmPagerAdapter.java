/*
 * Serves pager tabs from a list of TabInfo entries and creates each tab's fragment by reflection
 * only when it is first requested. The fire-department tab is special. It reuses the static
 * FireDepartmentTabFragment.Instance while that instance is neither detached nor being removed.
 * destroyItem keeps its cached fragment, while every other tab drops its fragment so the next
 * getItem builds a fresh one.
 */
package com.gardevo.eva.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.gardevo.eva.activities.TabInfo;
import com.gardevo.eva.fragments.alarm_details.FireDepartmentTabFragment;
import com.gardevo.eva.fragments.alarm_details.FireDepartmentTabFragment_;
import com.gardevo.eva.utils.LogWrapper;

import java.util.List;

public class AlarmPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Every element must be a TabInfo, because each method casts to it.
     */
    public List fragments;

    public AlarmPagerAdapter(FragmentManager fm, List fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            TabInfo info = (TabInfo) fragments.get(position);
            // A cached fragment is returned as is; creation only happens on the first call or
            // after destroyItem cleared it.
            if (info.fragment == null) {
                // Special handling for FireDepartmentTabFragment
                if (info.clss.getName().equals(FireDepartmentTabFragment_.class.getName())) {
                    // A detached or removing instance can't be re-added to the pager, so a new one
                    // is created instead.
                    if (FireDepartmentTabFragment.Instance != null && !FireDepartmentTabFragment.Instance.isDetached() && !FireDepartmentTabFragment.Instance.isRemoving()) {
                        info.fragment = FireDepartmentTabFragment.Instance;
                        LogWrapper.d("AlarmPagerAdapter", "Using existing FireDepartmentTabFragment instance");
                    } else {
                        info.fragment = (Fragment) info.clss.newInstance();
                        LogWrapper.d("AlarmPagerAdapter", "Creating new FireDepartmentTabFragment instance");
                    }
                } else {
                    info.fragment = (Fragment) info.clss.newInstance();
                }
            }
            return info.fragment;
        } catch (Throwable e) {
            LogWrapper.e("AlarmPagerAdapter", "Error creating fragment at position " + position, e);
            throw new RuntimeException(e);
        }
    }

    public String getTag(int position) {
        return ((TabInfo) fragments.get(position)).tag;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        try {
            super.destroyItem(container, position, object);
            TabInfo tabInfo = (TabInfo) fragments.get(position);
            // Don't clear FireDepartmentTabFragment instance
            if (!tabInfo.clss.getName().equals(FireDepartmentTabFragment_.class.getName())) {
                tabInfo.fragment = null;
            }
            LogWrapper.d("AlarmPagerAdapter", "Destroyed fragment at position " + position);
        } catch (Exception e) {
            LogWrapper.e("AlarmPagerAdapter", "Error destroying fragment at position " + position, e);
        }
    }
}
