package com.velrotor.reader.model.network;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * The server's access check for an issue (url_authenticate): free issues pass, paid ones only for
 * a user with a subscription.
 */
public class Authenticate {

    /**
     * Checks access with the stored user's credentials. Blocks; run it off the UI thread.
     *
     * @throws IOException when the server cannot be reached or does not know the issue
     */
    public static AuthenticateResponse authenticate(AbstractCatalogData catalog) throws IOException {
        return authenticate(catalog.getCustomer(), catalog.getCatalogId(), User.getUsername(), User.getPassword());
    }

    public static AuthenticateResponse authenticate(String customer, int catalogId, String username, String password) throws IOException {
        String url = Application.getAppResources().getString(R.string.url_authenticate, StringHelper.encodeUrl(customer), catalogId,
                StringHelper.encodeUrl(username), StringHelper.encodeUrl(password), Application.getAppContext().getPackageName(),
                StringHelper.getDeviceId());
        try {
            return new AuthenticateResponse(new JSONObject(URLHelper.getResponse(url).body().string()));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
