/*
 * doInBackground fills the url_validate_user template with the URL-encoded user and password, the
 * package name and the device id. It then reads the whole response body as JSON, and its "status"
 * string picks the ValidationStatus. The result always goes to onPostExecute, which runs on the
 * main thread.
 */
package com.velrotor.reader.activityhelper;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.image.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Response;

/**
 * Checks a login with the server (url_validate_user) off the main thread; the answer goes to the
 * callback on the main thread. Without a user name the subscription number, then the voucher,
 * identifies the reader. A failed request answers INVALID with the network error text.
 */
public class ValidateUser extends AsyncTask<Void, Void, ValidationResponse> {
    private static final String TAG = ValidateUser.class.getSimpleName();
    /**
     * Chosen in the constructor: with an empty user name and subscription number "123", the user
     * is "123"; when both are empty, the voucher is used as given.
     */
    private final String user;
    private final String password;
    private final ValidateUserResponse callback;

    public interface ValidateUserResponse {
        void onValidationResponse(ValidationResponse response);
    }

    public ValidateUser(String username, String password, String subscriptionNumber, String voucher, ValidateUserResponse callback) {
        this.user = !TextUtils.isEmpty(username) ? username : !TextUtils.isEmpty(subscriptionNumber) ? subscriptionNumber : voucher;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected ValidationResponse doInBackground(Void... params) {
        // User and password are URL-encoded before formatting, so reserved characters in them do
        // not break the query.
        String url = Application.getAppResources().getString(R.string.url_validate_user, StringHelper.encodeUrl(user),
                StringHelper.encodeUrl(password), Application.getAppContext().getPackageName(), StringHelper.getDeviceId());
        Response response = null;
        try {
            response = URLHelper.getResponse(url);
            JSONObject json = new JSONObject(StreamHandling.readString(response.body().byteStream()));
            // The status text must be exactly VALID, INVALID or NONE; optString gives an empty
            // message when the server sends none.
            return new ValidationResponse(ValidationResponse.ValidationStatus.valueOf(json.getString("status")), json.optString("message"));
        } catch (IOException | JSONException e) {
            L.error(TAG, e.getMessage(), e);
            return new ValidationResponse(ValidationResponse.ValidationStatus.INVALID, Application.getAppResources().getString(R.string.network_error));
        } finally {
            // The response is closed on both the success path and the error path.
            Utils.closeQuietly(response);
        }
    }

    @Override
    protected void onPostExecute(ValidationResponse response) {
        callback.onValidationResponse(response);
    }
}
