/*
 * Supplies the selector tabs to a view pager: two tabs, or three when streaming is shown, each
 * backed by a SelectorFragment. getItem creates a fragment and stores it in the matching public
 * field so other code can reach it. getPageTitle and getCount follow the same showStreaming choice
 * as getItem.
 */
package com.zendenex;

import android.content.Context;

import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private int[] TAB_TITLES;
    private final Context mContext;
    private boolean showStreaming;

    public SelectorFragment standardFragment;
    public SelectorFragment streamingFragment;
    public SelectorFragment favouritesFragment;

    public SectionsPagerAdapter(Context context, FragmentManager fm, boolean showStreaming) {
        super(fm);
        mContext = context;
        this.showStreaming = showStreaming;
        if (showStreaming) {
            // Titles are looked up by position, so their order must match the cases in getItem.
            TAB_TITLES = new int[]{R.string.tab1, R.string.tab2, R.string.tab3};
        }
        else {
            TAB_TITLES = new int[]{R.string.tab1, R.string.tab3};
        }
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                standardFragment = SelectorFragment.newInstance(0,"normal");
                return standardFragment;
            case 1:
                // Without streaming, position 1 is the favourites tab, still created with index 2.
                if (showStreaming) {
                    streamingFragment = SelectorFragment.newInstance(1, "streaming");
                    return streamingFragment;
                }
                else {
                    favouritesFragment = SelectorFragment.newInstance(2, "favourites");
                    favouritesFragment.isFavourites = true;
                    return favouritesFragment;
                }
            case 2:
                favouritesFragment = SelectorFragment.newInstance(2,"favourites");
                favouritesFragment.isFavourites = true;
                return favouritesFragment;
        }
        // Any position outside the cases gives null.
        return null;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        if (showStreaming) {
            return 3;
        }
        else {
            return 2;
        }
    }
}
