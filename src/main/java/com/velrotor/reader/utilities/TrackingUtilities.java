package com.velrotor.reader.utilities;

/**
 * Tracks what the reader looks at. Items are taken as any object and logged by their text.
 */
public class TrackingUtilities extends AbstractTracker {
    private static final TrackingUtilities INSTANCE = new TrackingUtilities();

    public static TrackingUtilities getInstance() {
        return INSTANCE;
    }

    public void track(String name) {
        send("Event " + name);
    }

    public void trackScreen(String screen) {
        send("Screen " + screen);
    }

    public void trackRssOpened(Object rss) {
        send("RSS opened " + rss);
    }

    public void trackRssClosed(Object rss) {
        send("RSS closed " + rss);
    }

    public void trackSearch(Object catalog, String query, Action action, int resultCount) {
        send("Search " + action + " '" + query + "' in " + catalog + ": " + resultCount + " results");
    }

    public void trackCatalog(Object catalog, boolean added) {
        send((added ? "Catalog added " : "Catalog removed ") + catalog);
    }

    public void trackArticle(String name, Object article, Type type, String source) {
        send(type + " " + name + " (" + article + ") from " + source);
    }

    public void trackLogin(Object provisional, LoginMethod method, boolean success) {
        send("Login " + method + (success ? " succeeded" : " failed") + " for " + provisional);
    }
}
