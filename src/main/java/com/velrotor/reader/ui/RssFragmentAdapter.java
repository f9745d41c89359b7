package com.velrotor.reader.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;

import com.velrotor.reader.model.content.FullRSS;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per category, titled with it, showing the feeds of that category. The fragments are
 * made once and kept, so getItem returns the page the pager shows.
 */
public class RssFragmentAdapter extends FragmentPagerAdapter {

    private final List<String> categories;
    private final List<RssContentFragment> fragments = new ArrayList<>();

    public RssFragmentAdapter(FragmentManager fm, List<FullRSS> feeds, List<String> categories) {
        super(fm);
        this.categories = categories;
        for (String category : categories) {
            List<FullRSS> items = new ArrayList<>();
            for (FullRSS feed : feeds) {
                if (TextUtils.equals(category, feed.getCategory())) {
                    items.add(feed);
                }
            }
            fragments.add(RssContentFragment.newInstance(items));
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position);
    }
}
