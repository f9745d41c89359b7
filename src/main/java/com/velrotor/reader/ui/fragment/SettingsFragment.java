/*
 * Builds and maintains the settings screen from an XML preference hierarchy stored in the
 * "reader_preferences" file. onCreate inflates the hierarchy. A series of setup methods then
 * either remove categories that resource flags or device state rule out, or attach listeners and
 * summaries. The storage choice is the most involved path: setupStoragePreference lists the
 * mounted locations with their free space, and a change starts a background file move whose
 * successful completion writes the new location. The fragment listens to its own preference file
 * and to media mount broadcasts, and unregisters both in onDestroy.
 */
package com.velrotor.reader.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.StatFs;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.support.v4.content.LocalBroadcastManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.WindowManager;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.InternalDebugActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.fragments.dialogs.OpenSourceLicensesDialog;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.receivers.AutoDownloadReceiver;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.ui.SettingsActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.RenameAndMoveFiles;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AutoDeleteListPreference;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Registered as the change listener on its own preference file, so onSharedPreferenceChanged sees
 * writes to that file made by the framework or by the listeners below.
 */
public class SettingsFragment extends PreferenceFragment implements OnSharedPreferenceChangeListener {

    /**
     * Used both as the log tag and as the wake lock tag during file moves.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();
    /**
     * The "reader_preferences" file, opened in onCreate; several listeners below read and write it
     * directly instead of letting the framework persist values.
     */
    private SharedPreferences preferences;
    /**
     * Mount/unmount receiver registered on the application context in onCreate; keeping the
     * reference is what allows onDestroy to unregister it.
     */
    private ExternalStorageBroadcastReceiver storageReceiver;
    /**
     * Application resources, cached in onCreate; any method using this field must not run before
     * then.
     */
    private Resources resources;

    /**
     * Appends a second, smaller grey line with the free space in GB. Example: label L and size
     * 5368709120 bytes gives 5368709120 / 1024^3 = 5.0, so the text is L + "\n5.0 GB " + the free
     * string. Both spans run from label.length() to the end, covering the newline and the whole
     * size line while leaving L unstyled.
     */
    private SpannableString formatStorageLabel(String label, long size) {
        SpannableString text;
        // A negative size is treated as a failed read and shows the bare label; zero still shows
        // "0.0 GB".
        if (size >= 0) {
            // Exactly one fractional digit, so 1610612736 bytes shows as 1.5 and 1073741824 as
            // 1.0; symbols and grouping follow the default locale.
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setMinimumFractionDigits(1);
            decimalFormat.setMaximumFractionDigits(1);
            String freeSpace = "\n" + decimalFormat.format(size / 1024. / 1024. / 1024.) + " GB " + resources.getString(R.string.free);
            text = new SpannableString(label + freeSpace);
            text.setSpan(new RelativeSizeSpan(0.8f), label.length(), text.length(), 0);
            text.setSpan(new ForegroundColorSpan(Color.GRAY), label.length(), text.length(), 0);
        } else {
            // fallback if something bad happened when retrieving the size
            text = new SpannableString(label);
        }
        return text;
    }

    /**
     * Reconciles the stored storage location with the values offered right now; values holds only
     * "SD_CARD" and/or "EXTERNAL", as built in setupStoragePreference. A stored location that is
     * no longer offered is rewritten, falling back from SD_CARD to EXTERNAL and then to INTERNAL.
     * For example, stored "SD_CARD" with values ["EXTERNAL"] rewrites the key and selects
     * EXTERNAL, and with empty values it becomes INTERNAL.
     */
    private void updateStorageLocationPreference(ListPreference storage_location, List<CharSequence> values) {
        String storageLocation = ReaderPreferenceUtilities.getString("storage_location", "EXTERNAL");
        if ("SD_CARD".equals(storageLocation)) {
            if (values.contains(storageLocation)) {
                storage_location.setValue("SD_CARD");
                storage_location.setSummary(resources.getString(R.string.sd_card_storage));
            } else if (values.contains("EXTERNAL")) { // Case: SD card unmounted or unavailable but storage preference was set to SD card
                ReaderPreferenceUtilities.putString("storage_location", "EXTERNAL");
                storage_location.setValue("EXTERNAL");
                storage_location.setSummary(resources.getString(R.string.internal_storage));
            } else {
                ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
                storage_location.setValue("INTERNAL");
                storage_location.setSummary(resources.getString(R.string.internal_storage));
            }
        } else if ("EXTERNAL".equals(storageLocation) && values.contains("EXTERNAL")) {
            storage_location.setValue("EXTERNAL");
            storage_location.setSummary(resources.getString(R.string.internal_storage));
        } else {
            ReaderPreferenceUtilities.putString("storage_location", "INTERNAL");
            storage_location.setValue("INTERNAL");
            storage_location.setSummary(resources.getString(R.string.internal_storage));
        }
    }

    /**
     * The null check skips keys whose preference was removed from the hierarchy or never declared,
     * so callers need not check first.
     */
    private void setClickListener(String key, OnPreferenceClickListener listener) {
        Preference preference = findPreference(key);
        if (preference != null) {
            preference.setOnPreferenceClickListener(listener);
        }
    }

    /**
     * Callers pass the download_on_mobile_network value. When it is true the dialog checkbox is
     * greyed out and shown unchecked; otherwise it is re-enabled and shows its stored value, which
     * defaults to true.
     */
    private void updateMobileNetworkDialogPreference(boolean disable) {
        CheckBoxPreference see_mobile_network_dialog = (CheckBoxPreference) findPreference("see_mobile_network_dialog");

        if (disable) {
            see_mobile_network_dialog.setEnabled(false);
            see_mobile_network_dialog.setChecked(false);
        } else {
            see_mobile_network_dialog.setEnabled(true);
            see_mobile_network_dialog.setChecked(preferences.getBoolean("see_mobile_network_dialog", true));
        }
    }

    @SuppressLint("NewApi")
    private boolean isStorageMounted(File directory) {
        // Environment.getStorageState(File) exists only from KitKat (API 19), so older devices
        // treat every directory as mounted; @SuppressLint silences the lint check that this
        // version test already covers.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            return Environment.getStorageState(directory).equals(Environment.MEDIA_MOUNTED);
        else
            return true;
    }

    /**
     * The network category stays only when the device reports a mobile network in a known state; a
     * null NetworkInfo or state UNKNOWN removes the whole network_category from preference_screen.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void setupNetworkPreferences() {
        ConnectivityManager connectivityManager = (ConnectivityManager)Application
                .getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileNetwork = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null) {
            if (mobileNetwork.getState() != NetworkInfo.State.UNKNOWN) {
                // Set default preferences...
                CheckBoxPreference downloadOnMobile = (CheckBoxPreference) findPreference("download_on_mobile_network");
                final boolean downloadOnMobileChecked = preferences.getBoolean("download_on_mobile_network", false);
                downloadOnMobile.setChecked(downloadOnMobileChecked);
                // Returning false stops the framework from storing the value itself. The listener
                // writes the key, sets the checkbox by hand and then updates the dependent dialog
                // checkbox, so the stored value and both checkboxes stay in step.
                downloadOnMobile.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVal) {
                        boolean isChecked = (boolean) newVal;
                        Editor ed = preferences.edit();
                        ed.putBoolean("download_on_mobile_network", isChecked);
                        ed.apply();

                        ((CheckBoxPreference) preference).setChecked(isChecked);
                        updateMobileNetworkDialogPreference(isChecked);
                        return false;
                    }
                });
                CheckBoxPreference seeMobileNetworkDialog = (CheckBoxPreference) findPreference("see_mobile_network_dialog");
                // The dialog checkbox starts from the stored download_on_mobile_network value read
                // above, before any change happens.
                updateMobileNetworkDialogPreference(downloadOnMobileChecked);
                // Same manual write as above; returning false keeps the framework from persisting
                // the value a second time.
                seeMobileNetworkDialog.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVal) {
                        Editor ed = preferences.edit();
                        ed.putBoolean("see_mobile_network_dialog", (boolean) newVal);
                        ed.apply();

                        ((CheckBoxPreference) preference).setChecked((boolean) newVal);
                        return false;
                    }
                });
            } else {
                // No mobile network
                PreferenceScreen parent = (PreferenceScreen) findPreference("preference_screen");
                parent.removePreference(findPreference("network_category"));
            }
        } else {
            // No mobile network
            PreferenceScreen parent = (PreferenceScreen) findPreference("preference_screen");
            parent.removePreference(findPreference("network_category"));
        }
    }

    /**
     * Any mount or unmount broadcast rebuilds the storage list. This re-reads free space and can
     * rewrite the stored location if the selected volume is gone.
     */
    public class ExternalStorageBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.debug(TAG, "ExternalStorageBroadcastReceiver got action " + intent.getAction());
            setupStoragePreference();
        }
    }

    /**
     * Handles a new storage_location choice by moving the stored files in the background. A
     * progress dialog, a wake lock and the keep-screen-on flag stay in place during the move, and
     * onMoveFinished undoes all three.
     */
    private class StorageChangedListener implements OnPreferenceChangeListener {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            final String newLocation = (String) newValue;
            final String oldLocation = preferences.getString("storage_location", "EXTERNAL");
            if (!newLocation.equals(oldLocation)) {
                // Returning false here and below keeps the framework from storing the new value.
                // The location is only written in onMoveFinished, after the move, so a failed or
                // skipped move leaves the old location selected.
                final Activity activity = getActivity();
                // With no attached activity nothing is moved, and the returned false drops the
                // choice.
                if (activity != null) {
                    // Show 'Moving publications' dialog while we move them
                    final ProgressDialog progressDialog = new ProgressDialog(activity);
                    progressDialog.setMessage(Application.getAppResources().getString(R.string.moving_publications_message));
                    // Not cancelable, so the dialog cannot be dismissed while the move runs; it
                    // closes only in onMoveFinished.
                    progressDialog.setCancelable(false);
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.show();

                    // "Subscribe" to file moved events
                    final BroadcastReceiver movedReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            if (intent.getAction().equals("com.velrotor.reader.file.moved.action")) {
                                final int movedFiles = (int) intent.getLongExtra("com.velrotor.areader.moved_files", 0);
                                final int totalFiles = (int) intent.getLongExtra("com.velrotor.areader.total_files", 0);
                                if (progressDialog != null && progressDialog.isShowing()) {
                                    progressDialog.setMax(totalFiles);
                                    progressDialog.setProgress(movedFiles);
                                }
                            }
                        }
                    };
                    // LocalBroadcastManager delivers only broadcasts sent inside this process. It
                    // holds the receiver, and with it the dialog reference, until onMoveFinished
                    // unregisters it.
                    LocalBroadcastManager.getInstance(activity).registerReceiver(movedReceiver,
                            new IntentFilter("com.velrotor.reader.file.moved.action"));

                    // Keep the device awake and the screen on while the files are moved
                    final PowerManager powManager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running during the move; the 60-minute
                    // timeout bounds it even if onMoveFinished never runs.
                    final WakeLock wakeLock = powManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
                    wakeLock.acquire(TimeUnit.MINUTES.toMillis(60));
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                    // Runs on the thread pool rather than the default serial executor, so the move
                    // does not queue behind other AsyncTasks.
                    new AsyncTask<Void, Void, Boolean>() {

                        // Written on the worker thread and read in onPostExecute on the UI thread;
                        // AsyncTask makes writes made in doInBackground visible to onPostExecute.
                        String errorMessage = null;

                        @Override
                        protected Boolean doInBackground(Void... params) {
                            File oldStorage = Storage.forLocation(oldLocation).getDirectory(null);
                            File newStorage = Storage.forLocation(newLocation).getDirectory(null);
                            // If either location has no directory, the move is skipped and fails
                            // with no message, so the generic toast is shown.
                            boolean success = oldStorage != null && newStorage != null;
                            if (success) {
                                try {
                                    // An IOException from the move becomes a failure carrying its
                                    // message; only IOException is caught here.
                                    new RenameAndMoveFiles().moveFiles(oldStorage, newStorage);
                                } catch (IOException e) {
                                    success = false;
                                    errorMessage = e.getMessage();
                                }
                            }
                            return success;
                        }

                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
                        protected void onMoveFinished(final Boolean success) {

                            LocalBroadcastManager.getInstance(activity).unregisterReceiver(movedReceiver);

                            //Hide the progress dialog
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            // Only here is storage_location written, so the stored location
                            // changes only after the files have been moved.
                            if (success) {
                                ReaderPreferenceUtilities.putString("storage_location", newLocation);
                                if ("SD_CARD".equals(newLocation)) {
                                    ((ListPreference) preference).setValue("SD_CARD");
                                    preference.setSummary(resources.getString(R.string.sd_card_storage));
                                } else if ("EXTERNAL".equals(newLocation)) {
                                    ((ListPreference) preference).setValue("EXTERNAL");
                                    preference.setSummary(resources.getString(R.string.external_storage));
                                } else {
                                    ((ListPreference) preference).setValue("INTERNAL");
                                    preference.setSummary(resources.getString(R.string.internal_storage));
                                }
                                // Update the storage summaries with the current free space
                                setupStoragePreference();
                            }
                            if (!success && activity != null) {
                                // A failure with an IOException message gets a dismissible dialog.
                                // A failure without one, such as a missing directory or an
                                // exception whose message is null, gets the generic toast.
                                if (errorMessage != null) {
                                    new AlertDialog.Builder(activity).setMessage(errorMessage).setTitle(R.string.error).setNeutralButton(R.string.ok, null).setCancelable(true).show();
                                } else {
                                    String errorMovingFiles = ResourcesUtilities.getString(R.string.error_moving_files);
                                    Toast.makeText(activity, errorMovingFiles, Toast.LENGTH_SHORT).show();
                                }
                            }

                            //Free the wakelock
                            if (wakeLock.isHeld()) {
                                wakeLock.release();
                            }
                            //Allow the screen to sleep again
                            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        }

                        @Override
                        protected void onPostExecute(Boolean result) {
                            onMoveFinished(result);
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                return false;
            }
            return false;
        }
    }

    /**
     * Sets the summary to the label of the selected entry; callers must pass a ListPreference or
     * null, since any other type fails the cast.
     */
    public void updateSummary(Preference p) {
        if (p != null) {
            p.setSummary(((ListPreference) p).getEntry());
        }
    }

    /**
     * Rebuilds storage_location from the current volumes. Index 1 of the external files dirs is
     * offered as SD_CARD if present, existing and mounted, and index 0 as EXTERNAL when primary
     * external storage is mounted; SD_CARD is listed first. With neither available, both lists are
     * empty and updateStorageLocationPreference falls back to INTERNAL. Called from onCreate, from
     * the mount receiver and after a successful move.
     */
    private void setupStoragePreference() {
        ListPreference storage_location = (ListPreference) findPreference("storage_location");
        if (storage_location != null) {
            // Reattached on every rebuild; the listener keeps no state of its own between changes.
            storage_location.setOnPreferenceChangeListener(new StorageChangedListener());

            File[] externalFilesDirs = Storage.getInstance().getExternalFilesDirs();

            List<CharSequence> labels = new ArrayList<CharSequence>();
            List<CharSequence> values = new ArrayList<CharSequence>();

            if (externalFilesDirs.length > 1 && externalFilesDirs[1] != null && externalFilesDirs[1].exists() && isStorageMounted(externalFilesDirs[1])) {
                // Free space is read for the volume holding this directory; formatStorageLabel
                // shows the bare title for any negative result.
                long size = Storage.getAvailableBytes(new StatFs(externalFilesDirs[1].getAbsolutePath()));
                String sdCardTitle = Application.getAppResources().getString(R.string.sd_card_storage);
                labels.add(formatStorageLabel(sdCardTitle, size));
                values.add("SD_CARD");
            }

            // The primary volume is checked with the global external storage state rather than
            // isStorageMounted, on every API level.
            if (externalFilesDirs.length > 0 && externalFilesDirs[0] != null && externalFilesDirs[0].exists() && (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))) {
                long size = Storage.getAvailableBytes(new StatFs(externalFilesDirs[0].getAbsolutePath()));
                String externalTitle = Application.getAppResources().getString(R.string.internal_storage);
                labels.add(formatStorageLabel(externalTitle, size));
                values.add("EXTERNAL");
            }

            // Entries and entry values must keep the same length and order, since ListPreference
            // pairs them by index.
            storage_location.setEntries(labels.toArray(new SpannableString[0]));
            storage_location.setEntryValues(values.toArray(new CharSequence[0]));

            updateStorageLocationPreference(storage_location, values);

            // While any download is active the preference is disabled, so no move can start during
            // a download; a later rebuild re-enables it once none remain.
            DownloadManager downloadManager = new DownloadManager();
            boolean disableStorage = downloadManager.hasActiveDownloads();
            storage_location.setEnabled(!disableStorage);
        }
    }

    /**
     * Removes auto_delete from storage_group when the auto_delete_enable resource flag is false;
     * otherwise only its title is set from resources.
     */
    private void setupAutoDeletePreference() {
        ListPreference autoDeletePreference = (ListPreference) findPreference("auto_delete");
        autoDeletePreference.setTitle(ResourcesUtilities.getString(R.string.auto_delete_title));
        PreferenceGroup storageGroup = (PreferenceGroup) findPreference("storage_group");
        if (autoDeletePreference != null && storageGroup != null && !Application.getAppResources().getBoolean(R.bool.auto_delete_enable)) {
            storageGroup.removePreference(autoDeletePreference);
        }
    }

    /**
     * The push-messaging category is removed when the hide flag is set or cloud messaging is off
     * in resources. Otherwise the checkbox gets its summary, and onSharedPreferenceChanged acts on
     * each toggle.
     */
    private void setupGoogleCloudMessagingPreference() {
        PreferenceCategory psCategory = (PreferenceCategory) findPreference("com.velrotor.reader.google_push_messaging");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");

        if (psCategory != null && preferenceScreen != null) {
            boolean hideCloudMessagingOption = Application.getAppResources().getBoolean(R.bool.hide_google_cloud_messaging_option);
            boolean removePreference = !Application.getAppResources().getBoolean(R.bool.use_cloud_messaging);
            if (hideCloudMessagingOption || removePreference) {
                preferenceScreen.removePreference(psCategory);
            } else {
                CheckBoxPreference gcmCheckBox = (CheckBoxPreference) findPreference("com.velrotor.reader.google_cloud_messaging_enabled");
                gcmCheckBox.setSummary(ResourcesUtilities.getText(R.string.google_push_messaging_summary));
            }
        }
    }

    /**
     * The category stays only when auto_download_enable is true. The checkbox shows the stored
     * value, defaulting to the auto_download_default_value resource when the key was never
     * written.
     */
    private void setupAutoDownloadPreference() {
        PreferenceCategory psCategory = (PreferenceCategory) findPreference("use_auto_download_category");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");
        if (psCategory != null && preferenceScreen != null) {
            boolean autoDownloadEnabled = Application.getAppResources().getBoolean(R.bool.auto_download_enable);

            if (!autoDownloadEnabled) {
                preferenceScreen.removePreference(psCategory);
            } else {
                CheckBoxPreference cbAutoDownloadCheckBox = (CheckBoxPreference) findPreference("com.velrotor.reader.use_auto_download");
                boolean autoDownloadChecked = Application.getAppResources().getBoolean(R.bool.auto_download_default_value);
                cbAutoDownloadCheckBox.setSummary(ResourcesUtilities.getString(R.string.use_auto_download_summary));
                cbAutoDownloadCheckBox.setChecked(preferences.getBoolean("com.velrotor.reader.use_auto_download", autoDownloadChecked));
            }
        }
    }

    /**
     * The analytics category is removed when the hide flag is set or the property id resource is
     * empty.
     */
    private void setupGoogleAnalyticsPreference() {
        PreferenceCategory psCategory = (PreferenceCategory) findPreference("com.velrotor.reader.google_analytics");
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("preference_screen");

        if (psCategory != null && preferenceScreen != null) {
            boolean hideGoogleAnalyticsOption = Application.getAppResources().getBoolean(R.bool.hide_google_analytics_option);
            boolean removePreference = "".equals(Application.getAppResources().getString(R.string.google_analytics_property_id));

            if (hideGoogleAnalyticsOption || removePreference) {
                preferenceScreen.removePreference(psCategory);
            } else {
                CheckBoxPreference gaCheckBox = (CheckBoxPreference) findPreference("com.velrotor.reader.google_analytics_enabled");
                // Unlike the network checkboxes, this returns true, so the framework also stores
                // the value; both writes put the same boolean under the same key.
                gaCheckBox.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newVal) {
                        Editor ed = preferences.edit();
                        ed.putBoolean("com.velrotor.reader.google_analytics_enabled", (Boolean) newVal);
                        ed.apply();
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Sign-out is delegated to the hosting SettingsActivity; under any other host the click is
     * consumed and does nothing.
     */
    private class SignOutOnPreferenceClickListener implements OnPreferenceClickListener {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Activity activity = getActivity();
            if ((activity != null) && (activity instanceof SettingsActivity)) {
                ((SettingsActivity)activity).signOut();
            }
            return true;
        }
    }

    private void setupOpenSourceLicensesPreference() {
        setClickListener("open_source_licenses", new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction tx = fragmentManager.beginTransaction();
				// check for existing openSourceFragment dialog
				Fragment currentFragment = fragmentManager.findFragmentByTag("dialog_licenses");
				if (currentFragment != null) {
					// Remove existing fragment if present
					tx.remove(currentFragment);
				}
				// Recorded on the back stack, so Back reverses this transaction.
				tx.addToBackStack(null);
				// create and display instance openSourceFragment
				OpenSourceLicensesDialog openSourceFragment = new OpenSourceLicensesDialog();
				// show(tx, tag) adds the dialog under the same tag and commits tx, so the removal
				// above and this add happen in one transaction.
				openSourceFragment.show(tx, "dialog_licenses");
				return false;
			}
		});
	}

    /**
     * With an empty privacy_policy_url the entry is removed from the app category.
     * setClickListener then finds no preference and attaches nothing, so the URL is opened only
     * when it is set.
     */
    private void setupPrivacyPolicyPreference() {
        if (TextUtils.isEmpty(Application.getAppResources().getString(R.string.privacy_policy_url))) {
            PreferenceGroup preferenceAppCategory = (PreferenceGroup)findPreference("com.velrotor.reader.app");
            Preference privacyPolicyPreference = findPreference("privacy_policy");
            if ((privacyPolicyPreference != null) && (preferenceAppCategory != null)) {
                preferenceAppCategory.removePreference(privacyPolicyPreference);
            }
        }
        setClickListener("privacy_policy", new OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                WebActivity.openInternal(getActivity(), Application.getAppResources().getString(R.string.privacy_policy_url), null, Application.getAppResources().getString(R.string.privacy_policy_title), false, false);
                return true;
            }
        });
    }

    /**
     * Clicking the app summary opens InternalDebugActivity and sets the static L.debugEnabled flag
     * to true. It returns false, leaving the click unhandled for the framework's default
     * behaviour.
     */
    private void setupAppSummaryPreference() {
        Preference appSummaryPreference = findPreference("app_summary");
        if (appSummaryPreference != null) {
            setClickListener("app_summary", new OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent();
                    intent.setClass(preference.getContext(), InternalDebugActivity.class);
                    startActivity(intent);
                    L.debugEnabled = true;
                    return false;
                }
            });
        }
    }

    private void setupSignOutPreference() {
        setupSignOutPreference(findPreference("sign_out"));
    }
    
    /**
     * Signed-out users lose the sign_out entry entirely. Signed-in users see the first non-null of
     * the primary, secondary and fallback identifiers as the summary, or an empty summary if all
     * three are null, and get the click listener.
     */
    private void setupSignOutPreference(Preference signOutPreference) {
        if (signOutPreference != null) {
            // See if we should hide sign out preference because user is not signed in
            if (!User.isLoggedIn()) {
                PreferenceCategory preferenceAppCategory = (PreferenceCategory)findPreference("com.velrotor.reader.app");
                if (preferenceAppCategory != null) {
                    preferenceAppCategory.removePreference(signOutPreference);
                }
            } else {
                // User is signed in, update summary accordingly
                signOutPreference.setSummary(
                        (User.getPrimaryIdentifier() != null) ? User.getPrimaryIdentifier() :
                        ((User.getSecondaryIdentifier() != null) ? User.getSecondaryIdentifier() :
                        ((User.getFallbackIdentifier() != null) ? User.getFallbackIdentifier() : "")));
                
                // Set sign out preference click listener so we can process sign-out
                setClickListener("sign_out", new SignOutOnPreferenceClickListener());
            }
        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = Application.getAppResources();

        // Must come before addPreferencesFromResource so the inflated preferences read and store
        // their values in the "reader_preferences" file.
        getPreferenceManager().setSharedPreferencesName("reader_preferences");
        preferences = getActivity().getSharedPreferences("reader_preferences", Context.MODE_PRIVATE);
        // Registered on the same file the preference hierarchy uses, so framework writes from any
        // list or checkbox reach onSharedPreferenceChanged.
        preferences.registerOnSharedPreferenceChangeListener(this);

        addPreferencesFromResource(R.xml.preferences);

        // Every setup call looks preferences up by key, so all of them run only after inflation.
        setupNetworkPreferences();
        setupAutoDownloadPreference();
        setupStoragePreference();
        setupAutoDeletePreference();
        setupGoogleAnalyticsPreference();
        setupGoogleCloudMessagingPreference();
        setupSignOutPreference();
        setupOpenSourceLicensesPreference();
        setupPrivacyPolicyPreference();
        setupAppSummaryPreference();

        // Subscribe to event so we can update summaries when storage is removed
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: data URI, so without this data scheme the filter
        // would match none of them.
        filter.addDataScheme("file");
        storageReceiver = new ExternalStorageBroadcastReceiver();
        Application.getAppContext().registerReceiver(storageReceiver, filter);
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // Bundle; when the flag is set, the auto-delete dialog opens at once.
        if (getArguments().getBoolean("extra_open_auto_delete", false)) {
            ((AutoDeleteListPreference) findPreference("auto_delete")).showDeleteDialog();
        }
    }

    @Override
    public void onDestroy() {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
        // The receiver was registered on the application context rather than the activity, so only
        // this call stops it outliving the fragment.
        Application.getAppContext().unregisterReceiver(storageReceiver);
        super.onDestroy();
    }

    /**
     * Runs for each key written to "reader_preferences". Any ListPreference on screen gets its
     * summary refreshed to the selected label. Three keys also trigger work: cloud messaging
     * register or unregister, auto-download setup or cancel, and clearing downloads when
     * auto_delete is set to "0".
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Preference pref = findPreference(key);
        // instanceof also rejects null, so keys with no preference on screen are skipped.
        if (pref instanceof ListPreference) {
            updateSummary(pref);
        }

        if (key.equals("com.velrotor.reader.google_cloud_messaging_enabled")) {
            boolean defaultEnabledValue = Application.getAppResources().getBoolean(R.bool.google_cloud_messaging_default_value);
            boolean gcm = sharedPreferences.getBoolean(key, defaultEnabledValue);
            if (gcm == true) {
                CloudMessagingUtilities.register();
            } else {
                CloudMessagingUtilities.unregister();
            }
        } else if (key.equals("com.velrotor.reader.use_auto_download")) {
            // Checking constructs an AutoDownloadReceiver with the activity, and unchecking calls
            // cancelAutoDownload; both take getActivity(), so they rely on the fragment still
            // being attached.
            boolean autoDownloadChecked = sharedPreferences.getBoolean(key, false);
            if (autoDownloadChecked) {
                new AutoDownloadReceiver(getActivity());
            } else {
                AutoDownloadReceiver.cancelAutoDownload(getActivity());
            }
        } else if (key.equals("auto_delete") && sharedPreferences.getString("auto_delete", Application.getAppResources().getString(R.string.auto_delete_default_value)).equals("0")) {
            // Case: We have selected "Delete all"
            new AsyncTask<Void, Void, Void>() {
                // Runs on the thread pool so the database query and the updates stay off the UI
                // thread.
                @Override
                protected Void doInBackground(Void... params) {
                    // Fetch all full content bundles
                    DatabaseHelper databaseHelper = DatabaseHelper.getInstance(Application.getAppContext());
                    // Matches catalogs whose partialcontent column equals the Full enum's name,
                    // giving the condition partialcontent = 'Full'.
                    String where = "partialcontent"
                            + " = '"
                            + AbstractCatalogData.PartialContent.Full.name()
                            + "'";
                    // Copied into a new list before the loop, so the updates below never iterate
                    // over the list the helper returned.
                    List<Catalog> privateCatalogs = new ArrayList<Catalog>(databaseHelper.getCatalogs(
                            null, null, where));
                    // Delete all full downloaded publications
                    for (Catalog privateCatalog : privateCatalogs) {
                        // Only catalogs still marked downloaded are written, so catalogs that are
                        // already cleared cost no update.
                        if (privateCatalog.isDownloaded()) {
                            privateCatalog.setDownloaded(false);
                            databaseHelper.updateCatalog(privateCatalog);
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }
}
