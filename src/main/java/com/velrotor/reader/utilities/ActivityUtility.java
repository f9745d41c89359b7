package com.velrotor.reader.utilities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrotor.reader.Application;

import java.io.Serializable;

public class ActivityUtility {
    private static final String TAG = ActivityUtility.class.getSimpleName();

    /**
     * The value saved in the instance state, else the intent's extra; null when neither has it.
     */
    public static Serializable getSerializable(Intent intent, Bundle savedInstanceState, String key) {
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            return savedInstanceState.getSerializable(key);
        }
        return intent.getSerializableExtra(key);
    }

    /**
     * The flag saved in the instance state, else the intent's extra, else defaultValue.
     */
    public static boolean getExtra(Intent intent, Bundle savedInstanceState, String key, boolean defaultValue) {
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            return savedInstanceState.getBoolean(key);
        }
        return intent.getBooleanExtra(key, defaultValue);
    }

    /**
     * An intent for the named activity class; null when there is no such class.
     */
    public static Intent createIntent(String className) {
        try {
            return new Intent(Application.getAppContext(), Class.forName(className));
        } catch (ClassNotFoundException e) {
            L.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * An intent for the app's launcher activity.
     */
    public static Intent createDefaultIntent() {
        Context context = Application.getAppContext();
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }
}
