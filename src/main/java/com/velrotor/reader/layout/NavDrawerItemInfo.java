/*
 * A web drawer entry for the info page that can fall back to a cached copy of that page. When the
 * main URL lies under the info view host path and a cached file exists in Storage, the constructor
 * points the fallback at that file and marks the item available offline. Each launch first opens
 * the page through the web item's launch. Then, if the resource flag allows it, it downloads the
 * page again on a background thread, which refreshes the cache or removes it.
 */
package com.velrotor.reader.layout;

import okhttp3.Response;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.exception.HttpException;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.image.Utils;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class NavDrawerItemInfo extends NavDrawerItemWeb {
    private static final String TAG = NavDrawerItemInfo.class.getSimpleName();

    public NavDrawerItemInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getAppResources();
        this.url = resources.getString(R.string.info_url);
        this.fallbackUrl = resources.getString(R.string.info_fallback_url);
        // Unlike the help entry, a local main URL or a local fallback is enough to keep offline
        // availability.
        this.availableOffline = availableOffline && (ResourcesUtilities.isLocalUrl(url) || ResourcesUtilities.isLocalUrl(fallbackUrl));

        // Only pages under the info view host get the cached-file fallback, and only they have
        // their links handled inside the web view.
        if (this.url.startsWith(Application.getAppResources().getString(R.string.url_info_view_host_path))) {
            String file = Application.getAppResources().getString(R.string.local_url_info_html);
            if (Storage.getInstance().fileExists(file)) {
                File infoFile = Storage.getInstance().getFile(file);
                L.debug(TAG, "We have cached info.html, so set it as fallback: " + infoFile.getAbsolutePath());
                // The cache is checked only during construction, so a file saved by a later
                // download is picked up only when an item is built again.
                this.fallbackUrl = "file://" + infoFile.getAbsolutePath();
                // An existing cache turns offline availability on even if the local-URL check
                // above turned it off.
                this.availableOffline = true;
            }
            this.webViewHandlesLinks = true;
        }

        this.webTitle = resources.getString(R.string.info);
        setTitle(resources.getString(R.string.navdrawer_item_info));
        this.tracking = "Info";
    }

    @Override
    public void launch() {
        super.launch();

        // The page is already opened and tracked by super.launch; the refresh then runs off the UI
        // thread through AsyncTask's default executor.
        if (Application.getAppResources().getBoolean(R.bool.should_cache_info_html_for_offline_viewing)) {
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    downloadInfoHtml();
                }
            });
        }
    }

    private void downloadInfoHtml() {
        // The URL is read from resources again rather than taken from the url field, so changes to
        // that field do not affect what is cached.
        String urlString = Application.getAppResources().getString(R.string.info_url);
        String url = URLHelper.buildUrl(urlString);

        Storage storage = Storage.getInstance();
        String file = Application.getAppResources().getString(R.string.local_url_info_html);
        L.debug(TAG, "Downloading info view html from url: " + url);

        Response response = null;
        InputStream inputStream = null;
        try {
            response = URLHelper.getResponse(url);
            inputStream = response.body().byteStream();
            // A successful response overwrites the cached file. A 404 deletes it. Other HTTP
            // errors are ignored and I/O errors are logged, and in both cases any existing copy
            // stays.
            storage.save(inputStream, file);
        } catch (HttpException e) {
            // The info page no longer exists, so drop the cached copy
            if (e.getStatusCode() == 404) {
                storage.delete(file);
            }
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
        } finally {
            // Both closes run whether or not saving worked, and the stream is closed before the
            // response it came from.
            Utils.closeQuietly(inputStream);
            Utils.closeQuietly(response);
        }
    }
}
