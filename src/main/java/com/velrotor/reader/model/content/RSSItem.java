package com.velrotor.reader.model.content;

import com.velrotor.reader.utilities.L;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * One item of an RSS 2.0 feed, read from its element texts (guid, title, link, description,
 * category, pubDate). Items are equal when their guids are.
 */
public class RSSItem implements Serializable {
    private static final String TAG = RSSItem.class.getSimpleName();

    private final String guid;
    private final String title;
    private final String link;
    private final String description;
    private final String category;
    private final String pubDate;
    private String dateTime = "";

    public RSSItem(Map<String, String> values) {
        guid = values.get("guid");
        title = values.get("title");
        link = values.get("link");
        description = values.get("description");
        category = values.get("category");
        pubDate = values.get("pubDate");
        // The RFC 822 date as local "yyyy-MM-dd HH:mm", in Copenhagen like DateHelper's dates
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        local.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        try {
            dateTime = local.format(new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(pubDate));
        } catch (ParseException e) {
            L.warning(TAG, "Unreadable pubDate " + pubDate + " of " + guid);
        }
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getDescription() {
        return description;
    }

    public String getCategory() {
        return category;
    }

    /**
     * "yyyy-MM-dd HH:mm"; "" when the feed's date could not be read.
     */
    public String getDateTime() {
        return dateTime;
    }

    /**
     * "yyyy-MM-dd"; "" when the feed's date could not be read.
     */
    public String getDate() {
        return dateTime.length() > 10 ? dateTime.substring(0, 10) : dateTime;
    }

    /**
     * The date as the feed wrote it.
     */
    public String getFormattedDate() {
        return pubDate;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RSSItem && guid.equals(((RSSItem) o).guid);
    }

    @Override
    public int hashCode() {
        return guid.hashCode();
    }
}
