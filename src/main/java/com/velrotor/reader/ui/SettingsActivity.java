package com.velrotor.reader.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.velrotor.reader.ui.fragment.SettingsFragment;
import com.velrotor.reader.utilities.User;

/**
 * Hosts the settings page (SettingsFragment). With extra_open_auto_delete the auto-delete choice
 * opens at once (the kiosk's auto-delete suggestion).
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (savedInstanceState == null) {
            showSettings(getIntent().getBooleanExtra("extra_open_auto_delete", false));
        }
    }

    private void showSettings(boolean openAutoDelete) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("extra_open_auto_delete", openAutoDelete);
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(arguments);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    /**
     * Forgets the user's login and shows the settings again, now without the sign-out item.
     */
    public void signOut() {
        User.setCredentials("", "");
        User.setSubscriptionNumber("");
        User.setLoggedIn(false);
        showSettings(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
