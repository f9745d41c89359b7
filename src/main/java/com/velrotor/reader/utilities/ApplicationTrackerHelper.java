package com.velrotor.reader.utilities;

/**
 * Tracks the app's screens coming to the front and going away.
 */
public class ApplicationTrackerHelper extends AbstractTracker {
    private static final ApplicationTrackerHelper INSTANCE = new ApplicationTrackerHelper();

    public static ApplicationTrackerHelper getInstance() {
        return INSTANCE;
    }

    public void activityResumed(StartingMethods startingMethod) {
        send("Activity resumed, started from " + startingMethod);
    }

    public void activityPaused() {
        send("Activity paused");
    }
}
