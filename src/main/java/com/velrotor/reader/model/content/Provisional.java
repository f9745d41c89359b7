package com.velrotor.reader.model.content;

import org.json.JSONObject;

/**
 * An issue as the content server lists it, before it is downloaded.
 */
public class Provisional {

    private final String key;

    public Provisional(JSONObject json) {
        key = json.optString("key");
    }

    /**
     * The paging key of the issue list: the date.
     */
    public String getKey() {
        return key;
    }
}
