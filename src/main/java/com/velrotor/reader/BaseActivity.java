package com.velrotor.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.velrotor.reader.layout.NavDrawerItemLayout;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.NetworksUtility;
import com.velrotor.reader.utilities.User;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's screens: the toolbar as action bar, the navigation drawer (layout/activity_base,
 * one NavDrawerItem* view per entry), progress, the user's state, network-state changes, the
 * Credentials API client and opening an issue (openCatalog, downloadCatalog). Screens with a drawer entry return its id from
 * getNavigationDrawerItemId(); the others get a back icon instead of the drawer.
 */
public abstract class BaseActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private static final String TAG = BaseActivity.class.getSimpleName();
    protected Resources resources;
    protected GoogleApiClient googleApiClient;
    /** The drawer item that opened this screen (extra_nav_drawer_item_id), else its own. */
    protected int navDrawerItemId;
    protected boolean navDrawerEnabled;
    protected boolean headerBarShown = true;
    /** True until the enter animation ends; the header bar ignores scrolling meanwhile. */
    protected boolean inTransition;
    protected boolean supportsLogin;
    protected boolean supportsSubscriptionNumber;
    protected boolean supportsBuy;
    protected boolean supportsVoucher;
    private final List<View> headerBarViews = new ArrayList<View>();
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private Toolbar actionBarToolbar;
    private boolean networkAvailable;
    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkNetworkState();
        }
    };

    /**
     * The drawer item of this screen; View.NO_ID for screens that are no drawer entry.
     */
    protected int getNavigationDrawerItemId() {
        return View.NO_ID;
    }

    /**
     * The toolbar's navigation icon on screens without the drawer.
     */
    protected int getNavigationIconRes() {
        return R.drawable.ic_arrow_back;
    }

    public int getSelectedNavDrawerItem() {
        return navDrawerItemId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screens bring their own toolbar (R.id.toolbar_actionbar) as action bar.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        resources = getResources();
        navDrawerItemId = getIntent().getIntExtra("extra_nav_drawer_item_id", getNavigationDrawerItemId());
        navDrawerEnabled = navDrawerItemId != View.NO_ID;
        inTransition = true;
        networkAvailable = NetworksUtility.isNetworkAvailable();
        googleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.CREDENTIALS_API)
                .build();
    }

    /**
     * Puts the layout into the drawer's content frame.
     */
    @Override
    public void setContentView(int layoutResID) {
        drawerLayout = (DrawerLayout) getLayoutInflater().inflate(R.layout.activity_base, null);
        getLayoutInflater().inflate(layoutResID, (ViewGroup) drawerLayout.findViewById(R.id.content_frame), true);
        super.setContentView(drawerLayout);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupNavDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        checkNetworkState();
        // A login or sign-out on another screen changes who the drawer shows.
        if (navDrawerEnabled) {
            updateUserState();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(networkReceiver);
    }

    @Override
    public void onEnterAnimationComplete() {
        super.onEnterAnimationComplete();
        inTransition = false;
    }

    /**
     * Without the drawer (navDrawerEnabled false, or no drawer entry) the drawer stays locked and
     * the toolbar shows getNavigationIconRes(); otherwise the toggle opens it and each item opens
     * through openNavDrawerItem.
     */
    private void setupNavDrawer() {
        Toolbar toolbar = getActionBarToolbar();
        if (!navDrawerEnabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (toolbar != null) {
                toolbar.setNavigationIcon(getNavigationIconRes());
            }
            return;
        }
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navdrawer_open, R.string.navdrawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        ViewGroup list = (ViewGroup) findViewById(R.id.navdrawer_items_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof NavDrawerItemLayout) {
                final NavDrawerItemLayout item = (NavDrawerItemLayout) list.getChildAt(i);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openNavDrawerItem(item);
                    }
                });
            }
        }
        updateUserState();
    }

    /**
     * The current screen's item only closes the drawer. Offline, items that are not available
     * offline are refused; a root item that opened replaces this screen.
     */
    protected void openNavDrawerItem(NavDrawerItemLayout item) {
        drawerLayout.closeDrawer(GravityCompat.START);
        if (item.getId() == navDrawerItemId) {
            return;
        }
        if (!NetworksUtility.isNetworkAvailable() && !item.isAvailableOffline()) {
            Toast.makeText(this, R.string.no_network, Toast.LENGTH_LONG).show();
        } else if (item.open(this) && item.isRootActivity()) {
            finish();
        }
    }

    private void checkNetworkState() {
        boolean available = NetworksUtility.isNetworkAvailable();
        if (available != networkAvailable) {
            networkAvailable = available;
            onNetworkStateChanged(available);
        }
    }

    /**
     * Called when the network comes or goes while the screen is shown.
     */
    protected void onNetworkStateChanged(boolean networkAvailable) {
    }

    /**
     * Shows who is logged in at the top of the drawer.
     */
    public void updateUserState() {
        TextView userView = (TextView) findViewById(R.id.navdrawer_user);
        userView.setText(User.isLoggedIn() ? User.getUsername() : resources.getString(R.string.not_logged_in));
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public void showDrawerIndicator() {
        drawerToggle.setDrawerIndicatorEnabled(true);
    }

    public void hideDrawerIndicator() {
        drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * The screen's toolbar (R.id.toolbar_actionbar), made the action bar on first use; null when
     * the layout has none.
     */
    public Toolbar getActionBarToolbar() {
        if (actionBarToolbar == null) {
            actionBarToolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (actionBarToolbar != null) {
                setSupportActionBar(actionBarToolbar);
            }
        }
        return actionBarToolbar;
    }

    /**
     * Shows or hides the screen's progress indicator.
     */
    public void setProgressVisible(boolean visible) {
        findViewById(R.id.base_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showError(int messageRes) {
        Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
    }

    /**
     * Turns the kiosk's tab pager to the tab (vlinternal://...?gototab=N in web cards).
     */
    public void selectTab(int tab) {
        ((ViewPager) findViewById(R.id.kiosk_view_pager)).setCurrentItem(tab);
    }

    /**
     * Opens the issue at the article (articleRef; "" for the first) or else at the page (0 for the
     * page last read): at once when it is on the device, otherwise through downloadCatalog.
     */
    public void openCatalog(final Provisional provisional, final String articleRef, final boolean reorderArticleToFront, final int pageNumber) {
        setProgressVisible(true);
        new AsyncTask<Void, Void, Catalog>() {
            @Override
            protected Catalog doInBackground(Void... params) {
                return DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalogId());
            }

            @Override
            protected void onPostExecute(Catalog catalog) {
                if (catalog != null && catalog.isDownloaded()) {
                    showCatalog(catalog, provisional, articleRef, reorderArticleToFront, pageNumber);
                } else {
                    downloadCatalog(provisional, articleRef, reorderArticleToFront, pageNumber);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks access to the issue with the stored login, starts its download and opens it as
     * openCatalog does; an issue already on the device opens as it is. Refused, the login screen
     * opens for result 9001 with the issue, article and page, which come back with the result.
     */
    public void downloadCatalog(final Provisional provisional, final String articleRef, final boolean reorderArticleToFront, final int pageNumber) {
        setProgressVisible(true);
        new AsyncTask<Void, Void, AuthenticateResponse>() {
            private Catalog catalog;

            @Override
            protected AuthenticateResponse doInBackground(Void... params) {
                Catalog stored = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalogId());
                if (stored != null && stored.isDownloaded()) {
                    catalog = stored;
                    return null;
                }
                try {
                    AuthenticateResponse response = Authenticate.authenticate(provisional);
                    if (response.getError() == null && new DownloadManager().startDownload(provisional, response, false, true)) {
                        catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalogId());
                    }
                    return response;
                } catch (IOException e) {
                    L.error(TAG, e.getMessage(), e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(AuthenticateResponse response) {
                setProgressVisible(false);
                if (catalog != null) {
                    showCatalog(catalog, provisional, articleRef, reorderArticleToFront, pageNumber);
                } else if (response != null && response.getError() != null) {
                    Intent intent = new Intent(BaseActivity.this, LoginBuyActivity.class);
                    intent.putExtra("catalog_id_key", provisional);
                    intent.putExtra("refid", articleRef);
                    intent.putExtra(SpreadActivity.PAGE_TO_OPEN_ON_START, pageNumber);
                    intent.putExtra("extra_reorder_article_to_front", reorderArticleToFront);
                    intent.putExtra("com.velrotor.areader.kiosk.supports_login", supportsLogin);
                    intent.putExtra("com.velrotor.areader.kiosk.supports_subscription_number", supportsSubscriptionNumber);
                    intent.putExtra("com.velrotor.areader.kiosk.supports_buy", supportsBuy);
                    intent.putExtra("com.velrotor.areader.kiosk.supports_voucher", supportsVoucher);
                    startActivityForResult(intent, 9001);
                } else {
                    showError(R.string.network_error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showCatalog(Catalog catalog, Provisional provisional, String articleRef, boolean reorderArticleToFront, int pageNumber) {
        setProgressVisible(false);
        Intent intent;
        if (articleRef != null) {
            intent = new Intent(this, DynamicArticleActivity.class);
            intent.putExtra("extra_customer", catalog.getCustomer());
            intent.putExtra("extra_catalog_id", catalog.getCatalogId());
            intent.putExtra("extra_type", 1);
            intent.putExtra("extra_article_ref", articleRef);
            intent.putExtra("extra_reorder_article_to_front", reorderArticleToFront);
            startActivityForResult(intent, 1002);
        } else {
            catalog.setProvisional(provisional);
            intent = new Intent(this, SpreadActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("com.velrotor.reader.catalog", catalog);
            intent.putExtra("com.velrotor.reader.provisional", provisional);
            if (pageNumber > 0) {
                intent.putExtra(SpreadActivity.PAGE_TO_OPEN_ON_START, pageNumber);
            }
            startActivityForResult(intent, 1003);
        }
    }

    /**
     * A view that slides out of sight with the toolbar (showToolbar).
     */
    protected void registerHeaderBar(View view) {
        headerBarViews.add(view);
    }

    /**
     * Moves the header bar views to the state in headerBarShown.
     */
    protected void refreshHeaderBar() {
        for (View view : headerBarViews) {
            view.animate()
                    .translationY(headerBarShown ? 0 : -view.getBottom())
                    .setDuration(250)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    protected void showToolbar(boolean show) {
        if (show != headerBarShown) {
            headerBarShown = show;
            refreshHeaderBar();
        }
    }

    /**
     * Scrolling the list down hides the header bar, scrolling up or reaching the top shows it. The
     * list's single scroll listener is taken for this.
     */
    protected void enableAutoHide(RecyclerView recyclerView) {
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                if (!inTransition && dy != 0) {
                    showToolbar(dy < 0 || !view.canScrollVertically(-1));
                }
            }
        });
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        L.debug(TAG, "Google API client connected");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        L.debug(TAG, "Google API client suspended: " + cause);
    }

    /**
     * Without Google Play services the client fails to connect and the app goes on without the
     * saved passwords.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        L.warning(TAG, "Google API client connection failed: " + result);
    }
}
