/*
 * Phone kiosk screen: sets toolbarTextVisible before the base onCreate runs, turns toolbar text
 * fading off and supplies the phone pager adapter.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;

import com.velrotor.reader.ui.kioskcontent.KioskFragmentAdapter;
import com.velrotor.reader.ui.kioskcontent.KioskPhoneFragmentPagerAdapter;

public class KioskPhoneActivity extends KioskActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        toolbarTextVisible = true;
        super.onCreate(savedInstanceState);
    }

    /**
     * Left empty, so no toolbar text fade runs here.
     */
    @Override
    protected void fadeToolbarTexts() {
    }

    @Override
    protected KioskFragmentAdapter createPagerAdapter() {
        return new KioskPhoneFragmentPagerAdapter(getSupportFragmentManager(), new KioskFragmentPagerAdapterArguments(), this);
    }
}
