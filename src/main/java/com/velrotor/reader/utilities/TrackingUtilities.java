/*
 * Turns reader events into one-line text messages and hands each to send, inherited from
 * AbstractTracker. Feeds, catalogs, articles, actions and login data appear through their string
 * form, so what is logged depends on their toString, and a null shows as "null". One shared
 * instance serves all callers through getInstance.
 */
package com.velrotor.reader.utilities;

import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;

/**
 * Tracks what the reader looks at. Items are logged by their text.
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

    public void trackRssOpened(FullRSS rss) {
        send("RSS opened " + rss);
    }

    public void trackRssClosed(FullRSS rss) {
        send("RSS closed " + rss);
    }

    /**
     * The query is quoted, so an empty one shows as ''; with 12 hits the message ends ": 12
     * results".
     */
    public void trackSearch(Catalog catalog, String query, Action action, int resultCount) {
        send("Search " + action + " '" + query + "' in " + catalog + ": " + resultCount + " results");
    }

    public void trackCatalog(Catalog catalog, boolean added) {
        send((added ? "Catalog added " : "Catalog removed ") + catalog);
    }

    public void trackArticle(String name, Article article, Type type, String source) {
        send(type + " " + name + " (" + article + ") from " + source);
    }

    /**
     * Success only changes the verb; a failed login still names the method and the provisional
     * data.
     */
    public void trackLogin(Provisional provisional, LoginMethod method, boolean success) {
        send("Login " + method + (success ? " succeeded" : " failed") + " for " + provisional);
    }
}
