package com.velrotor.reader.model.network;

import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.NotificationHelper;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Response;

/**
 * Downloads issues: the issue's catalog row and articles go to the database at once, then its
 * previews, pages and article images to Storage on a background thread, one issue after the
 * other; a completed download applies the auto-delete setting. Each page is
 * announced with a PAGE_DOWNLOADED local broadcast (customer, catalog, page, pages_total,
 * bytes_downloaded, bytes_total, success), each start and stop with DOWNLOAD_STATUS (customer,
 * catalog, download_running, download_complete); the downloads table keeps the state.
 */
public class DownloadManager {
    public static final String ACTION_PAGE_DOWNLOADED = "com.velrotor.reader.action.PAGE_DOWNLOADED";
    public static final String ACTION_DOWNLOAD_STATUS = "com.velrotor.reader.action.DOWNLOAD_STATUS";
    /**
     * Status values of the downloads table, those of Android's download provider.
     */
    public static final int STATUS_RUNNING = 192;
    public static final int STATUS_PAUSED = 193;
    public static final int STATUS_SUCCESS = 200;

    private static final String TAG = DownloadManager.class.getSimpleName();
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The downloads of this process that are queued, running or paused, by issue.
     */
    private static final Map<String, Download> downloads = new ConcurrentHashMap<>();

    private static String key(AbstractCatalogData catalog) {
        return catalog.getCustomer() + "/" + catalog.getCatalogId();
    }

    /**
     * Fetches the issue with the access token, stores its catalog and articles and queues the
     * download of its pages. Blocks; run it off the UI thread.
     *
     * @param update true to refresh an issue on the device: it stays marked downloaded meanwhile
     * @param notify show the download's progress in a notification
     * @return false when the issue could not be fetched
     */
    public boolean startDownload(AbstractCatalogData data, AuthenticateResponse response, boolean update, boolean notify) {
        Download running = downloads.get(key(data));
        if (running != null && !running.paused) {
            return true;
        }
        try {
            String url = Application.getAppResources().getString(R.string.url_issue_content, StringHelper.encodeUrl(data.getCustomer()),
                    data.getCatalogId(), StringHelper.encodeUrl(response.getToken()));
            JSONObject json = new JSONObject(URLHelper.getResponse(url).body().string());
            JSONArray pages = json.getJSONArray("pages");
            Catalog catalog = new Catalog(new Provisional(json), pages.length(), pages.getJSONObject(0).getInt("width"),
                    pages.getJSONObject(0).getInt("height"));
            DatabaseHelper db = DatabaseHelper.getInstance();
            Catalog stored = db.getCatalog(catalog.getCustomer(), catalog.getCatalogId());
            catalog.setLocked(stored != null && stored.isLocked());
            catalog.setDownloaded(update && stored != null && stored.isDownloaded());
            db.updateCatalog(catalog);
            db.setArticles(catalog, json.getJSONArray("articles"));
            Download download = new Download(catalog, pages, notify);
            downloads.put(key(catalog), download);
            executor.execute(download);
            return true;
        } catch (IOException | JSONException e) {
            L.error(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Stops the issue's download after the page being loaded.
     */
    public void pauseDownload(AbstractCatalogData catalog) {
        Download download = downloads.get(key(catalog));
        if (download != null) {
            download.paused = true;
        }
    }

    /**
     * Goes on with a download paused in this process; otherwise restarts it.
     */
    public boolean resumeDownload(Catalog catalog) {
        Download download = downloads.get(key(catalog));
        if (download == null) {
            return restartDownload(catalog);
        }
        if (download.paused) {
            download.paused = false;
            executor.execute(download);
        }
        return true;
    }

    /**
     * Checks access again and downloads what is missing of the issue. Blocks.
     */
    public boolean restartDownload(AbstractCatalogData catalog) {
        return start(catalog, false, true);
    }

    private boolean start(AbstractCatalogData catalog, boolean update, boolean notify) {
        try {
            AuthenticateResponse response = Authenticate.authenticate(catalog);
            return response.getError() == null && startDownload(catalog, response, update, notify);
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Brings a downloaded issue to the server's version: its catalog row, articles and missing
     * pages. Issues not downloaded get it when their download goes on. Blocks.
     */
    public static void updateContent(Catalog catalog) {
        if (catalog.isDownloaded()) {
            new DownloadManager().start(catalog, true, false);
        }
    }

    /**
     * Restarts, in the background, the downloads left running when the app last stopped.
     */
    public void checkPendingDownloads() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                for (Catalog catalog : DatabaseHelper.getInstance().getCatalogs(new String[]{"0"}, null, "downloaded = ?")) {
                    DownloadInfo info = getDownloadInfo(catalog.getCustomer(), catalog.getCatalogId());
                    if (info != null && info.status == STATUS_RUNNING && !downloads.containsKey(key(catalog))) {
                        restartDownload(catalog);
                    }
                }
            }
        });
    }

    public boolean hasActiveDownloads() {
        for (Download download : downloads.values()) {
            if (!download.paused) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the issue's download state, or null when it has none
     */
    public DownloadInfo getDownloadInfo(String customer, int catalogId) {
        long[] state = DatabaseHelper.getInstance().getDownloadState(customer, catalogId);
        return state == null ? null : new DownloadInfo((int) state[0], state[1], state[2]);
    }

    /**
     * Stops the issue's download and removes its pages, previews, article images and rows
     * (bookmarks stay).
     */
    public boolean deleteCatalog(Catalog catalog) {
        Download download = downloads.remove(key(catalog));
        if (download != null) {
            synchronized (download) {
                download.deleted = true;
            }
        }
        Storage storage = Storage.getInstance();
        for (int page = 1; page <= catalog.getPageCount(); page++) {
            storage.delete(catalog.getPageFileName(page));
            storage.delete(catalog.getPreviewFileName(page));
        }
        for (Article article : DatabaseHelper.getInstance().getArticles(catalog, null, null)) {
            for (Image image : article.getImages()) {
                storage.delete(image.getFileName(image.getUrl(Screen.getCurrentSize())));
            }
        }
        return DatabaseHelper.getInstance().deleteCatalog(catalog);
    }

    private static final class Download implements Runnable {
        final Catalog catalog;
        final JSONArray pages;
        final boolean notify;
        volatile boolean paused;
        volatile boolean deleted;

        Download(Catalog catalog, JSONArray pages, boolean notify) {
            this.catalog = catalog;
            this.pages = pages;
            this.notify = notify;
        }

        @Override
        public void run() {
            DatabaseHelper db = DatabaseHelper.getInstance();
            long total = 0;
            for (int i = 0; i < pages.length(); i++) {
                total += pages.optJSONObject(i).optLong("size");
            }
            long progress = 0;
            int page = 1;
            boolean success = true;
            broadcast(new Intent(ACTION_DOWNLOAD_STATUS).putExtra("download_running", true));
            while (page <= pages.length() && success && !paused) {
                synchronized (this) {
                    if (deleted) {
                        return;
                    }
                    try {
                        JSONObject json = pages.getJSONObject(page - 1);
                        load(json.getString("preview_url"), catalog.getPreviewFileName(page));
                        progress += load(json.getString("image_url"), catalog.getPageFileName(page));
                    } catch (IOException | JSONException e) {
                        L.error(TAG, e.getMessage(), e);
                        success = false;
                    }
                    db.setDownloadState(catalog, STATUS_RUNNING, progress, total);
                }
                broadcast(new Intent(ACTION_PAGE_DOWNLOADED).putExtra("page", page).putExtra("pages_total", pages.length())
                        .putExtra("bytes_downloaded", progress).putExtra("bytes_total", total).putExtra("success", success));
                if (notify) {
                    NotificationHelper.showDownload(catalog, progress, total);
                }
                page += success ? 1 : 0;
            }
            synchronized (this) {
                if (deleted) {
                    return;
                }
                boolean complete = page > pages.length() && loadImages();
                paused = !complete;
                Catalog stored = complete ? db.getCatalog(catalog.getCustomer(), catalog.getCatalogId()) : null;
                if (stored != null) {
                    stored.setDownloaded(true);
                    db.updateCatalog(stored);
                    autoDelete(db);
                }
                db.setDownloadState(catalog, complete ? STATUS_SUCCESS : STATUS_PAUSED, progress, total);
                broadcast(new Intent(ACTION_DOWNLOAD_STATUS).putExtra("download_complete", complete));
                if (complete) {
                    downloads.remove(key(catalog), this);
                } else if (notify) {
                    NotificationHelper.removeNotifications(Collections.singletonList(catalog));
                }
            }
        }

        /**
         * Saves the articles' images under the names their readers look them up by; false when
         * one could not be loaded.
         */
        private boolean loadImages() {
            try {
                for (Article article : DatabaseHelper.getInstance().getArticles(catalog, null, null)) {
                    for (Image image : article.getImages()) {
                        String url = image.getUrl(Screen.getCurrentSize());
                        load(url, image.getFileName(url));
                    }
                }
                return true;
            } catch (IOException e) {
                L.error(TAG, e.getMessage(), e);
                return false;
            }
        }

        /**
         * Keeps the newest downloaded issues that the auto-delete setting names, and the locked
         * ones, and deletes the others as the library does. While auto-delete is off, the kiosk
         * is asked once to suggest it when more issues than its count are kept.
         */
        private void autoDelete(DatabaseHelper db) {
            Resources resources = Application.getAppResources();
            int keep = Integer.parseInt(ReaderPreferenceUtilities.getString("auto_delete", resources.getString(R.string.auto_delete_default_value)));
            List<Catalog> downloaded = db.getCatalogs(new String[]{"1"}, "published DESC", "downloaded = ?");
            if (keep < 0 && downloaded.size() > resources.getInteger(R.integer.auto_delete_suggestion_message_catalog_count)
                    && !ReaderPreferenceUtilities.getBooleanPreference("auto_delete_suggestion_message_shown", false)) {
                ReaderPreferenceUtilities.setBooleanPreference("auto_delete_suggestion_display_message", true);
            }
            if (keep > 0) {
                List<Catalog> deleted = new ArrayList<>();
                for (Catalog old : downloaded.subList(Math.min(keep, downloaded.size()), downloaded.size())) {
                    if (!old.isLocked() && !key(old).equals(key(catalog)) && new DownloadManager().deleteCatalog(old)) {
                        deleted.add(old);
                        TrackingUtilities.getInstance().trackCatalog(old, false);
                    }
                }
                NotificationHelper.removeNotifications(deleted);
            }
        }

        /**
         * Saves the url's file under the name unless it is there; its size in bytes.
         */
        private long load(String url, String name) throws IOException {
            Storage storage = Storage.getInstance();
            if (!storage.fileExists(name)) {
                Response response = URLHelper.getResponse(url);
                try {
                    storage.save(response.body().byteStream(), name);
                } finally {
                    Utils.closeQuietly(response);
                }
            }
            return storage.getFile(name).length();
        }

        private void broadcast(Intent intent) {
            intent.putExtra("customer", catalog.getCustomer()).putExtra("catalog", catalog.getCatalogId());
            LocalBroadcastManager.getInstance(Application.getAppContext()).sendBroadcast(intent);
        }
    }
}
