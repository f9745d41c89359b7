package com.velrotor.reader.model.content.parsers;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * Reads the region structure from the content server.
 */
public class StructureParser {

    /**
     * The structure of the name ("" for the app's own) as its root edition.
     */
    public static Edition parse(String name) throws IOException {
        String url = Application.getAppResources().getString(R.string.url_region_structure, StringHelper.encodeUrl(name));
        try {
            return new Edition(new JSONObject(URLHelper.getResponse(url).body().string()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
