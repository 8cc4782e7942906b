/*
 * Builds each page's fragment through getItem and tracks live fragments and saved states in two
 * maps keyed by item id. The pager calls startUpdate, then instantiateItem, destroyItem and
 * setPrimaryItem, then finishUpdate, which commits the adds and removes gathered in one
 * transaction at once. saveState and restoreState carry both maps in one bundle so pages get their
 * state back after the activity is recreated.
 */
package com.gardevo.eva.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.HashMap;
import java.util.Map;

/**
 * Pager adapter that adds a page's fragment while it is in reach and removes it, keeping its saved
 * state, when it leaves. Pages are keyed by getItemId, not by position, so pages that move or are
 * dropped (getItemPosition returning POSITION_NONE) keep or lose their own state correctly after
 * notifyDataSetChanged.
 */
public abstract class NewFragmentStatePagerAdapter extends PagerAdapter {

    public final FragmentManager mFragmentManager;
    public FragmentTransaction mCurTransaction = null;
    /**
     * mFragments holds pages currently in the pager and mSavedState holds pages that left it; an
     * id moves from one map to the other as its page leaves or comes back.
     */
    public final Map<Long, Fragment> mFragments = new HashMap<>();
    public final Map<Long, Fragment.SavedState> mSavedState = new HashMap<>();
    public Fragment mCurrentPrimaryItem = null;

    public NewFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * The page's key. By default its position.
     */
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void startUpdate(@NonNull ViewGroup container) {
        // The transaction adds pages to the container by its id, so a pager without one can't host
        // them.
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        long id = getItemId(position);
        Fragment fragment = mFragments.get(id);
        // A page still alive, for instance one that only changed position, is returned as it is
        // and no new fragment is made.
        if (fragment != null) {
            return fragment;
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState state = mSavedState.remove(id);
        // A saved state is used once and then dropped; a fragment that is already added can't take
        // an initial state, so it is only given to a fresh one.
        if (state != null && !fragment.isAdded()) {
            fragment.setInitialSavedState(state);
        }
        // New pages start hidden from menus and the user; setPrimaryItem shows the current one.
        fragment.setMenuVisibility(false);
        fragment.setUserVisibleHint(false);
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment, "pager:" + id);
        return fragment;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        Long id = null;
        // The id is found by identity, since only the fragment is certain here and its old
        // position may no longer match after a data change.
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            if (entry.getValue() == fragment) {
                id = entry.getKey();
                break;
            }
        }
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        if (id != null) {
            mFragments.remove(id);
            // A page that is dropped from the adapter loses its state with it.
            if (fragment.isAdded() && getItemPosition(fragment) != POSITION_NONE) {
                mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
            }
        }
        // The fragment is removed even when no id was found for it, so a page unknown to the map
        // still leaves the container.
        mCurTransaction.remove(fragment);
        if (fragment == mCurrentPrimaryItem) {
            mCurrentPrimaryItem = null;
        }
    }

    @Override
    public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(@NonNull ViewGroup container) {
        if (mCurTransaction != null) {
            // Committed at once so the pages exist before the pager looks for their views;
            // allowing state loss keeps a commit made after the state was saved from throwing.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Keys are the prefix s for saved states or f for live fragments, followed by the id: id 7
        // gives s7 or f7.
        for (Map.Entry<Long, Fragment.SavedState> entry : mSavedState.entrySet()) {
            if (entry.getValue() != null) {
                state.putParcelable("s" + entry.getKey(), entry.getValue());
            }
        }
        for (Map.Entry<Long, Fragment> entry : mFragments.entrySet()) {
            if (entry.getValue().isAdded()) {
                mFragmentManager.putFragment(state, "f" + entry.getKey(), entry.getValue());
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state == null) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        mSavedState.clear();
        mFragments.clear();
        for (String key : bundle.keySet()) {
            // Every key is read as a one-letter prefix and an id, so f12 restores id 12; any key
            // not starting with s is treated as a fragment.
            long id = Long.parseLong(key.substring(1));
            if (key.startsWith("s")) {
                mSavedState.put(id, (Fragment.SavedState) bundle.getParcelable(key));
            } else {
                Fragment fragment = mFragmentManager.getFragment(bundle, key);
                if (fragment != null) {
                    // Restored fragments start with their menus hidden until setPrimaryItem picks
                    // the current one.
                    fragment.setMenuVisibility(false);
                    mFragments.put(id, fragment);
                }
            }
        }
    }
}
