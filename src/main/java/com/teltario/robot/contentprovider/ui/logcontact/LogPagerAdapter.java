/*
 * Supplies a ViewPager with tab titles and three fixed pages: a LogFragment, a MissCallFragment
 * and a ContactsInfoFragment. It also keeps a map from position to fragment for the pages
 * currently created, so callers can reach a live fragment through getFragment. instantiateItem
 * adds to the map and destroyItem removes from it, so the map holds only fragments the pager has
 * not destroyed.
 */
package com.teltario.robot.contentprovider.ui.logcontact;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

public class LogPagerAdapter extends FragmentPagerAdapter {
    SparseArray<Fragment> fragments;

    private final String TAG = "ViewPagerAdapter";

    CharSequence titles[];
    /**
     * Tab count passed to the constructor; getItem builds pages only for positions 0 to 2 and
     * returns null for any higher position.
     */
    int count;
    ViewPager pager;
    String contactKey;

    public LogPagerAdapter(ViewPager pager, FragmentManager fm, CharSequence mTitles[], int mNumbOfTabsumb, String contactKey) {
        super(fm);
        this.fragments = new SparseArray();
        this.titles = mTitles;
        this.count = mNumbOfTabsumb;
        this.pager = pager;
        this.contactKey = contactKey;
    }

    /**
     * The pager calls this, for example after notifyDataSetChanged. It refreshes a
     * ContactsInfoFragment's progress bar as a side effect, then returns the PagerAdapter default,
     * POSITION_UNCHANGED, so no page is recreated.
     */
    @Override
    public int getItemPosition(Object object) {
        Log.d(TAG, "getItemPosition(" + object.getClass().getSimpleName() + ")");
        if (object instanceof LogFragment) {

        } else if (object instanceof MissCallFragment) {

        } else if (object instanceof ContactsInfoFragment) {
            ContactsInfoFragment fragment = (ContactsInfoFragment) object;
            fragment.updateProgressBar();
        }
        return super.getItemPosition(object);
    }

    /**
     * FragmentPagerAdapter calls this only when the FragmentManager holds no fragment for the
     * position; the number passed to each newInstance is the page's own position.
     */
    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return LogFragment.newInstance(contactKey, 0);
            case 1:
                return MissCallFragment.newInstance(contactKey, 1);
            case 2:
                return ContactsInfoFragment.newInstance(2);
        }
        return null;
    }

    // This method return the titles for the Tabs in the Tab Strip
    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    // This method return the Number of tabs for the tabs Strip
    @Override
    public int getCount() {
        return this.count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The base class may return an existing fragment from the FragmentManager instead of
        // calling getItem; either way the fragment is recorded here.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * Returns null for a position whose fragment has not been instantiated or has already been
     * destroyed.
     */
    public Fragment getFragment(int position) {
        return this.fragments.get(position);
    }

}
