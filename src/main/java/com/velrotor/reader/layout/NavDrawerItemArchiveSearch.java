/*
 * A drawer entry that opens ArchiveSearchActivity, and it is visible only when the debug
 * preference for archive search is on.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.utilities.DebugPrefsUtil;

public class NavDrawerItemArchiveSearch extends NavDrawerItemLayout {
    public NavDrawerItemArchiveSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The preference is read once, when the view is built, so this class sets the item's
        // visibility only at that point.
        setVisibility(DebugPrefsUtil.isArchiveSearchEnabled() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void launch() {
        // The activity is started from the view's own context, not from the activity stored by
        // open, so no request code or result is involved.
        Intent intent = new Intent(getContext(), ArchiveSearchActivity.class);
        getContext().startActivity(intent);
    }
}
