/*
 * Feeds a list of wizard page fragments to a state-saving pager and its icon page indicator. The
 * fragment list is held by reference. getItemPosition gives a fragment's current index in it, or
 * POSITION_NONE once it has been removed, so the pager drops that page. getItemId takes the id
 * from the page itself, which requires every fragment to implement IAlarmCreateWizardPage.
 */
package com.gardevo.eva.adapters;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.telrinix.evalarm.prod.R;
import com.gardevo.eva.fragments.alarm_create.IAlarmCreateWizardPage;
import com.gardevo.eva.utils.NewFragmentStatePagerAdapter;
import com.viewpagerindicator.IconPagerAdapter;

import java.util.List;

public class WizardIconPagerAdapter extends NewFragmentStatePagerAdapter implements IconPagerAdapter {

    /**
     * Titles cycle through four entries and icons through five, using modulo. Page index 4, for
     * example, gets CONTENT[0] with ICONS[4].
     */
    public static final String[] CONTENT = new String[]{"This", "Is", "A", "Test"};
    public static final int[] ICONS = new int[]{
            R.drawable.pager_indicator_1,
            R.drawable.pager_indicator_2,
            R.drawable.pager_indicator_3,
            R.drawable.pager_indicator_4,
            R.drawable.pager_indicator_5
    };

    public List fragments;

    public WizardIconPagerAdapter(FragmentManager fm, List fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        // Returns null past the end of the list. Unlike getCount, this method needs a non-null
        // list.
        if (fragments.size() > position)
            return (Fragment) fragments.get(position);
        else return null;
    }

    @Override
    public int getCount() {
        if (fragments != null) {
            return fragments.size();
        } else return 0;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return CONTENT[position % CONTENT.length];
    }

    @Override
    public int getIconResId(int index) {
        return ICONS[index % ICONS.length];
    }

    @Override
    public int getItemPosition(Object object) {
        int index = fragments.indexOf(object);
        if (index >= 0) {
            return index;
        } else {
            return POSITION_NONE;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public long getItemId(int position) {
        return ((IAlarmCreateWizardPage) getItem(position)).getPageId();
    }
}
