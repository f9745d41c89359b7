/*
 * Adds to the platform list preference a public way to open its selection dialog from code instead
 * of a tap on the preference, with four constructors that pass straight to the superclass.
 */
package com.velrotor.reader.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class AutoDeleteListPreference extends ListPreference {
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoDeleteListPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AutoDeleteListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public AutoDeleteListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoDeleteListPreference(Context context) {
        super(context);
    }

    /**
     * A null Bundle makes showDialog build the dialog fresh, without restoring earlier dialog
     * state.
     */
    public void showDeleteDialog() {
        showDialog(null);
    }
}
