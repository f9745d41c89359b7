package com.velrotor.reader.utilities.android;

import android.app.ActivityManager;
import android.content.Context;

import com.velrotor.reader.Application;

public class SystemUtil {

    /**
     * On low-memory devices an activity that opens the reader finishes itself, so only one heavy
     * activity stays in memory.
     */
    public static boolean shouldFinishActivity() {
        ActivityManager manager = (ActivityManager) Application.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        return manager.isLowRamDevice();
    }
}
