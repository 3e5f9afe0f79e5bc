/*
 * Supplies the tab pages of a pager: position 0 is a photo grid and position 1 is a video list,
 * with titles taken from the array passed in. Each fragment is created on its first request, and
 * later calls return the same instance.
 */
package com.teltario.robot.multimediashare.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.teltario.robot.multimediashare.fragment.MulPhotoGridFragment;
import com.teltario.robot.multimediashare.fragment.MulVideoListFragment;

public class MulTabPagerAdapter extends FragmentPagerAdapter {
    private CharSequence titles[];
    private int count;
    private MulPhotoGridFragment photoGridFragment;
    private MulVideoListFragment videoListFragment;
    private Context context;

    public MulTabPagerAdapter(Context context, FragmentManager fm, CharSequence titles[], int count) {
        super(fm);
        this.context = context;
        this.titles = titles;
        this.count = count;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                if (photoGridFragment == null) {
                    photoGridFragment = new MulPhotoGridFragment();
                }
                return photoGridFragment;

            case 1:
                if (videoListFragment == null) {
                    videoListFragment = new MulVideoListFragment();
                }
                return videoListFragment;
        }
        // Any position other than 0 or 1 gets null, so count must not exceed 2.
        return null;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // titles needs an entry for every position below count.
        return titles[position];
    }

    @Override
    public int getCount() {
        return count;
    }
}
