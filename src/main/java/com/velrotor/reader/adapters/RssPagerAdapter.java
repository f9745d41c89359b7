/*
 * Each page's fragment is built from the item at its position; the base class keeps a record of
 * the live fragments, which callers can look up by position.
 */
package com.velrotor.reader.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;

import java.util.List;

/**
 * One RssDetailFragment page per RSS item, in the list's order.
 */
public class RssPagerAdapter extends RegisteringFragmentStatePagerAdapter {

    private final List<FullRSS> items;

    public RssPagerAdapter(FragmentManager fm, List<FullRSS> items) {
        super(fm);
        this.items = items;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is made each time the state adapter asks, carrying the item as its
        // argument.
        return RssDetailFragment.newInstance(items.get(position));
    }

    @Override
    public int getCount() {
        return items.size();
    }
}
