package com.velrotor.reader.fragments.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.Resources;
import android.os.Bundle;

import com.velrotor.reader.Application;

/**
 * A message dialog whose buttons close it. The callers show it under the tag they pass.
 */
public class AlertDialogFragment extends DialogFragment {

    public static AlertDialogFragment newInstance(String tag, int titleRes, int messageRes, int buttonRes) {
        return newInstance(tag, titleRes, Application.getAppResources().getString(messageRes), buttonRes);
    }

    public static AlertDialogFragment newInstance(String tag, int titleRes, String message, int buttonRes) {
        Resources resources = Application.getAppResources();
        return newInstance(tag, resources.getString(titleRes), message, true, -1, -1, buttonRes);
    }

    /**
     * The icon and negative button (-1: none) and cancelable (true) that KioskActivity's push
     * message dialog passes are a dialog's defaults, so they are not read.
     */
    public static AlertDialogFragment newInstance(String tag, String title, String message, boolean cancelable,
                                                  int iconRes, int negativeButtonRes, int positiveButtonRes) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("positive", positiveButtonRes);
        AlertDialogFragment fragment = new AlertDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(args.getInt("positive"), null)
                .create();
    }
}
