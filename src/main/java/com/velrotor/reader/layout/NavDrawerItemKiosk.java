/*
 * A drawer entry that opens the kiosk screen with its configuration packed into intent extras. The
 * constructor reads the customer, titles, folder id and feature flags from the item's layout
 * attributes. Most flags fall back to app-wide boolean resources when the layout does not set
 * them. launch builds the intent through getKioskIntent and starts it with plain startActivity, so
 * the base request code is not used. Offline availability is always off for this item, whatever
 * the layout says.
 */
package com.velrotor.reader.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.KioskPhoneActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.ActivityUtility;

public class NavDrawerItemKiosk extends NavDrawerItemLayout {
    /**
     * The customer prefix. getKioskIntent stores it under the structure key when the region picker
     * is on, and under the customer key otherwise.
     */
    private final String customer;
    private final String toolbarTitle;
    private final String supplementCustomer;
    private final String supplementTabStripTitle;
    /**
     * Optional; it goes into the intent only when it is non-null and non-empty.
     */
    private final String folderId;
    private final boolean regionPicker;
    private final boolean useGridLayout;
    private final boolean sectionsUnderCoverCard;
    private final boolean supportsLogin;
    private final boolean supportsSubscriptionNumber;
    private final boolean supportsBuy;
    private final boolean supportsVoucher;

    public NavDrawerItemKiosk(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = Application.getAppResources();
        // This reads the same attribute set the base constructor already read, this time for the
        // kiosk-only keys, and it is recycled at the end.
        TypedArray navdrawerItemArguments = context.obtainStyledAttributes(attrs,
                R.styleable.NavDrawerArguments, 0, 0);

        customer = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_customer);
        toolbarTitle = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_toolbar_title);
        supplementCustomer = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_supplement_customer);
        supplementTabStripTitle = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_supplement_tab_strip_title);
        folderId = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_folder_id);
        // This is set after super has read the layout flag, so the kiosk is never reported as
        // available offline.
        availableOffline = false;
        regionPicker = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_region_picker, resources.getBoolean(R.bool.region_picker));
        // The grid flag has a fixed false default, while the other flags default to app-wide
        // resources that a layout can override per item.
        useGridLayout = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_use_grid_layout, false);
        sectionsUnderCoverCard = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_sections_under_cover_card, resources.getBoolean(R.bool.show_sections_under_cover_card));
        supportsLogin = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_login, resources.getBoolean(R.bool.loginbuy_show_login_tab));
        supportsSubscriptionNumber = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_subscription_number, resources.getBoolean(R.bool.loginbuy_show_subscription_tab));
        supportsBuy = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_buy, resources.getBoolean(R.bool.loginbuy_show_buy_tab));
        supportsVoucher = navdrawerItemArguments.getBoolean(R.styleable.NavDrawerArguments_nav_drawer_item_supports_voucher, resources.getBoolean(R.bool.loginbuy_show_voucher_tab));

        navdrawerItemArguments.recycle();
    }

    @Override
    public void launch() {
        Intent intent = getKioskIntent();
        // The activity stored by open is used here, so open must run before launch.
        activity.startActivity(intent);
    }

    @Override
    protected void showLoginDialog() {
        // Same dialog as the base class: OK is the only button, and tapping it opens
        // LoginBuyActivity; the dialog cannot be cancelled by back or outside touch.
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

    public Intent getKioskIntent() {
        Intent intent;
        // This writes over the field itself, so on phones later calls also see the phone
        // activity's class name.
        if (activityClass != null && activityClass.length() > 0) {
            if (Application.isPhone()) {
                // On phones, use the alternative 'phone' activity for Kiosk.
                activityClass = KioskPhoneActivity.class.getName();
            }
            intent = ActivityUtility.createIntent(activityClass);
        } else {
            // With no class set in the layout, the default intent from ActivityUtility is used.
            intent = ActivityUtility.createDefaultIntent();
        }

        if (regionPicker) {
            // Only one of the two prefix keys is set, chosen by the region picker flag, and the
            // flag itself is sent below under its own key.
            intent.putExtra("com.velrotor.areader.kiosk.ui.structure_prefix", customer);
        } else {
            intent.putExtra("com.velrotor.areader.kiosk.ui.customer_prefix", customer);
        }
        if (folderId != null && folderId.length() > 0) {
            intent.putExtra("com.velrotor.areader.kiosk.ui.folder_id", folderId);
        }
        // These extras are added even when they are null, unlike the folder id.
        intent.putExtra("com.velrotor.areader.kiosk.ui.supliment_customer_prefix", supplementCustomer);
        intent.putExtra("com.velrotor.areader.kiosk.ui.supliment_strip_title", supplementTabStripTitle);
        intent.putExtra("com.velrotor.areader.kiosk.ui.config_region_picker", regionPicker);
        intent.putExtra("com.velrotor.areader.kiosk.ui.config_use_grid_layout", useGridLayout);
        intent.putExtra("com.velrotor.areader.kiosk.ui.sections_under_cover_card", sectionsUnderCoverCard);
        intent.putExtra("com.velrotor.areader.kiosk.ui.toolbar_title", toolbarTitle);
        intent.putExtra("com.velrotor.areader.kiosk.supports_login", supportsLogin);
        intent.putExtra("com.velrotor.areader.kiosk.supports_subscription_number", supportsSubscriptionNumber);
        intent.putExtra("com.velrotor.areader.kiosk.supports_buy", supportsBuy);
        intent.putExtra("com.velrotor.areader.kiosk.supports_voucher", supportsVoucher);

        // Tags the intent with this view's id, the same way the base launch does.
        intent.putExtra("extra_nav_drawer_item_id", getId());
        return intent;
    }
}
