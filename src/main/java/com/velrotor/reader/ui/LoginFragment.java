/*
 * Login screen that checks a username and password and, on success, saves them and notifies the
 * hosting activity. A tap on sign in, or the keyboard action on the password field, trims both
 * fields and requires a password. It then runs AuthenticateUser when a Provisional came from the
 * intent or saved state, and ValidateUser otherwise; both run on the thread pool and report to
 * handleAuthentication or handleValidation. Those handlers track the login, call the
 * OnSignedInListener, save the credentials and sync cloud bookmarks when configured. On failure
 * they show an error dialog and the reset-password button. The host must be a LoginBuyActivity,
 * because showProgress casts to it.
 */
package com.velrotor.reader.ui;

import okhttp3.Response;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.fragments.dialogs.AlertDialogFragment;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.network.URLHelper;
import com.velrotor.reader.ui.fragment.OnSignedInListener;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StreamHandling;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.image.Utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class LoginFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener {

    private static final String                  TAG                      = LoginFragment.class.getSimpleName();
    protected            Button                  signInButton;
    protected            Button                  signUpButton;
    protected            EditText                passwordField;
    protected            AutoCompleteTextView    usernameField;
    protected            Resources               resources;
    /**
     * Created in onCreateView, which runs on the main thread, so the toasts from reset-password
     * work are posted to that thread.
     */
    protected            Handler                 handler;
    /**
     * The host activity, set in onAttach, which throws if the activity does not implement the
     * interface.
     */
    protected            OnSignedInListener      listener;
    /**
     * When non-null, attemptLogin calls AuthenticateUser for this customer and catalog instead of
     * ValidateUser.
     */
    protected            Provisional             provisional;
    /**
     * Saved in onSaveInstanceState so that onStart shows the reset button again after the fragment
     * is recreated.
     */
    protected            boolean                 showResetPassword;

    /**
     * One watcher is created per field, and a change in either field clears the errors on both.
     */
    protected TextWatcher createTextWatcher() {
        return new TextWatcher() {

            public void afterTextChanged(Editable s) {
                usernameField.setError(null);
                passwordField.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        };
    }

    protected void handleValidation(final ValidationResponse response,
                                    final String username,
                                    final String password) {
        // As in handleAuthentication, a response for a detached fragment is dropped.
        if (this.getActivity() == null) {
            return;
        }
        final AbstractTracker.LoginMethod loginMethod = AbstractTracker.LoginMethod.Subscription;
        // The login is tracked as a subscription login, with its validity, before any outcome is
        // handled.
        TrackingUtilities.getInstance().trackLogin(provisional, loginMethod, response.isValid());

        if (response.isValid()) {
            // The listener receives the User credentials stored before this login, because
            // saveUser runs afterwards. The call is skipped when both stored values are empty.
            if (!User.getUsername().isEmpty() || !User.getPassword().isEmpty()) {
                if (listener != null) {
                    listener.onSignedIn(User.getUsername(), User.getPassword());
                }
            }

            // A save failure shows its own dialog, and progress is then turned off here.
            final boolean saved = this.saveUser(username, password);
            if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.init();
                BookmarkUtility.syncBookmarks(null);
            }

            if (saved) {
                // Strings are reloaded on a separate thread, and this method does not wait for it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        StringHelper.loadStrings();
                    }
                }).start();
                // When a listener exists it receives the result and the progress indicator is left
                // to it; without a listener, progress is turned off here.
                if (listener != null) {
                    listener.onSignInResult(true);
                } else {
                    showProgress(false);
                }
            } else {
                showProgress(false);
            }

            // Always true at this point, because this branch runs only when response.isValid() is
            // true.
            boolean vismoIsCloudCompatible = response.isValid();

            StringBuilder errorMessage = new StringBuilder(response.getMessage());
            String loginSuccessMessage = resources.getString(R.string.login_successfull);
            // The success string wins. The response message is shown only when that string is
            // empty, and nothing is shown when both are empty.
            if ( vismoIsCloudCompatible == true ) {
                if (loginSuccessMessage.length() > 0) {
                    Toast.makeText(Application.getAppContext(), loginSuccessMessage, Toast.LENGTH_SHORT).show();
                } else if (errorMessage.length() > 0) {
                    Toast.makeText(Application.getAppContext(), errorMessage.toString(), Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // On failure the server message is shown, the reset option is offered and progress
            // ends.
            showError(response.getMessage());
            showResetPasswordButton();
            showProgress(false);
        }
    }

    protected void authenticate(final Provisional provisional,
                                final String username,
                                final String password) {
        // Sends the provisional's customer and catalog id together with the stored subscription
        // number and voucher.
        new AuthenticateUser(provisional.getCustomer(),
                             provisional.getCatalogId(),
                             username,
                             password,
                User.getSubscriptionNumber(),User.getVoucher(),
                new AuthenticateUser.AuthenticateUserResponse() {

                    @Override
                    public void onResult(AuthenticateResponse response) {
                        handleAuthentication(response, username, password);
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void handleAuthentication(final AuthenticateResponse response,
                                        final String username,
                                        final String password) {
        if (this.getActivity() == null) {
            return;
        }
        // A null response counts as a failure, and so does any non-null error.
        boolean valid = response != null && response.getError() == null;
        final AbstractTracker.LoginMethod loginMethod = AbstractTracker.LoginMethod.Subscription;
        TrackingUtilities.getInstance().trackLogin(provisional, loginMethod, valid);

        // Starts with the generic error and uses the response's message instead when it is
        // non-empty.
        String error = resources.getString(R.string.error_logging_in);
        if (!valid) {
            if (response != null && response.getErrorMessage() != null && response.getErrorMessage()
                    .length() > 0) {
                error = response.getErrorMessage();
            }
        }

        // Follows the same success steps as handleValidation, but without the string reload and
        // the toasts.
        if (valid) {
            if (!User.getUsername().isEmpty() || !User.getPassword().isEmpty()) {
                if (listener != null) {
                    listener.onSignedIn(User.getUsername(), User.getPassword());
                }
            }

            final boolean saved = this.saveUser(username, password);
            if (resources.getBoolean(R.bool.use_cloud_bookmarks)) {
                BookmarkUtility.init();
                BookmarkUtility.syncBookmarks(null);
            }

            if (saved) {
                if (listener != null) {
                    listener.onSignInResult(true);
                } else {
                    showProgress(false);
                }
            } else {
                showProgress(false);
            }
        } else {
            showError(error);
            showResetPasswordButton();
            showProgress(false);
        }
    }

    /**
     * Casts the host to LoginBuyActivity, so any other host throws when progress changes.
     */
    public void showProgress(boolean show) {
        ((LoginBuyActivity) getActivity()).setLoading(show);
    }

    protected boolean isNotEmpty(String s) {
        // Only null or zero length counts as empty. attemptLogin trims the text first, so a
        // password of only spaces is empty.
        return !(s == null || s.length() == 0);
    }

    protected boolean saveUser(String username, String password) {
        boolean saved = true;
        // Returns false after showing an error dialog when User.setCredentials() fails.
        if (!User.setCredentials(username, password)) {
            AlertDialogFragment.newInstance("ERROR_SAVING_PREFERENCE_DIALOG", R.string.error, R.string.error_saving_user_data, R.string.ok).show(getFragmentManager(), "ERROR_SAVING_PREFERENCE_DIALOG");
            saved = false;
        }
        return saved;
    }

    protected void populateUsernames() {
        // The set removes duplicate account names, and the suggestions follow the set's order
        // rather than the account order.
        Set<String> usernames = new HashSet<String>();
        AccountManager accountManager = AccountManager.get(getActivity());
        for (Account account : accountManager.getAccounts()) {
            // Only account names that match the email-address pattern are offered as suggestions.
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                usernames.add(account.name);
            }
        }
        ArrayList<String> usernamesList = new ArrayList<String>(usernames);
        usernameField.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, usernamesList));
    }

    protected void showError(String error) {
        AlertDialogFragment fragment = null;
        // "No access!", an empty error and a null error all show the generic login error. Any
        // other text is shown as given.
        if (error != null && error.length() > 0) {
            if ("No access!".equals(error)) {
                fragment = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error, R.string.error_logging_in, R.string.ok);
            } else {
                fragment = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error, error, R.string.ok);
            }
        } else {
            fragment = AlertDialogFragment.newInstance("ERROR_LOGIN_DIALOG", R.string.error, R.string.error_logging_in, R.string.ok);
        }
        fragment.show(getFragmentManager(), "ERROR_LOGIN_DIALOG");
    }

    protected void validate(final String username, final String password) {
        // Validation sends only the credentials, subscription number and voucher, with no customer
        // or catalog.
        new ValidateUser(username,
                         password,
                User.getSubscriptionNumber(),User.getVoucher(),
                new ValidateUser.ValidateUserResponse() {

                    @Override
                    public void onValidationResponse(ValidationResponse response) {
                        handleValidation(response, username, password);
                    }
                })
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void attemptLogin() {
        passwordField.setError(null);

        // The username may be empty after trimming and is still sent; only the password is
        // required.
        String username = usernameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();

        // An empty password sets a field error and turns off the progress the caller turned on.
        if (!isNotEmpty(password)) {
            passwordField.setError(Application.getAppResources().getString(R.string.login_password_empty));
            passwordField.requestFocus();
            showProgress(false);
        } else {
            hideKeyboard();
            if (provisional != null) {
                authenticate(provisional, username, password);
            } else {
                validate(username, password);
            }
        }
    }

    protected void hideKeyboard() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager inputManager =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The sign-in button's window token is used to close the soft keyboard.
        inputManager.hideSoftInputFromWindow(signInButton.getWindowToken(), 0);
    }

    protected void showResetPasswordButton() {
        // Without a configured reset URL, the button is never shown.
        if (TextUtils.isEmpty(resources.getString(R.string.forgotten_password_login_url))) {
            return;
        }

        // The button is looked up in the activity's layout, not the fragment's view; when it is
        // absent, nothing changes.
        View resetPasswordButton = getActivity().findViewById(R.id.reset_password_button);
        if (resetPasswordButton == null) {
            return;
        }

        // Recorded so the button comes back after recreation.
        showResetPassword = true;
        resetPasswordButton.setVisibility(View.VISIBLE);
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });
    }

    protected void openSignUp() {
        String url = resources.getString(R.string.loginbuy_sign_up_url);
        // A configuration flag chooses between the in-app web view and an external browser.
        if (resources.getBoolean(R.bool.loginbuy_sign_up_should_open_webview)) {
            final String title = resources.getString(R.string.sign_up);
            WebActivity.openInternal(getActivity(), url, null, title, false, false);
        } else {
            WebActivity.openExternal(getActivity(), url);
        }
    }

    protected void resetPassword() {
        final String username = usernameField.getText()
                .toString();
        // The username is URL-encoded and inserted into the reset URL template.
        final String url = resources.getString(R.string.forgotten_password_login_url, StringHelper.encodeUrl(username));
        // When only emails are allowed, a username that is not a valid email gets a toast and no
        // request.
        if (resources.getBoolean(R.bool.reset_password_only_allow_email) && !StringHelper.isValidEmail(username)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(Application.getAppContext(), R.string.invalid_email, Toast.LENGTH_LONG)
                            .show();
                }
            });
        } else if (resources.getBoolean(R.bool.forgotten_password_should_open_webview)) {
            final String title = resources.getString(R.string.forgotten_password);
            WebActivity.openInternal(getActivity(), url, null, title, false, false);
        } else {
            // Otherwise the reset URL is requested on a new thread, and the response body is
            // posted to the main thread as a toast.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Response response = null;
                    try {
                        response = URLHelper.getResponse(url);
                        final String body = StreamHandling.readString(response.body()
                                                                              .byteStream());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Application.getAppContext(), body, Toast.LENGTH_LONG)
                                        .show();
                            }
                        });
                    } catch (Exception e) {
                        // Failures are only logged, and the user sees no message.
                        L.error(TAG, e.getMessage(), e);
                    } finally {
                        // The response is passed to closeQuietly on every path, including when the
                        // request threw and the response is still null.
                        Utils.closeQuietly(response);
                    }
                }
            }).start();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails immediately with a clear message when the host does not implement
            // OnSignedInListener.
            listener = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignedInListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Takes the host from getActivity() rather than from the context argument.
        Activity activity = getActivity();
        try {
            listener = (OnSignedInListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnSignedInListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Only the sign-in button is handled; a click from any other view is ignored.
        switch (v.getId()) {
            case R.id.sign_in_button:
                showProgress(true);
                attemptLogin();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = Application.getAppResources();
        // The Provisional is read from the intent or saved state under catalog_id_key, and its
        // presence selects the authentication path.
        provisional = (Provisional) ActivityUtility.getSerializable(getActivity().getIntent(), savedInstanceState, "catalog_id_key");

        // Defaults to false when neither the intent nor the saved state has the flag.
        showResetPassword = ActivityUtility.getExtra(getActivity().getIntent(), savedInstanceState, "did_show_reset_password", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login,
                                     container,
                                     false);

        usernameField = (AutoCompleteTextView) root.findViewById(R.id.login_username);
        usernameField.addTextChangedListener(createTextWatcher());
        // Email suggestions are only added when the configuration flag turns them on.
        if (resources.getBoolean(R.bool.loginbuy_username_email_auto_complete)) {
            populateUsernames();
        }

        passwordField = (EditText) root.findViewById(R.id.login_password);
        passwordField.setOnEditorActionListener(this);
        passwordField.addTextChangedListener(createTextWatcher());

        String sign_up_url = resources.getString(R.string.loginbuy_sign_up_url);
        signUpButton = (Button) root.findViewById(R.id.loginbuy_sign_up_button);
        // The sign-up button is hidden when no sign-up URL is configured.
        signUpButton.setVisibility(sign_up_url.length() > 0 ? View.VISIBLE : View.GONE);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignUp();
            }
        });

        signInButton = (Button) root.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        // The fields are prefilled with the stored credentials when they are non-empty.
        String username = User.getUsername();
        String password = User.getPassword();
        if (username != null && username.length() > 0) {
            usernameField.setText(username);
        }
        if (password != null && password.length() > 0) {
            passwordField.setText(password);
        }

        // When there is a provisional, stored credentials exist and the user is not logged in,
        // both fields show the login error at once.
        if (provisional != null && (!User.getUsername().isEmpty() || !User.getPassword()
                .isEmpty()) && !User.isLoggedIn()) {
            usernameField.setError(resources.getString(R.string.error_logging_in));
            passwordField.setError(resources.getString(R.string.error_logging_in));
        }

        handler = new Handler();

        return root;
    }

    @Override
    public boolean onEditorAction(TextView textview, int id, KeyEvent event) {
        switch (id) {
            // IME_NULL covers the enter key and IME_ACTION_DONE the keyboard's done action. Only
            // the password field starts a login; other cases return false.
            case EditorInfo.IME_NULL:
            case EditorInfo.IME_ACTION_DONE:
                if (textview == passwordField) {
                    showProgress(true);
                    attemptLogin();
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the reset-button state across recreation, to be read back in onCreate.
        outState.putBoolean("did_show_reset_password", showResetPassword);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The button appears when it was shown before recreation or when configuration says it
        // should always show.
        if (showResetPassword || Application.getAppResources().getBoolean(R.bool.forgotten_password_always_show_button) == true) {
            showResetPasswordButton();
        }
    }
}
