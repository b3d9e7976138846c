/*
 * Feeds a pager with one draw fragment per book page, all created up front in the constructor.
 */
package com.renvevik.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.renvevik.android.entry.DianXPage;
import com.renvevik.android.fragment.BookDianXPageDrawFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 书页适配器: 每页一个BookDianXPageDrawFragment, 按页序保存在列表里
 */
public class BookDianXPageFragmentAdapter extends FragmentPagerAdapter {
    private List<Fragment> fragments = new ArrayList<>();

    public BookDianXPageFragmentAdapter(FragmentManager fm, List<DianXPage> pages) {
        super(fm);
        for (int i = 0; i < pages.size(); i++) {
            // Each fragment receives its page index and its page, so pager position i shows
            // pages.get(i).
            fragments.add(BookDianXPageDrawFragment.newInstance(i, pages.get(i)));
        }
    }

    /**
     * Returns the live list rather than a copy; changing it changes what getItem and getCount
     * return.
     */
    public List<Fragment> getFragments() {
        return fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
