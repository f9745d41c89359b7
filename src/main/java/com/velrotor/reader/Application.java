package com.velrotor.reader;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;

import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps the application context and the resources in use app-wide in static fields, so helpers
 * without a context can reach them.
 */
public class Application extends android.app.Application {
    private static Context appContext;
    private static Resources appResources;
    private final RefWatcher refWatcher = new RefWatcher();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
        appResources = getResources();
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static Resources getAppResources() {
        return appResources;
    }

    /**
     * Publishes the given resources app-wide in place of the current ones.
     */
    public static void setAppResources(Resources resources) {
        appResources = resources;
    }

    public static boolean isPhone() {
        return !Screen.isTablet();
    }

    /**
     * True for builds marked debuggable in the manifest.
     */
    public static boolean isDebuggable() {
        return (appContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Whether this app shows the articles of its issues (configured in bools.xml).
     */
    public static boolean hasArticleSupport() {
        return appResources.getBoolean(R.bool.article_support);
    }

    public static RefWatcher getRefWatcher(Context context) {
        return ((Application) context.getApplicationContext()).refWatcher;
    }

    /**
     * Holds objects that should soon be gone by weak references and logs how many are still alive.
     */
    public static class RefWatcher {
        private final List<WeakReference<Object>> watched = new ArrayList<WeakReference<Object>>();

        public synchronized void watch(Object object) {
            watched.add(new WeakReference<Object>(object));
            for (Iterator<WeakReference<Object>> it = watched.iterator(); it.hasNext(); ) {
                if (it.next().get() == null) {
                    it.remove();
                }
            }
            L.debug("RefWatcher", "Watching " + object + ", " + watched.size() + " watched objects alive");
        }
    }
}
