package com.velrotor.reader.ui.kioskcontent;

import android.support.v4.app.FragmentManager;

import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.model.content.Provisional;

import java.util.List;

/**
 * Subclasses supply the provisionals and the refresh behaviour. This class only fixes the contract
 * for the kiosk tab pager.
 */
public abstract class KioskFragmentAdapter extends RegisteringFragmentStatePagerAdapter {

    public KioskFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract List<Provisional> getProvisionals();

    public abstract void notifyDataChanged();

    /**
     * Tells the fragment to reload itself
     *
     * @param position - the position of the fragment (tab) to be reloaded
     */
    public abstract void refreshPage(int position);

    public abstract void clearFragments();
}
