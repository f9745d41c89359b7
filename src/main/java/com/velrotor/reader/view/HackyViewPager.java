package com.velrotor.reader.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager that can be told its page before it has an adapter (a plain ViewPager ignores
 * setCurrentItem then): the page is turned to when the adapter is set.
 */
public class HackyViewPager extends ViewPager {

    private int pendingItem = -1;

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCurrentItemWhenAdapterIsNull(int item) {
        pendingItem = item;
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null && pendingItem >= 0) {
            setCurrentItem(pendingItem, false);
            pendingItem = -1;
        }
    }
}
