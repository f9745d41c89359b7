/*
 * Builds one playlist entry from a YouTube API item object. It reads title, description and video
 * id from its "snippet", turns snippet.publishedAt into a yyyy-MM-dd string through
 * getStringOrEmpty and formatDate, and picks the largest thumbnail found among high, medium and
 * default. A JSONException anywhere in the constructor keeps the text fields already read, sets
 * the rest to the empty string, and uses an empty thumbnail. All fields are set once in the
 * constructor, and the getters only read them.
 */
package com.velrotor.reader.ui;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeContentItem implements Serializable {
    private final String TAG = YoutubeContentItem.class.getSimpleName();

    private String emptyValue = "";
    private String title;
    private String description;
    private String date;
    private String url;
    private final int width;
    private final int height;
    private String videoId;

    public YoutubeContentItem(JSONObject json) {
        String tempTitle = null;
        String tempDescription = null;
        String tempVideoId = null;
        String tempDate = null;
        JSONObject thumbnail = null;

        try {
            JSONObject snippet = json.getJSONObject("snippet");

            tempTitle = snippet.getString("title");
            tempDescription = snippet.getString("description");
            tempVideoId = snippet.getJSONObject("resourceId").getString("videoId");

            // A missing publishedAt gives "" instead of throwing, and formatDate then fails to
            // parse it, so such an item shows the current date.
            String publishedAt = getStringOrEmpty(json, "snippet", "publishedAt");

            tempDate = formatDate(publishedAt, "yyyy-MM-dd");

            thumbnail = selectThumbnail(snippet);
        } catch (JSONException e) {
            tempTitle = orFallback(tempTitle);
            tempDescription = orFallback(tempDescription);
            thumbnail = new JSONObject();
            tempVideoId = orFallback(tempVideoId);
            tempDate = orFallback(tempDate);
        }

        title = tempTitle;
        description = tempDescription;
        // With the empty fallback object, optString yields "" and optInt falls back to -1.
        url = thumbnail.optString("url");
        width = thumbnail.optInt("width", -1);
        height = thumbnail.optInt("height", -1);
        videoId = tempVideoId;
        date = tempDate;
    }

    private String orFallback(String string) {
        return string == null ? emptyValue : string;
    }

    private JSONObject selectThumbnail(JSONObject snippet) throws JSONException {
        JSONObject thumbnail;
        JSONObject thumbnails = snippet.getJSONObject("thumbnails");

        // The order is high, then medium, then "default", which is read by its literal key because
        // default is a Java keyword and cannot be an enum constant. If none of the three exists,
        // getJSONObject throws and the constructor's catch applies.
        if (thumbnails.has(ThumbnailSize.high.name())) {
            thumbnail = thumbnails.getJSONObject(ThumbnailSize.high.name());
        } else if (thumbnails.has(ThumbnailSize.medium.name())) {
            thumbnail = thumbnails.getJSONObject(ThumbnailSize.medium.name());
        } else {
            thumbnail = thumbnails.getJSONObject("default");
        }

        return thumbnail;
    }

    /**
     * All keys but the last name nested objects, and the last names the string, so (json,
     * "snippet", "publishedAt") reads json.snippet.publishedAt. Needs at least one key; with none,
     * keys[-1] throws ArrayIndexOutOfBoundsException.
     */
    public static String getStringAtPath(JSONObject jsonObject, String... keys) throws JSONException {
        JSONObject object = jsonObject;
        int lastIndex = keys.length - 1;

        for (int i = 0; i < lastIndex; i++) {
            object = object.getJSONObject(keys[i]);
        }

        return object.getString(keys[lastIndex]);
    }

    public String getTitle() {
        return title;
    }

    /**
     * The input is a UTC time, with or without fractional seconds (what follows the seconds is not
     * read); if parsing fails the current date is used. It is shown in the device's time zone.
     */
    public String formatDate(String date, String format) {

        Date dateObject;
        try {
            // Parsing stops after the seconds field, so fractional seconds and a trailing zone
            // marker are ignored and the zone is taken as UTC.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            dateObject = utc.parse(date);
        } catch (ParseException e) {
            dateObject = new Date();
            L.debug(TAG, "Could not parse to Date object", e);
        }

        // Output uses the device zone, so the calendar day can shift: 23:30 UTC falls on the next
        // day in a zone two or more hours ahead.
        return new SimpleDateFormat(format, Locale.getDefault()).format(dateObject);
    }

    public enum ThumbnailSize {
        medium, high, standard, maxres
    }

    public String getStringOrEmpty(JSONObject jsonObject, String... keys) {
        String string;

        try {
            string = getStringAtPath(jsonObject, keys);
        } catch (JSONException e) {
            // On failure the logged message is the resource text followed by each key and a comma,
            // for example "snippet,publishedAt,".
            StringBuilder stringBuilder = new StringBuilder(Application.getAppResources().getString(R.string.log_warning_json_error_search_path));
            for (String s : keys) {
                stringBuilder.append(s).append(',');
            }
            L.debug(TAG, stringBuilder.toString());
            string = "";
        }
        return string;
    }

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }

    public String getUrl() {
        return url;
    }

    public String getVideoId() {
        return videoId;
    }

}
