package com.velrotor.reader.model.network;

import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads the teasers of an issue from the content server. The result is the List of Teaser, or
 * null when they could not be loaded.
 */
public class GetTeaserContent extends AsyncTask<Void, Void, Object> {
    private static final String TAG = GetTeaserContent.class.getSimpleName();
    private final String customer;
    private final int catalogId;

    public GetTeaserContent(String customer, int catalogId) {
        this.customer = customer;
        this.catalogId = catalogId;
    }

    private JSONObject load() throws IOException, JSONException {
        String url = Application.getAppResources().getString(R.string.url_teasers, StringHelper.encodeUrl(customer), catalogId);
        return new JSONObject(URLHelper.getResponse(url).body().string());
    }

    @Override
    protected Object doInBackground(Void... params) {
        try {
            JSONArray items = load().getJSONArray("items");
            List<Teaser> teasers = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                teasers.add(new Teaser(items.getJSONObject(i)));
            }
            return teasers;
        } catch (IOException | JSONException e) {
            L.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Whether the server has teasers of a newer version than the given one; false when they could
     * not be loaded. Blocks.
     */
    public boolean updateTeasers(int version) throws JSONException {
        try {
            return load().getInt("version") > version;
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * The teasers of the category, in their order.
     */
    public static List<Teaser> filterByCategory(String category, List<Teaser> teasers) {
        List<Teaser> result = new ArrayList<>();
        for (Teaser teaser : teasers) {
            if (teaser.getLabel().equals(category)) {
                result.add(teaser);
            }
        }
        return result;
    }
}
