/*
 * A drawer entry that starts its configured activity for a result with a slide transition. The
 * intent is built straight from the class name, and the plain start without options is the
 * fallback.
 */
package com.velrotor.reader.layout;

import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

public class NavDrawerItemSlideIn extends NavDrawerItemLayout {
    private static final String TAG = NavDrawerItemSlideIn.class.getSimpleName();

    public NavDrawerItemSlideIn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void launch() {
        if (this.activityClass != null && this.activityClass.length() > 0) {
            Intent intent;
            Class<?> activityClass;

            try {
                // Class.forName resolves the configured name; an unknown name is logged and
                // nothing starts.
                activityClass = Class.forName(this.activityClass);
                intent = new Intent(getContext(), activityClass);
                intent.putExtra("extra_nav_drawer_item_id", getId());

                Bundle startSlideTransition = null;

                try {
                    // slide_in_left is the entering screen's animation and slide_out_left the
                    // current screen's. If ActivityOptions is unavailable at runtime, the catch
                    // below starts the intent without it.
                    startSlideTransition = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_left, R.anim.slide_out_left).toBundle();
                    activity.startActivityForResult(intent, requestCode, startSlideTransition);
                } catch (NoClassDefFoundError e) {
                    activity.startActivityForResult(intent, requestCode);
                }
            } catch (ClassNotFoundException e) {
                L.error(TAG, e.getMessage(), e);
            }
        }
    }

}
