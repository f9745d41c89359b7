package com.velrotor.reader.model.content.templatepackage;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.StringHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The list of article template files of a customer's folder, as the content server gives it.
 * Articles are rendered into its "article.html"; the other files are linked from it.
 */
public class TemplateManifest {
    private final String customer;
    private final String folder;
    private final long version;
    private String templateUrl;
    private String template;

    private TemplateManifest(JSONObject json) {
        customer = json.optString("customer");
        folder = json.optString("folder");
        version = json.optLong("version");
        JSONArray files = json.optJSONArray("files");
        for (int i = 0; files != null && i < files.length(); i++) {
            if ("article.html".equals(files.optJSONObject(i).optString("name"))) {
                templateUrl = files.optJSONObject(i).optString("url");
            }
        }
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

    /**
     * Changes whenever one of the files changes.
     */
    public long getVersion() {
        return version;
    }

    /**
     * The address of the article template; its relative links resolve against it.
     */
    public String getTemplateUrl() {
        return templateUrl;
    }

    /**
     * The article template, with the placeholders {{section}}, {{headline}}, {{subtitle}},
     * {{images}} and {{content}}; fetched on first use.
     */
    public synchronized String getTemplate() throws IOException {
        if (template == null) {
            template = URLHelper.getResponse(templateUrl).body().string();
        }
        return template;
    }
}
