/*
 * The activity reads a Catalog from its launch intent and pages through it with a ViewPager whose
 * adapter makes one ImageView per page, loaded by Glide from the page file in Storage. The start
 * page and the label are set once the adapter exists. A local receiver, registered in onCreate and
 * removed in onDestroy, refreshes the pager when a page download arrives for this catalog. onPause
 * writes the reading state back to the database, and onNewIntent rebuilds the whole screen so that
 * onCreate runs again with the new extras.
 */
package com.velrotor.reader;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.utilities.storage.Storage;

/**
 * The pages of a downloaded issue ("com.velrotor.reader.catalog"), read from Storage and swiped
 * one by one. It opens at PAGE_TO_OPEN_ON_START (1 = the first page), else at the page last read.
 * The page shown and the version seen are kept on the catalog when the screen is left. Pages that
 * a running download brings are shown as they arrive.
 */
public class SpreadActivity extends AppCompatActivity {

    /**
     * The value is a 1-based page number; onCreate subtracts 1 to get the pager index.
     */
    public static final String PAGE_TO_OPEN_ON_START = "com.velrotor.reader.action.PAGE_TO_OPEN_ON_START";

    /**
     * Set in onCreate from the intent and read by the adapter, the receiver and onPause;
     * recreate() replaces it with the new intent's catalog.
     */
    private Catalog catalog;

    /**
     * Opens the downloaded issue at the page, with the search hits that led there.
     */
    public static void open(Activity activity, Catalog catalog, int page, SearchResultSet searchResultSet) {
        Intent intent = new Intent(activity, SpreadActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("com.velrotor.reader.catalog", catalog);
        intent.putExtra(PAGE_TO_OPEN_ON_START, page);
        intent.putExtra("com.velrotor.reader.search_result_set", searchResultSet);
        activity.startActivity(intent);
    }
    private ViewPager pager;
    private TextView pageView;
    private final BroadcastReceiver pageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a broadcast naming both this customer and this catalog id counts; downloads for
            // other issues are ignored.
            if (catalog.getCustomer().equals(intent.getStringExtra("customer")) && catalog.getCatalogId() == intent.getIntExtra("catalog", 0)) {
                // Because getItemPosition answers POSITION_NONE, this drops and rebuilds every
                // instantiated page, so Glide loads files that have arrived since.
                pager.getAdapter().notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_spread);
        catalog = (Catalog) getIntent().getSerializableExtra("com.velrotor.reader.catalog");
        setTitle(catalog.getTitle());
        pageView = (TextView) findViewById(R.id.spread_page_number);
        pager = (ViewPager) findViewById(R.id.spread_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // Pager positions run from 0 to the page count minus 1.
                return catalog.getPageCount();
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView image = new ImageView(SpreadActivity.this);
                container.addView(image);
                // Positions are 0-based and page numbers 1-based, so position 0 loads the file
                // name for page 1.
                Glide.with(SpreadActivity.this).load(Storage.getInstance().getFile(catalog.getPageFileName(position + 1))).into(image);
                return image;
            }

            @Override
            public int getItemPosition(Object object) {
                // Every page counts as changed, so each notifyDataSetChanged rebuilds every page.
                return POSITION_NONE;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // instantiateItem returns the ImageView itself, so the object to remove is the
                // view, and isViewFromObject can compare identity.
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPageNumber();
            }
        });
        int lastRead = catalog.getBookmark(Catalog.Bookmark.Page);
        // Examples: no extra and bookmark 7 opens index 6; no extra and bookmark 0 falls back to
        // page 1, index 0; extra 3 opens index 2. No scroll animation is shown.
        pager.setCurrentItem(getIntent().getIntExtra(PAGE_TO_OPEN_ON_START, lastRead > 0 ? lastRead : 1) - 1, false);
        // setCurrentItem reports no selection when the target is already the current item, as for
        // the first page, so the label is set directly here as well.
        showPageNumber();
        // Registering after the adapter is set means the receiver always finds pager.getAdapter()
        // set; onDestroy undoes this for the same instance.
        LocalBroadcastManager.getInstance(this).registerReceiver(pageReceiver, new IntentFilter(DownloadManager.ACTION_PAGE_DOWNLOADED));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pageReceiver);
        super.onDestroy();
    }

    /**
     * Callers bring an open reader to the front (FLAG_ACTIVITY_REORDER_TO_FRONT) with the issue
     * and page to show now.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The new intent must be stored before recreate(), because the rebuilt activity reads its
        // catalog and page from getIntent().
        setIntent(intent);
        // recreate() runs onPause, which saves the old catalog's bookmark, before onCreate loads
        // the new one.
        recreate();
    }

    private void showPageNumber() {
        // Shows the 1-based page and the total, e.g. index 4 of 20 pages gives 5 and 20 to the
        // format string.
        pageView.setText(getString(R.string.spread_page_number, pager.getCurrentItem() + 1, catalog.getPageCount()));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stored 1-based, the form onCreate expects when it reads the bookmark back.
        catalog.setBookmark(Catalog.Bookmark.Page, pager.getCurrentItem() + 1);
        catalog.setSeenVersion(catalog.getVersion());
        // The database write runs off the main thread; AsyncTask.execute uses the serial default
        // executor, so successive saves run in order.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().updateCatalog(catalog);
            }
        });
    }
}
