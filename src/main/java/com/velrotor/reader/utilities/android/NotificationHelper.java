/*
 * Posts and removes one download notification per catalog item, on a low-importance channel. Each
 * item maps to a fixed id, so repeated showDownload calls replace the same notification and
 * removeNotifications cancels by that id.
 */
package com.velrotor.reader.utilities.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;

import java.util.List;

/**
 * One notification per issue download: its progress while it runs, then that it is done.
 */
public class NotificationHelper {
    private static final String CHANNEL = "downloads";

    private static NotificationManager getManager() {
        return (NotificationManager) Application.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int getId(AbstractCatalogData catalog) {
        // Items with the same catalog id but different customers get different ids: catalog id 5
        // gives 155 plus the customer's hash code.
        return catalog.getCatalogId() * 31 + catalog.getCustomer().hashCode();
    }

    /**
     * Shows the download's progress in bytes; once progress reaches total, that it is done.
     */
    public static void showDownload(AbstractCatalogData catalog, long progress, long total) {
        Context context = Application.getAppContext();
        // Channels exist only from API 26 on; re-creating an existing channel does not add a
        // second one, so doing it on every update is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            getManager().createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.download_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // Progress at or past total counts as done, so total 0 with progress 0 shows done at once
        // and never reaches the division below.
        boolean done = progress >= total;
        // While running, the bar shows a percentage: 30 MB of 120 MB gives 30 * 100 / 120 = 25.
        // Once done, max 0 hides the bar, and the notification can be swiped away and clears when
        // tapped.
        getManager().notify(getId(catalog), new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(done ? android.R.drawable.stat_sys_download_done : android.R.drawable.stat_sys_download)
                .setContentTitle(catalog.getTitle())
                .setContentText(context.getString(done ? R.string.download_notification_done : R.string.download_notification_running))
                .setProgress(done ? 0 : 100, done ? 0 : (int) (progress * 100 / total), false)
                .setOngoing(!done)
                .setAutoCancel(done)
                .build());
    }

    /**
     * Removes the download notifications of the issues.
     */
    public static void removeNotifications(List<? extends AbstractCatalogData> catalogs) {
        for (AbstractCatalogData catalog : catalogs) {
            getManager().cancel(getId(catalog));
        }
    }
}
