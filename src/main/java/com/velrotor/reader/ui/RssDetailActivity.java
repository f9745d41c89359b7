/*
 * Shows RSS articles as full-screen pages in a pager, one RssDetailFragment per item, starting at
 * the item whose guid came in the intent. Opening and closing of each article is reported to
 * TrackingUtilities on page changes, screen off and on, and back presses. Text zoom is changed
 * from toolbar buttons, clamped, saved to preferences and applied to every registered WebView. The
 * window lets outside touches through and treats one as a back press.
 */
package com.velrotor.reader.ui;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.adapters.RssPagerAdapter;
import com.velrotor.reader.fragments.RssDetailFragment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.ActivityUtility;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.view.HackyViewPager;
import com.velrotor.reader.view.animation.DepthPageTransformer;
import com.velrotor.reader.view.animation.ZoomOutPageTransformer;

import java.util.ArrayList;

public class RssDetailActivity extends BaseActivity {

    /**
     * Log tag
     */
    private static final String TAG = RssDetailActivity.class.getSimpleName();
    private Bundle savedState;
    private ArrayList<FullRSS> rssList;
    private HackyViewPager pager;
    private RegisteringFragmentStatePagerAdapter pagerAdapter;
    /**
     * Pages register their WebViews here so that a zoom change reaches every live page, not only
     * the current one.
     */
    private ArrayList<WebView> webViews = new ArrayList<>();
    /**
     * -1 means no page is being tracked yet; onPageSelected only stops tracking for a non-negative
     * value.
     */
    private int currentPosition = -1;
    private BroadcastReceiver screenReceiver;

    private void startTracking(int position) {
        FullRSS rss = rssList.get(position);
        TrackingUtilities.getInstance().trackRssOpened(rss);
    }

    private void stopTracking(int position) {
        FullRSS rss = rssList.get(position);
        TrackingUtilities.getInstance().trackRssClosed(rss);
    }

    /**
     * True only when the theme resolves isFloatingWindow and its data is non-zero; a missing theme
     * or attribute counts as false.
     */
    private boolean isFloatingWindow() {
        Resources.Theme theme = getTheme();
        TypedValue value = new TypedValue();
        boolean result = true;
        if (theme == null || !theme.resolveAttribute(R.attr.isFloatingWindow, value, true)) {
            result = false;
        } else {
            if (value.data == 0) {
                result = false;
            }
        }
        return result;
    }

    @Override
    protected int getNavigationIconRes() {
        return isFloatingWindow() ? R.drawable.ic_close_white_24dp : R.drawable.ic_arrow_back;
    }

    public void registerWebView(WebView view) {
        if (!webViews.contains(view)) {
            webViews.add(view);
        }
    }

    public void unregisterWebView(WebView view) {
        if (webViews.contains(view)) {
            webViews.remove(view);
        }
    }

    /**
     * The zoom is read from the current page's WebView, changed by delta and clamped to 50..200.
     * For example, 195+10 gives 200 and 55-10 gives 50. With no registered fragment at the current
     * position, nothing changes.
     */
    public void adjustTextZoom(int delta) {
        int currentPosition = pager.getCurrentItem();
        RssDetailFragment fragment = (RssDetailFragment) pagerAdapter.getRegisteredFragment(currentPosition);
        if (fragment != null) {
            WebSettings settings = fragment.getWebView().getSettings();
            int value;
            if (settings.getTextZoom() + delta < 50) {
                value = 50;
            } else if (settings.getTextZoom() + delta < 200) {
                value = settings.getTextZoom() + delta;
            } else {
                value = 200;
            }
            settings.setTextZoom(value);
            ReaderPreferenceUtilities.putInt("com.velrotor.areader.web.view.text.zoom_value", value);
            // The new value is also applied to every registered WebView, so neighbouring pages
            // match the current one.
            for (WebView webView : webViews) {
                webView.getSettings().setTextZoom(value);
            }
        }
    }

    public BroadcastReceiver createScreenReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Closes the current article when the screen turns off and reopens it when the
                // screen turns on.
                if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    stopTracking(pager.getCurrentItem());
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    startTracking(pager.getCurrentItem());
                }
            }
        };
    }

    public void shareCurrentArticle() {
        RssDetailFragment fragment = (RssDetailFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
        if (fragment != null) {
            fragment.share();
        }
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the first chance to handle back. Only when it does not is tracking
        // stopped and the activity closed.
        RssDetailFragment fragment = (RssDetailFragment) pagerAdapter.getRegisteredFragment(pager.getCurrentItem());
        if (fragment == null || !fragment.handleBackPressed()) {
            stopTracking(pager.getCurrentItem());
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        savedState = savedInstanceState;
        L.debug(TAG, "RssDetailActivity onCreate started");
        setContentView(R.layout.activity_detail_rss);

        Toolbar toolbar = getActionBarToolbar();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            ImageView smallerTextView = (ImageView) toolbar.findViewById(R.id.rss_smaller_text);
            ImageView shareView = (ImageView) toolbar.findViewById(R.id.rss_share);
            ImageView biggerTextView = (ImageView) toolbar.findViewById(R.id.rss_bigger_text);
            if (smallerTextView != null) {
                smallerTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustTextZoom(-10);
                    }
                });
            }
            if (biggerTextView != null) {
                biggerTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adjustTextZoom(10);
                    }
                });
            }
            if (shareView != null) {
                shareView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCurrentArticle();
                    }
                });
                // The share button keeps its listener but is hidden when sharing is disabled in
                // resources.
                if (!resources.getBoolean(R.bool.enable_rss_sharing)) {
                    shareView.setVisibility(View.GONE);
                }
            }
        }

        screenReceiver = createScreenReceiver();


        rssList = (ArrayList<FullRSS>) ActivityUtility.getSerializable(getIntent(), savedInstanceState, "extra_rss_list");

        pager = (HackyViewPager) findViewById(R.id.rss_pager);
        // Floating windows and API 16 and lower get a plain white background instead of page effects
        if (isFloatingWindow() || Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            pager.setBackgroundColor(resources.getColor(R.color.white));
        } else {
            // If both animation flags are set, the depth transformer replaces the zoom-out one,
            // because setPageTransformer keeps only the last.
            if (resources.getBoolean(R.bool.rss_zoom_out_animation)) {
                pager.setPageTransformer(true, new ZoomOutPageTransformer());
            }
            if (resources.getBoolean(R.bool.rss_depth_animation)) {
                pager.setPageTransformer(true, new DepthPageTransformer());
            }
            // Page margin and side padding with clipToPadding off let neighbouring pages show at
            // the edges, on large layouts only.
            if (resources.getBoolean(R.bool.rss_display_page_gap) &&
                    resources.getBoolean(R.bool.large_layout)) {
                pager.setPageMargin((int) resources.getDimension(R.dimen.rss_horizontal_page_margin));
                pager.setClipToPadding(false);
                int horizontalPadding = (int) resources.getDimension(R.dimen.rss_horizontal_page_padding);
                pager.setPadding(horizontalPadding, 0, horizontalPadding, 0);
            }
        }

        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (currentPosition != position) {
                    if (currentPosition >= 0) {
                        stopTracking(currentPosition);
                    }
                    startTracking(position);
                    currentPosition = position;
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The window is made full screen and keeps the screen on while articles are read.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // NOT_TOUCH_MODAL together with WATCH_OUTSIDE_TOUCH delivers ACTION_OUTSIDE for taps
        // beyond the window, which onTouchEvent handles.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager
                .LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, WindowManager
                .LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);

        int position = 0;
        if (savedState == null) {
            // On a fresh start, the pager opens at the item whose guid was passed. If no guid
            // matches, position stays 0.
            String rssGuid = getIntent().getStringExtra("extra_rss_guid");
            for (int i = 0; i < rssList.size(); i++) {
                if (rssList.get(i).getGuid().equals(rssGuid)) {
                    position = i;
                    break;
                }
            }
            if (position >= 0) {
                pager.setCurrentItemWhenAdapterIsNull(position);
            }
        } else {
            position = savedState.getInt("extra_position", 0);
        }

        pagerAdapter = new RssPagerAdapter(getSupportFragmentManager(), rssList);
        pager.setAdapter(pagerAdapter);

        // Tracking starts here only on a fresh launch at position 0. currentPosition then records
        // the starting page, so the next page change closes it first.
        if (savedState == null && position == 0) {
            // Start tracking first
            startTracking(position);
        }
        currentPosition = position;

        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        // Registered here and unregistered in onDestroy, so it stays active for the whole life of
        // the activity.
        registerReceiver(screenReceiver, screenFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call at the end of onCreate.
        unregisterReceiver(screenReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackingUtilities.getInstance().trackScreen("RSS");

        // Only the framework action bar is hidden here; the support toolbar set up in onCreate is
        // left alone.
        ActionBar ab = getActionBar();
        if (ab != null) {
            pager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ab.hide();
        }
        L.debug(TAG, "onResume done");

    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate as the start position when the activity is recreated.
        outState.putInt("extra_position", pager.getCurrentItem());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch outside the window is treated as a back press, so the current page can still
        // consume it first.
        if (MotionEvent.ACTION_OUTSIDE == event.getAction()) {
            onBackPressed();
            return true;
        }

        return super.onTouchEvent(event);
    }
}
