package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.User;

/**
 * The login screen (LoginFragment). A login ends it with RESULT_OK and the extras it was started
 * with (issue, article, page, RSS item), which the caller reads back to go on where it stopped.
 */
public class LoginBuyActivity extends AppCompatActivity implements OnSignedInListener {
    private View progressBar;
    private GoogleApiClient googleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_buy);
        progressBar = findViewById(R.id.login_progress);
        googleApiClient = new GoogleApiClient.Builder(this).addApi(Auth.CREDENTIALS_API).build();
    }

    @Override
    protected void onStart() {
        super.onStart();
        googleApiClient.connect();
    }

    @Override
    protected void onStop() {
        googleApiClient.disconnect();
        super.onStop();
    }

    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the credentials with the saved passwords (Smart Lock), where the kiosk looks for them.
     */
    @Override
    public void onSignedIn(String username, String password) {
        if (googleApiClient.isConnected()) {
            Auth.CredentialsApi.save(googleApiClient, new Credential.Builder(username).setPassword(password).build());
        }
    }

    @Override
    public void onSignInResult(boolean signedIn) {
        setLoading(false);
        if (signedIn) {
            User.setLoggedIn(true);
            setResult(RESULT_OK, new Intent().putExtras(getIntent()));
            finish();
        }
    }
}
