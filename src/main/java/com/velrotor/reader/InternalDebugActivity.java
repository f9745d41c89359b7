/*
 * Builds a vertical list of switches in code, one per key in KEYS. Each switch is labelled from
 * the debug_flags array and starts from the matching DebugPrefsUtil getter. Toggling a switch
 * writes its boolean under its key right away.
 */
package com.velrotor.reader;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.DebugPrefsUtil;

/**
 * The internal debug screen (opened from the app item in the settings): one switch per flag that
 * DebugPrefsUtil reads, stored under its keys.
 */
public class InternalDebugActivity extends AppCompatActivity {
    /**
     * KEYS, the values array and the debug_flags titles are matched by index, so a new flag goes
     * at the same position in all three. Fewer titles than keys throws
     * ArrayIndexOutOfBoundsException.
     */
    private static final String[] KEYS = {"debug_archive_enabled", "debug_archive_search_enabled",
            "debug_rss_enabled", "debug_ignore_folder", "debug_open_rss_in_browser"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.internal_debug_title);
        boolean[] values = {DebugPrefsUtil.isArchiveEnabled(), DebugPrefsUtil.isArchiveSearchEnabled(),
                DebugPrefsUtil.isRssEnabled(), DebugPrefsUtil.isFolderIgnored(), DebugPrefsUtil.shouldOpenRssInBrowser()};
        String[] titles = getResources().getStringArray(R.array.debug_flags);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // 16dp in pixels: on a screen of density 2.0 that is 32 pixels on each side.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        for (int i = 0; i < KEYS.length; i++) {
            // A final copy of this loop's key, so each listener writes to its own key.
            final String key = KEYS[i];
            SwitchCompat flag = new SwitchCompat(this);
            flag.setText(titles[i]);
            flag.setChecked(values[i]);
            flag.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    ReaderPreferenceUtilities.setBooleanPreference(key, checked);
                }
            });
            layout.addView(flag);
        }
        setContentView(layout);
    }
}
