/*
 * Passes the fragment manager, pager arguments and kiosk activity unchanged to
 * KioskFragmentPagerAdapter and adds no behaviour of its own.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v4.app.FragmentManager;

import com.velrotor.reader.ui.KioskActivity;

/**
 * The kiosk tab pager of KioskPhoneActivity.
 */
public class KioskPhoneFragmentPagerAdapter extends KioskFragmentPagerAdapter {

    public KioskPhoneFragmentPagerAdapter(FragmentManager fm, KioskActivity.KioskFragmentPagerAdapterArguments arguments, KioskActivity activity) {
        super(fm, arguments, activity);
    }
}
