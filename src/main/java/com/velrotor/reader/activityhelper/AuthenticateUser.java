package com.velrotor.reader.activityhelper;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.utilities.L;

import java.io.IOException;

/**
 * The access check for one issue with a login that is not stored yet, off the main thread; the
 * answer (null when the server could not be reached) goes to the callback on the main thread.
 * Without a user name the subscription number, then the voucher, identifies the reader.
 */
public class AuthenticateUser extends AsyncTask<Void, Void, AuthenticateResponse> {
    private static final String TAG = AuthenticateUser.class.getSimpleName();
    private final String customer;
    private final int catalogId;
    private final String user;
    private final String password;
    private final AuthenticateUserResponse callback;

    public interface AuthenticateUserResponse {
        void onResult(AuthenticateResponse response);
    }

    public AuthenticateUser(String customer, int catalogId, String username, String password, String subscriptionNumber,
                            String voucher, AuthenticateUserResponse callback) {
        this.customer = customer;
        this.catalogId = catalogId;
        this.user = !TextUtils.isEmpty(username) ? username : !TextUtils.isEmpty(subscriptionNumber) ? subscriptionNumber : voucher;
        this.password = password;
        this.callback = callback;
    }

    @Override
    protected AuthenticateResponse doInBackground(Void... params) {
        try {
            return Authenticate.authenticate(customer, catalogId, user, password);
        } catch (IOException e) {
            L.error(TAG, e.getMessage(), e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(AuthenticateResponse response) {
        callback.onResult(response);
    }
}
