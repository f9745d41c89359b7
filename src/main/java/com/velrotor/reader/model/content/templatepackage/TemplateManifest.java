package com.velrotor.reader.model.content.templatepackage;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The list of article template files of a customer's folder, as the content server gives it.
 */
public class TemplateManifest {
    private final String customer;
    private final String folder;

    private TemplateManifest(JSONObject json) {
        customer = json.optString("customer");
        folder = json.optString("folder");
    }

    /**
     * Fetches the manifest; an HttpException (404) for a customer or folder without templates.
     */
    public static TemplateManifest load(String customer, String folder) throws IOException {
        String url = Application.getAppResources().getString(R.string.url_template_manifest, StringHelper.encodeUrl(customer), StringHelper.encodeUrl(folder));
        try {
            return new TemplateManifest(new JSONObject(URLHelper.getResponse(url).body().string()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public String getCustomer() {
        return customer;
    }

    public String getFolder() {
        return folder;
    }
}
