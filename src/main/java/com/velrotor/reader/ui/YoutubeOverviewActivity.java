/*
 * Shows the videos of a playlist in a grid: one column on a phone in portrait, and two on a tablet
 * or in landscape. onCreate sets up the list and header bar, reads an optional playlist id from
 * the intent, and then loads the items off the main thread with YoutubeContentLoader. The result
 * is handed back on the main thread, where a YoutubeContentAdapter and a span lookup are installed
 * and the progress bar is hidden. The top padding is computed on first creation and kept across
 * recreation through the saved state.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;

public class YoutubeOverviewActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private int topClearance;
    private GridLayoutManager layoutManager;
    private ProgressBar progressBar;
    private ArrayList<YoutubeContentItem> items = new ArrayList<>();
    private String playlistId;

    @Override
    protected int getNavigationDrawerItemId() {
        return R.id.nav_drawer_item_youtube;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_youtubeplayer);
        progressBar = (ProgressBar) findViewById(R.id.youtube_player_progressbar);
        recyclerView = (RecyclerView) findViewById(R.id.youtube_player_recycler_view);
        // Captured by the span lookup below, so it must stay effectively final.
        int defaultSpan = Screen.isTablet() || Screen.isLandscape() ? 2 : 1;
        layoutManager = new GridLayoutManager(getApplicationContext(), defaultSpan);
        recyclerView.setLayoutManager(layoutManager);

        getActionBarToolbar();
        getSupportActionBar().setTitle(R.string.webtv_title);
        restoreTopClearance(savedInstanceState);
        recyclerView.setHasFixedSize(true);
        this.headerBarShown = false;

        registerHeaderBar(findViewById(R.id.headerbar));
        enableAutoHide(recyclerView);
        setProgressVisible(true);

        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                // Without extras playlistId stays null, which the loader treats like an empty id
                // and replaces with the configured playlist.
                playlistId = intent.getExtras().getString("com.velrotor.areader.youtube.playlist.id", "");
            }
        }

        // Using the thread pool executor lets this load run alongside other AsyncTasks instead of
        // queueing behind them on the default serial executor.
        new AsyncTask<Void, Void, ArrayList<YoutubeContentItem>>() {
            @Override
            protected ArrayList<YoutubeContentItem> doInBackground(Void... params) {
                return new YoutubeContentLoader().loadItems(playlistId);
            }

            @Override
            protected void onPostExecute(ArrayList<YoutubeContentItem> list) {
                // onPostExecute runs on the main thread, so the adapter and layout manager can be
                // changed safely here.
                items = list;
                final YoutubeContentAdapter adapter = new YoutubeContentAdapter(YoutubeOverviewActivity.this, items);
                recyclerView.setAdapter(adapter);

                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        // View type 0 fills the whole row, view type 1 takes a single column
                        switch (adapter.getItemViewType(position)) {
                            case 0:
                                // With two columns a type-0 row spans both; with one column every
                                // row is a single column anyway.
                                return defaultSpan;

                            case 1:
                                return 1;

                            default:
                                return -1;
                        }
                    }
                });

                setProgressVisible(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void setProgressVisible(boolean show) {
        // INVISIBLE keeps the bar's layout space, so nothing shifts when it is hidden.
        progressBar.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Suppresses the exit animation, matching the one suppressed in onCreate.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports the screen on every resume, including returns from the video dialog.
        TrackingUtilities.getInstance().trackScreen("Videos");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that restoreTopClearance reads.
        outState.putInt("top_clearance", topClearance);
    }

    protected void restoreTopClearance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A saved value is reused rather than recomputed. If the key is absent, the padding is
            // 0.
            topClearance = savedInstanceState.getInt("top_clearance", 0);
        } else {
            topClearance = UIHelper.getTopClearance(this);
        }
        // Only the top padding changes; the other three sides keep their current values.
        recyclerView.setPadding(
                recyclerView.getPaddingLeft(),
                topClearance,
                recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom());
    }
}
