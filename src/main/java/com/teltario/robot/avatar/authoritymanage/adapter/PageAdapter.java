/*
 * Supplies the three authority pages to a ViewPager and turns notifyDataSetChanged into a content
 * refresh. When notified, the pager calls getItemPosition for each attached fragment. The override
 * calls that fragment's refresh() and returns the default result, so fragments are reloaded in
 * place instead of recreated. instantiateItem and destroyItem keep fragmentCache in step with the
 * fragments currently attached.
 */
package com.teltario.robot.avatar.authoritymanage.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.teltario.robot.avatar.authoritymanage.fragment.BlockListFragment;
import com.teltario.robot.avatar.authoritymanage.fragment.InviteListFragment;
import com.teltario.robot.avatar.authoritymanage.fragment.UserListFragment;

public class PageAdapter extends FragmentPagerAdapter {

    CharSequence titles[];
    int count;
    ViewPager viewPager;
    SparseArray<Fragment> fragmentCache = new SparseArray<Fragment>();

    public PageAdapter(ViewPager pager, FragmentManager fm, CharSequence titles[], int count) {
        super(fm);
        this.titles = titles;
        this.count = count;
        this.viewPager = pager;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return UserListFragment.newInstance("", "");
            case 1:
                return InviteListFragment.newInstance("", "");
            case 2:
                return BlockListFragment.newInstance("", "");
            default:
                return null;
        }

    }

    @Override
    public int getItemPosition(Object object) {
        Log.d("AuthoManageAdapter", "getItemPosition(" + object.getClass().getSimpleName() + ")");

        if (object instanceof UserListFragment) {
            ((UserListFragment) object).refresh();
        } else if (object instanceof InviteListFragment) {
            ((InviteListFragment) object).refresh();
        } else if (object instanceof BlockListFragment) {
            ((BlockListFragment) object).refresh();
        }

        // The inherited result is POSITION_UNCHANGED, which keeps each fragment at its page rather
        // than rebuilding it.
        return super.getItemPosition(object);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes titles directly, so count must not exceed titles.length.
        return titles[position];
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass reuses an attached fragment when one exists, so the cache holds the
        // instance that is actually shown.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentCache.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        fragmentCache.remove(position);
        super.destroyItem(container, position, object);
    }

}
