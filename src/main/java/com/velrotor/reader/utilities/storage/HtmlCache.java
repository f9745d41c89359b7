/*
 * Stores styled HTML strings under a string key in two tiers: an in-memory LRU map and an on-disk
 * DiskLruCache whose file names are MD5 hex digests of the key. Writes and removals go to both
 * tiers; reads are split into a memory lookup and a disk lookup that the caller chooses between.
 * All disk-cache access is serialized on one lock, and disk reads block until initDiskCache has
 * run at least once, because the initializing flag starts true and only initDiskCache clears it.
 * getInstance keeps one instance alive across activity recreation by parking it in a retained,
 * UI-less fragment.
 */
package com.velrotor.reader.utilities.storage;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.velrotor.reader.utilities.L;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HtmlCache {

    private static final String TAG = "HtmlCache";
    /**
     * Kept after init because initDiskCache reads the directory, size and enabled flag from it
     * later, and may null out its directory.
     */
    private HtmlCacheParams params;
    /**
     * Null until initDiskCache opens it, after close, or when the disk tier is disabled or failed
     * to open; every disk method checks for null first.
     */
    private DiskLruCache diskCache;
    /**
     * Null when the memory tier is disabled, in which case memory reads return null and memory
     * writes are skipped.
     */
    private LruCache<String, String> memoryCache;
    private final Object lock = new Object();
    /**
     * Starts true so a disk read issued before initDiskCache waits instead of missing; clearCache
     * sets it true again while the cache is rebuilt.
     */
    private boolean diskCacheInitializing = true;

    public static class HtmlCacheParams {
        /**
         * Measured in kilobytes, matching sizeOf below: the default 5120 allows about 5 MB of
         * HTML.
         */
        public int memCacheSize = 1024 * 5;
        public int diskCacheSize = 1024 * 1024 * 10;
        public File diskCacheDir;

        public boolean memoryCacheEnabled = true;
        public boolean diskCacheEnabled = true;

        /**
         * When false, the owner must call initDiskCache itself, typically off the main thread, or
         * getHtmlFromDiskCache will wait indefinitely.
         */
        public boolean initDiskCacheOnCreate = false;

        public HtmlCacheParams(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /**
         * Converts a share of the VM heap limit to kilobytes: 0.25 with a 64 MB limit (67108864
         * bytes) gives 0.25 * 67108864 / 1024 = 16384 KB.
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    // Uses the external cache dir when it is available, otherwise the internal cache dir.
    public static File getDiskCacheDir(Context context, String uniqueName) {
        // External storage is used if it is mounted or cannot be removed, and only if the context
        // returns an external cache directory; otherwise the app's internal cache directory is
        // used.
        String cachePath;
        if ((Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !isExternalStorageRemovable()) && getExternalCacheDir(context) != null) {
            cachePath = getExternalCacheDir(context).getPath();
        } else {
            cachePath = context.getCacheDir().getPath();
        }

        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * Turns an arbitrary key into a name DiskLruCache accepts: a 32-character lowercase MD5 hex
     * string, or the decimal String.hashCode if MD5 is unavailable.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    /**
     * Each byte is masked to 0–255 and padded to two digits, so 0x0A becomes "0a" rather than "a"
     * and every byte contributes exactly two characters.
     */
    private static String bytesToHexString(byte[] bytes) {
        final StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            final String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                builder.append('0');
            }
            builder.append(hex);
        }
        return builder.toString();
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageRemovable() {
        return Environment.isExternalStorageRemovable();
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    /**
     * The fragment is found by TAG, so only one retained fragment per FragmentManager is created;
     * state loss is allowed because the fragment carries no saved state.
     */
    private static RetainFragment getRetainFragment(FragmentManager fm) {
        RetainFragment mRetainFragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (mRetainFragment == null) {
            mRetainFragment = new RetainFragment();
            fm.beginTransaction().add(mRetainFragment, TAG).commitAllowingStateLoss();
        }
        return mRetainFragment;
    }

    /**
     * Returns the instance already stored in the retained fragment if there is one, in which case
     * the given params are ignored; otherwise it builds a new cache and stores it there.
     */
    public static HtmlCache getInstance(FragmentManager fragmentManager, HtmlCacheParams params) {
        final RetainFragment mRetainFragment = getRetainFragment(fragmentManager);
        HtmlCache htmlCache = (HtmlCache) mRetainFragment.getRetainedObject();
        if (htmlCache == null) {
            htmlCache = new HtmlCache(params);
            mRetainFragment.setRetainedObject(htmlCache);
        }
        return htmlCache;
    }

    public HtmlCache(HtmlCacheParams params) {
        init(params);
    }

    /**
     * Sizes the buffer from available(), reads until that many bytes arrive or the stream ends,
     * closes the stream, and decodes with the platform default charset; it returns "" when nothing
     * is available or on IOException.
     */
    public String readInputStream(InputStream is) {
        String result = null;
        try {
            if (is.available() > 0) {
                byte[] buf = new byte[is.available()];
                int length = 0;
                int count;
                while (length < buf.length && (count = is.read(buf, length, buf.length - length)) != -1)
                    length += count;
                is.close();
                result = new String(buf);
            }
        } catch (IOException e) {
            L.error(TAG, "IOException: " + e.getMessage(), e);
        }
        return result == null ? "" : result;
    }

    private void init(HtmlCacheParams params) {
        this.params = params;

        if (params.memoryCacheEnabled) {
            // LruCache evicts least-recently-used entries once the sum of sizeOf values exceeds
            // memCacheSize.
            memoryCache = new LruCache<String, String>(params.memCacheSize) {

                @Override
                protected int sizeOf(String key, String value) {
                    // Weight is the value's byte length in whole kilobytes (integer division), so
                    // a 3000-byte string weighs 2 and any string under 1024 bytes weighs 0.
                    return value.getBytes().length / 1024;
                }
            };
        }

        if (params.initDiskCacheOnCreate) {
            initDiskCache();
        }
    }

    /**
     * Opens the disk cache only if it is not already open, the tier is enabled, a directory is set
     * and the volume has more usable space than diskCacheSize (10485760 bytes by default).
     */
    public void initDiskCache() {
        synchronized (lock) {
            if (diskCache == null || diskCache.isClosed()) {
                File diskCacheDir = params.diskCacheDir;
                if (params.diskCacheEnabled && diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    if (getUsableSpace(diskCacheDir) > params.diskCacheSize) {
                        try {
                            // App version 1 and one value per entry, so every entry is read and
                            // written through stream index 0.
                            diskCache = DiskLruCache.open(diskCacheDir, 1, 1, params.diskCacheSize);
                        } catch (IOException e) {
                            // Clearing the directory makes later calls skip opening, so a failed
                            // open is not retried.
                            params.diskCacheDir = null;
                            L.error(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            // Set and signalled whether or not the cache opened, so waiting readers are released
            // and then see a null diskCache.
            diskCacheInitializing = false;
            lock.notifyAll();
        }
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * Null key or value is ignored; the memory tier is always updated, but on disk an existing
     * entry is kept and the new value is not written.
     */
    public void addHtmlToCache(String data, String styledHtml) {
        if (data == null || styledHtml == null) {
            return;
        }

        if (memoryCache != null) {
            memoryCache.put(data, styledHtml);
        }

        synchronized (lock) {
            if (diskCache != null) {
                final String key = hashKeyForDisk(data);
                OutputStream out = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        // Closes the snapshot's stream to release the entry before returning.
                        snapshot.getInputStream(0).close();
                        return;
                    }
                    // edit returns null while another editor holds this key, in which case the
                    // write is skipped.
                    DiskLruCache.Editor editor = diskCache.edit(key);
                    if (editor != null) {
                        out = editor.newOutputStream(0);
                        out.write(styledHtml.getBytes());
                        editor.commit();
                        out.close();
                    }
                } catch (IOException e) {
                    L.error(TAG, "addHtmlToCache - " + e);
                } catch (Exception e) {
                    L.error(TAG, "addHtmlToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {}
                }
            }
        }
    }

    /**
     * Does no disk access or locking, so it is the lookup meant for the calling thread before
     * falling back to getHtmlFromDiskCache.
     */
    public String getHtmlFromMemoryCache(String data) {
        String styledHtml = null;
        if (memoryCache != null) {
            styledHtml = memoryCache.get(data);
        }
        if (styledHtml != null) {
            L.debug(TAG, "Memory cache hit on " + data);
        }
        return styledHtml;
    }

    /**
     * A disk hit is not copied into the memory tier; callers that want that must call
     * addHtmlToCache.
     */
    public String getHtmlFromDiskCache(String data) {
        final String key = hashKeyForDisk(data);
        String styledHtml = null;
        synchronized (lock) {
            // Loops because wait can return spuriously; an interrupt is ignored and the thread
            // keeps waiting until the flag clears.
            while (diskCacheInitializing) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {}
            }

            if (diskCache != null) {
                InputStream inputStream = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(0);
                        if (inputStream != null) {
                            styledHtml = readInputStream(inputStream);
                        }
                    }
                } catch (IOException e) {
                    L.error(TAG, "getHtmlFromDiskCache - " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {}
                }
            }
            return styledHtml;
        }
    }

    /**
     * Clear HTML content cache files.
     */
    public void clearCache() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }

        // Raising the flag before deleting makes disk readers on other threads wait;
        // initDiskCache, called while the lock is still held, recreates the cache and lowers the
        // flag.
        synchronized (lock) {
            if (diskCache != null && !diskCache.isClosed()) {
                diskCacheInitializing = true;
                try {
                    diskCache.delete();
                } catch (IOException e) {
                    L.error(TAG, "clearCache - " + e);
                }
                // Nulling the field forces initDiskCache down its open path, since it only reopens
                // when the field is null or closed.
                diskCache = null;
                initDiskCache();
            }
        }
    }

    /**
     * Flushes the disk cache associated with this HtmlCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    public void flush() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    diskCache.flush();
                } catch (IOException e) {
                    L.error(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk cache associated with this HtmlCache object. Note that this includes
     * disk access so this should not be executed on the main/UI thread.
     */
    public void close() {
        synchronized (lock) {
            if (diskCache != null) {
                try {
                    if (!diskCache.isClosed()) {
                        diskCache.close();
                        // Only reached after a successful close, so a cache that was already
                        // closed keeps its closed reference and initDiskCache will reopen it.
                        diskCache = null;
                    }
                } catch (IOException e) {
                    L.error(TAG, "close - " + e);
                }
            }
        }
    }

    /**
     * Removes HTML content from the cache.
     *
     * @param data The unique identifier for the HTML in the cache
     */
    public void removeHtmlFromCache(String data) {
        // Removes from both tiers; a missing entry is not an error.
        if (data == null) {
            return;
        }

        if (memoryCache != null) {
            memoryCache.remove(data);
        }
        synchronized (lock) {
            if (diskCache != null) {
                String key = hashKeyForDisk(data);
                try {
                    diskCache.remove(key);
                } catch (IOException e) {
                    L.error(TAG, "removeHtmlFromCache - " + e);
                } catch (Exception e) {
                    L.error(TAG, "removeHtmlFromCache - " + e);
                }
            }
        }
    }

    /**
     * setRetainInstance(true) lets the framework keep this fragment instance, and with it
     * retainedObject, when the host activity is recreated.
     */
    public static class RetainFragment extends Fragment {
        private Object retainedObject;

        public Object getRetainedObject() {
            return retainedObject;
        }

        public void setRetainedObject(Object object) {
            retainedObject = object;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
