/*
 * Supplies the pages of a three-tab pager: VideoFragment at position 0, PhotoFragment at 1 and
 * SettingsFragment at 2, with the page count taken from the tabCount passed in.
 */
package com.pelvalix.recorder.cutter.controller.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pelvalix.recorder.cutter.view.photo.PhotoFragment;
import com.pelvalix.recorder.cutter.view.photo.SettingsFragment;
import com.pelvalix.recorder.cutter.view.photo.VideoFragment;

public final class TabsPagerAdapter extends FragmentPagerAdapter {

    private int tabCount;

    public TabsPagerAdapter(FragmentManager fm, int tabCount) {
        super(fm);
        this.tabCount = tabCount;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built only when the pager asks for a page; positions other than 0 to 2
        // return null, so tabCount has to stay at 3 or less.
        switch (position) {
            case 0:
                return new VideoFragment();
            case 1:
                return new PhotoFragment();
            case 2:
                return new SettingsFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
