package com.velrotor.reader.utilities;

import android.util.Log;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

/**
 * Base of the trackers. There is no analytics service: an event is only written to the log, and
 * only when the user opted in to analytics in the settings.
 */
public abstract class AbstractTracker {

    public enum LoginMethod {
        Subscription
    }

    public enum Action {
        Archive, Local
    }

    public enum Type {
        Article
    }

    public enum StartingMethods {
        Background
    }

    protected void send(String event) {
        if (ReaderPreferenceUtilities.getBooleanPreference("com.velrotor.reader.google_analytics_enabled", false)) {
            Log.i(getClass().getSimpleName(), event);
        }
    }
}
