/*
 * The base drawer entry: a horizontal row inflated from a shared item layout, holding an icon and
 * a title, and configured from the item's layout attributes. A caller passes the current activity
 * to open. open stores the activity, then either launches at once or, when the item requires
 * validation, checks the network and starts an asynchronous user check. The check's callback goes
 * through handleValidation, which launches, asks the user to log in, or shows the server's
 * message. Subclasses override launch, and sometimes showLoginDialog, and rely on open having set
 * activity first.
 */
package com.velrotor.reader.layout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ValidateUser;
import com.velrotor.reader.activityhelper.ValidationResponse;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.User;

public class NavDrawerItemLayout extends LinearLayout {
    private static final String TAG = NavDrawerItemLayout.class.getSimpleName();
    /**
     * Passed to startActivityForResult; it is -1 when the layout gives none, and a negative code
     * asks Android for no result.
     */
    protected int requestCode = -1;
    protected String activityClass;
    protected String title;
    /**
     * Defaults to true. After a successful validation, a root item also finishes the current
     * activity.
     */
    protected boolean rootActivity;
    protected boolean validate;
    /**
     * Defaults to the opposite of validate, so an item that needs validation is unavailable
     * offline unless its layout says otherwise.
     */
    protected boolean availableOffline;
    /**
     * Set by open and read by launch, handleValidation and the dialogs; it stays null until open
     * runs.
     */
    protected Activity activity;

    public NavDrawerItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Attaching with true makes the inflated icon and title children of this view, which the
        // findViewById calls rely on.
        LayoutInflater.from(context).inflate(R.layout.navdrawer_item, this, true);

        TypedArray navdrawerItemArguments = context.obtainStyledAttributes(attrs,
                R.styleable.NavDrawerArguments, 0, 0);
        activityClass = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_class);
        rootActivity = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_root_activity, true);
        requestCode = navdrawerItemArguments.getInt(R.styleable.NavDrawerArguments_nav_drawer_item_request_code, -1);
        validate = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_validate, false);
        availableOffline = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_available_offline, !validate);

        int icon = navdrawerItemArguments.getResourceId(R.styleable.NavDrawerArguments_nav_drawer_item_icon, 0);
        // Null when the attribute is absent, in which case setTitle leaves the title text empty.
        title = (String)navdrawerItemArguments.getText(R.styleable.NavDrawerArguments_nav_drawer_item_title);

        final ImageView imageView = (ImageView) findViewById(R.id.icon);
        // A resource id of 0 means no icon attribute was given, and GONE removes the icon from the
        // row's layout.
        imageView.setVisibility(icon > 0 ? View.VISIBLE : View.GONE);

        if (icon > 0) {
            imageView.setImageResource(icon);
        }
        setTitle(title);

        navdrawerItemArguments.recycle();
    }

    protected void launch() {
        // Nothing starts when no class name is set or when ActivityUtility returns no intent.
        if (activityClass != null && activityClass.length() > 0) {
            Intent intent = ActivityUtility.createIntent(activityClass);

            if (intent != null) {
                intent.putExtra("extra_nav_drawer_item_id", getId());
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    /**
     * Runs from the validation callback. A valid response launches; a NONE status shows the login
     * dialog; any other failure shows the response's message in a long toast.
     */
    protected void handleValidation(ValidationResponse r) {
        if (r.isValid()) {
            launch();
            // As open() does for an item that needs no validation, a root item replaces the screen.
            if (rootActivity) {
                activity.finish();
            }
        }
        else if (r.getStatus() == ValidationResponse.ValidationStatus.NONE){
            showLoginDialog();
        }

        else {
            Toast.makeText(activity, r.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Returns false when validation is needed: the answer then launches (handleValidation), or
     * there is no network. Without validation it launches and returns true.
     */
    public boolean open(Activity activity) {
        boolean result = true;

        // Stored first, because launch and the validation callback both read it.
        this.activity = activity;

        if (validate) {
            if (NetworksUtility.isNetworkAvailable()) {
                // The base validateUser always returns false, so with validation on, open reports
                // false and the launch happens later.
                result = validateUser();
            } else {
                Toast.makeText(this.activity, R.string.no_network, Toast.LENGTH_LONG).show();
                result = false;
            }
        } else {
            launch();
        }
        return result;
    }


    protected void showLoginDialog() {
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.ic_error_24dp)
                .setTitle(R.string.login_message_title)
                .setMessage(R.string.you_are_not_logged_in)
                .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, LoginBuyActivity.class);
                        activity.startActivity(intent);
                    }
                })
                .setCancelable(false)
                .show();
    }

    public boolean isRootActivity() {
        return rootActivity;
    }

    public boolean isAvailableOffline() {
        return availableOffline;
    }

    /**
     * Starts validation on the thread pool and returns false at once, so the screen never waits
     * for the server. The callback calls handleValidation, which launches on success.
     */
    protected boolean validateUser() {
        // The anonymous callback keeps a reference to this view, so handleValidation later runs
        // with the activity that open stored.
        ValidateUser validateUser = new ValidateUser(User.getUsername(),
                User.getPassword(), User.getSubscriptionNumber(), User.getVoucher(), new ValidateUser.ValidateUserResponse() {
            @Override
            public void onValidationResponse(ValidationResponse response) {
                handleValidation(response);
            }
        });
        // The thread pool executor lets this check run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        validateUser.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return false;
    }

    public boolean isValidate() {
        return validate;
    }

    /**
     * The title view is looked up on each call and exists once the constructor's inflate has run.
     * Only the shown text changes; the title field does not.
     */
    public void setTitle(String title) {
        TextView titleView = (TextView) findViewById(R.id.title);
        titleView.setText(title);
    }
}
