/*
 * Supplies a ViewPager with two pages, a notification list at position 0 and a call log at
 * position 1. Each fragment is created lazily, and page titles come from an array the caller
 * supplies.
 */
package com.teltario.robot.avatar.messagecenter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.teltario.robot.avatar.notificationcenter.NotificationCenterFragment;

public class MessageCenterPagerAdapter extends FragmentPagerAdapter {

    private ViewPager viewPager;
    private CharSequence[] pageTitles;
    private int pageCount;
    private NotificationCenterFragment notificationFragment;
    private CallLogFragment callLogFragment;
    private String pagerTag;

    public MessageCenterPagerAdapter(ViewPager viewPager, FragmentManager fm, CharSequence[] pageTitles, int pageCount, String pagerTag) {
        super(fm);
        this.pageTitles = pageTitles;
        this.pageCount = pageCount;
        this.viewPager = viewPager;
        this.pagerTag = pagerTag;
    }

    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                // The fragment is created once and then reused. The pager base class normally
                // calls getItem only when the FragmentManager has no fragment for that position
                // yet.
                if (notificationFragment == null) {
                    notificationFragment = new NotificationCenterFragment();
                }
                return notificationFragment;
            case 1:
                if (callLogFragment == null) {
                    callLogFragment = new CallLogFragment();
                }
                return callLogFragment;
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles are read by position, so the array needs at least getCount() entries.
        return pageTitles[position];
    }

    @Override
    public int getCount() {
        return pageCount;
    }
}
