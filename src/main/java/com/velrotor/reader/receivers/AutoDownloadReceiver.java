/*
 * Schedules and cancels one repeating alarm through the same PendingIntent from getAlarmIntent, so
 * a later cancel matches the alarm set earlier. When the alarm fires, onReceive moves the work to
 * a new thread and holds the broadcast open with goAsync until that work ends. The work takes the
 * first provisional of the default customer and folder and stops if its catalog is already in the
 * database. Otherwise it authenticates and starts the download only when the response carries no
 * error.
 */
package com.velrotor.reader.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import java.io.IOException;
import java.util.List;

/**
 * Auto download: once a day the alarm wakes this receiver, which downloads the newest issue of the
 * default customer and folder unless it is on the device.
 */
public class AutoDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = AutoDownloadReceiver.class.getSimpleName();

    /**
     * The system builds the receiver with this constructor when the broadcast arrives; the other
     * constructor is for scheduling.
     */
    public AutoDownloadReceiver() {
    }

    /**
     * Schedules the daily auto download, the first in an hour.
     */
    public AutoDownloadReceiver(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_DAY, getAlarmIntent(context));
    }

    public static void cancelAutoDownload(Context context) {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(getAlarmIntent(context));
    }

    /**
     * Request code 0 and the same explicit intent yield an equal PendingIntent on every call,
     * which is how cancel finds the scheduled alarm.
     */
    private static PendingIntent getAlarmIntent(Context context) {
        return PendingIntent.getBroadcast(context, 0, new Intent(context, AutoDownloadReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast pending after onReceive returns, so the network work can run
        // off the main thread.
        final PendingResult result = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<Provisional> provisionals = Provisional.getProvisionals(StringHelper.getDefaultCustomerPrefix(),
                            StringHelper.getDefaultFolderId(), "", Bias.EMPTY);
                    // An empty list leaves nothing to download; index 0 is the entry treated as
                    // the newest.
                    Provisional newest = provisionals.isEmpty() ? null : provisionals.get(0);
                    if (newest != null && DatabaseHelper.getInstance().getCatalog(newest.getCustomer(), newest.getCatalogId()) == null) {
                        AuthenticateResponse response = Authenticate.authenticate(newest);
                        // With an error the download is skipped quietly, and the next daily alarm
                        // tries again.
                        if (response.getError() == null) {
                            new DownloadManager().startDownload(newest, response, false, true);
                        }
                    }
                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                } finally {
                    // In finally, so the pending result is released on every exit: after a
                    // download starts, after a skip, or after an IOException.
                    result.finish();
                }
            }
        }).start();
    }
}
