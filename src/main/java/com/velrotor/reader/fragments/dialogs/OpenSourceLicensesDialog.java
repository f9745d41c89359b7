/*
 * Builds the dialog from string resources each time it is created, with one OK button that only
 * closes it.
 */
package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import com.velrotor.reader.R;

/**
 * The libraries the app is built with and their licences.
 */
public class OpenSourceLicensesDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.open_source_licenses)
                .setMessage(R.string.open_source_licenses_text)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
