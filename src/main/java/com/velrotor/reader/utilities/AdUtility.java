package com.velrotor.reader.utilities;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * The ads' files: the customer's ad configuration (url_ad_configuration) lists them and they are
 * kept in Storage under "ads/".
 */
public class AdUtility {

    /**
     * The configuration: {customer, ads: [{id, position, file, url, link, width, height}]}. Blocks.
     */
    public static JSONObject getAdConfiguration() throws IOException {
        Response response = URLHelper.getResponse(Application.getAppResources().getString(R.string.url_ad_configuration,
                StringHelper.encodeUrl(StringHelper.getDefaultCustomerPrefix())));
        try {
            return new JSONObject(response.body().string());
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            response.close();
        }
    }

    /**
     * Saves the file of each ad in the configuration as "ads/" + its file name. Blocks.
     */
    public static void downloadAds(JSONObject configuration) throws IOException {
        try {
            JSONArray ads = configuration.getJSONArray("ads");
            for (int i = 0; i < ads.length(); i++) {
                JSONObject ad = ads.getJSONObject(i);
                Response response = URLHelper.getResponse(ad.getString("url"));
                try {
                    Storage.getInstance().save(response.body().byteStream(), "ads/" + ad.getString("file"));
                } finally {
                    response.close();
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
