/*
 * Drives SettingsActivity's preference screen through real list clicks and checks the effect of
 * each setting. It covers the mobile-network download switch disabling its warning, moving issues
 * to external storage behind a progress dialog, and the auto-delete choice offered on opening
 * (delete all, or keep the newest). It also covers auto download scheduling, push registration on
 * the content server, sign-out, and the licence, privacy and debug screens. Issues are fetched
 * with SpreadActivityTest's downloadIssue, and asynchronous effects are awaited with its waitFor.
 * The activity field holds whichever SettingsActivity open() built last, and settings() reads the
 * fragment from it.
 */
package com.velrotor.reader.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.velrotor.reader.SpreadActivityTest.downloadIssue;
import static com.velrotor.reader.SpreadActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.support.v7.widget.SwitchCompat;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velrotor.reader.InternalDebugActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    private SettingsActivity activity;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
    }

    /**
     * The extra_open_auto_delete flag makes the screen open with the auto-delete choice dialog,
     * which the auto-delete tests then click.
     */
    private SettingsFragment open(boolean openAutoDelete) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra("extra_open_auto_delete", openAutoDelete);
        activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        return settings();
    }

    private SettingsFragment settings() {
        // Fragment transactions run on the main looper, so idle it first; otherwise
        // findFragmentById may miss a fragment that is not yet attached.
        shadowOf(Looper.getMainLooper()).idle();
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private void click(String key) {
        ListView list = (ListView) settings().getView().findViewById(android.R.id.list);
        Preference preference = settings().findPreference(key);
        // The row is matched by identity with the Preference object, so a key with no visible row
        // clicks nothing. The looper is idled afterwards so that click handlers and any dialogs
        // they open have run.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == preference) {
                list.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadOnMobileNetworkDisablesTheWarningOption() {
        open(false);
        CheckBoxPreference warning = (CheckBoxPreference) settings().findPreference("see_mobile_network_dialog");
        // The enabled and checked states change together: turning mobile downloads on disables and
        // unchecks the warning, and turning it off restores both.
        assertTrue(warning.isEnabled() && warning.isChecked());
        click("download_on_mobile_network");
        assertTrue(ReaderPreferenceUtilities.getBooleanPreference("download_on_mobile_network", false));
        assertFalse(warning.isEnabled() || warning.isChecked());
        click("download_on_mobile_network");
        assertTrue(warning.isEnabled() && warning.isChecked());
    }

    @Test
    public void anotherStorageLocationMovesTheIssuesWithProgress() throws Exception {
        open(false);
        // No external storage: the issues are kept internally.
        assertEquals("INTERNAL", ReaderPreferenceUtilities.getString("storage_location", null));
        final Catalog catalog = downloadIssue("north", 1093);
        File oldPage = Storage.getInstance().getFile(catalog.getPageFileName(1));
        // Mounting the storage and broadcasting MEDIA_MOUNTED makes the external location
        // available before the preference is tapped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        click("storage_location");
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(choice).getItems()[0].toString().startsWith(activity.getString(R.string.internal_storage) + "\n"));
        shadowOf(choice).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        // The move shows a ProgressDialog. Once it closes, the pages must be complete in the new
        // location, the old page file must be gone and the bar must have reached its non-zero
        // maximum.
        final ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !progress.isShowing();
            }
        });
        assertEquals("EXTERNAL", ReaderPreferenceUtilities.getString("storage_location", null));
        assertTrue(catalog.getMissingPages().isEmpty());
        assertFalse(oldPage.exists());
        assertTrue(progress.getMax() > 0);
        assertEquals(progress.getMax(), progress.getProgress());
    }

    @Test
    public void deleteAllFromTheAutoDeleteSuggestionMarksIssuesNotDownloaded() throws Exception {
        downloadIssue("north", 1093);
        open(true);
        // Item 3 of the auto-delete choice deletes all issues. The wait ends once issue 1093 of
        // north is no longer marked downloaded, and the auto_delete preference must then hold "0".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !DatabaseHelper.getInstance().getCatalog("north", 1093).isDownloaded();
            }
        });
        assertEquals("0", ReaderPreferenceUtilities.getString("auto_delete", null));
    }

    @Test
    public void keepingTheNewestDeletesTheOldestUnlockedIssuesWhenADownloadCompletes() throws Exception {
        // Start with no issues, so that the counts below include only those this test downloads.
        for (Catalog catalog : DatabaseHelper.getInstance().getCatalogs(null, null, null)) {
            new DownloadManager().deleteCatalog(catalog);
        }
        // A logged-in subscriber is set up on both sides so that issues needing a subscription can
        // be downloaded.
        ContentServer.addUser("reader", "secret", true);
        User.setCredentials("reader", "secret");
        User.setLoggedIn(true);
        open(true);
        // Keep the 5 newest
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // Six issues, 1088 to 1093, are one more than the five to keep, so the test waits until
        // 1088 has been deleted.
        for (int id = 1088; id <= 1093; id++) {
            downloadIssue("north", id);
        }
        waitFor(() -> DatabaseHelper.getInstance().getCatalog("north", 1088) == null);

        // 1089 is now the oldest; locking it protects it. After 1098 arrives there are six issues,
        // the five newest plus the locked one, where five would remain without the lock.
        Catalog oldest = DatabaseHelper.getInstance().getCatalog("north", 1089);
        oldest.setLocked(true);
        DatabaseHelper.getInstance().updateCatalog(oldest);
        downloadIssue("north", 1098);
        waitFor(() -> new DownloadManager().getDownloadInfo("north", 1098).status == DownloadManager.STATUS_SUCCESS);
        assertEquals(6, DatabaseHelper.getInstance().getCatalogs(null, null, null).size());
        assertNotNull(DatabaseHelper.getInstance().getCatalog("north", 1089));
    }

    @Test
    public void autoDownloadAndPushOptInsAreKept() throws Exception {
        open(false);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        click("com.velrotor.reader.use_auto_download");
        // Switching auto download on must schedule an alarm, and switching it off must cancel it
        // so none is pending.
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        click("com.velrotor.reader.use_auto_download");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        click("com.velrotor.reader.google_cloud_messaging_enabled");
        // The token is read after the first click. The waits poll the content server's push
        // registrations until the token appears, and after the second click until it is gone.
        final String token = CloudMessagingUtilities.getToken();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ContentServer.pushTokens().containsKey(token);
            }
        });
        click("com.velrotor.reader.google_cloud_messaging_enabled");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !ContentServer.pushTokens().containsKey(token);
            }
        });
    }

    @Test
    public void signOutShowsTheAccountAndRemovesTheItem() {
        User.setCredentials("anna", "secret");
        User.setLoggedIn(true);
        // The sign_out row's summary shows the signed-in user name.
        assertEquals("anna", open(false).findPreference("sign_out").getSummary());
        click("sign_out");
        assertFalse(User.isLoggedIn());
        // A freshly fetched fragment must no longer contain the row once the user has signed out.
        assertNull(settings().findPreference("sign_out"));
    }

    @Test
    public void licencesPrivacyPolicyAndDebugScreenOpen() {
        open(false);
        click("open_source_licenses");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        click("privacy_policy");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(activity.getString(R.string.privacy_policy_url), web.getStringExtra("extra_web_url"));

        click("app_summary");
        Intent debug = shadowOf(activity).getNextStartedActivity();
        InternalDebugActivity screen = Robolectric.buildActivity(InternalDebugActivity.class, debug).setup().get();
        // The debug screen's flags are the children of the first view in its content view. The
        // fourth child, index 3, must be the Ignore folder switch, and tapping it turns the stored
        // flag on.
        ViewGroup flags = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        SwitchCompat ignoreFolder = (SwitchCompat) flags.getChildAt(3);
        assertEquals("Ignore folder", ignoreFolder.getText());
        assertFalse(DebugPrefsUtil.isFolderIgnored());
        ignoreFolder.performClick();
        assertTrue(DebugPrefsUtil.isFolderIgnored());
    }
}
