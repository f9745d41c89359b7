package com.velrotor.reader.utilities.android;

import android.content.Context;
import android.content.res.Resources;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

/**
 * Resources whose texts can change at run time: a text that StringHelper.loadStrings() stored for
 * a string resource replaces the built-in one.
 */
public class VolatileResources extends Resources {

    public VolatileResources(Context context, Resources resources) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
    }

    @Override
    public CharSequence getText(int id) throws NotFoundException {
        String text = ReaderPreferenceUtilities.getString("string." + getResourceEntryName(id), null);
        return text != null ? text : super.getText(id);
    }
}
