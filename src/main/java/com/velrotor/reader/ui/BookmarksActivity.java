/*
 * Shows the bookmark list in a RecyclerView fed by BookmarksContentAdapter, reloading it on each
 * resume while a progress bar is shown. Removals stay pending: the footer shows their count with
 * an undo button that restores one and scrolls to it. Any scroll start or a pause commits pending
 * removals and hides the footer. The list's top padding is raised by a clearance saved across
 * recreation.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;

/**
 * Shows the user's bookmarks and lets deletions be undone.
 */
public class BookmarksActivity extends BaseActivity {


    private static final String TAG = BookmarksActivity.class.getSimpleName();

    private BookmarksContentAdapter adapter;

    private RecyclerView recyclerView;

    private LinearLayoutManager layoutManager;

    private int topClearance;

    private LinearLayout footerBar;

    private TextView deletedText;

    /**
     * Last requested footer state, so animateFooter runs only on a change.
     */
    private boolean footerVisible;

    private Handler handler = new Handler();

    private ProgressBar progressBar;

    @Override
    protected int getNavigationDrawerItemId() {
        return R.id.nav_drawer_item_bookmarks;
    }

    /**
     * Repeated requests for the same state are ignored, so a running animation is not restarted.
     */
    protected void setFooterVisible(final boolean state) {
        if (state != footerVisible) {
            footerVisible = state;
            animateFooter(footerVisible);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Zero animation resources turn off the transition on leaving.
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        getActionBarToolbar();

        getSupportActionBar().setTitle(R.string.bookmark);

        recyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.bookmarks_progress_bar);
        footerBar = (LinearLayout) findViewById(R.id.footerbar);
        deletedText = (TextView) findViewById(R.id.bookmark_footer_deleted_text);
        Button undoButton = (Button)findViewById(R.id.undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                scrollToDeletedItem();
            }
        });

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        overridePendingTransition(0, 0);

        inTransition = false;

        registerHeaderBar(findViewById(R.id.headerbar));
        enableAutoHide(recyclerView);

        // Needs recyclerView, so it must follow the findViewById call above.
        applyTopClearance(savedInstanceState);

        adapter = new BookmarksContentAdapter(BookmarksActivity.this);
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                super.onScrollStateChanged(recyclerView, scrollState);
                // Dragging or settling commits pending removals, so undo works only until the list
                // moves.
                if (!(scrollState == RecyclerView.SCROLL_STATE_IDLE)) {
                    adapter.commitPendingRemovals();
                    showDeletedCount(0);
                }
            }
        });

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending removals are committed before the activity leaves the foreground, and the footer
        // is hidden.
        adapter.commitPendingRemovals();
        showDeletedCount(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TrackingUtilities.getInstance().trackScreen("BookmarkList");

        // Progress stays shown until something calls setProgressVisible(false).
        setProgressVisible(true);
        adapter.loadBookmarks();
    }

    protected void applyTopClearance(Bundle savedInstanceState) {
        // A restored state reuses the saved clearance; a fresh start asks UIHelper.
        if (savedInstanceState != null) {
            topClearance = savedInstanceState.getInt("top_clearance", 0);
        } else {
            topClearance = UIHelper.getTopClearance(this);
        }
        // Adds to the existing top padding, e.g. 8 px plus a 56 px clearance gives 64 px.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop() + topClearance, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("top_clearance", topClearance);
    }

    @Override
    public void setProgressVisible(boolean state) {
        progressBar.setVisibility((state) ? (View.VISIBLE) : (View.GONE));
    }

    /**
     * A count of 0 hides the footer and keeps the old text; e.g. 3 sets the plural text for three
     * deleted bookmarks.
     */
    public void showDeletedCount(int count) {
        setFooterVisible(count > 0);
        if (count > 0) {
            String text = Application.getAppResources().getQuantityString(R.plurals.count_bookmarks_deleted, count, count);
            deletedText.setText(text);
        }
    }

    protected void animateFooter(boolean visible) {
        if (visible) {
            // Starts one footer height below and slides up to 0 while fading in over 300 ms;
            // before layout the height is 0, so only the fade shows.
            footerBar.setTranslationY(footerBar.getHeight());
            footerBar.animate()
                    .translationY(0)
                    .alpha(1)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        } else {
            footerBar.animate()
                    .translationY(footerBar.getHeight())
                    .alpha(0)
                    .setDuration(300)
                    .setInterpolator(new DecelerateInterpolator());
        }
    }

    public void scrollToDeletedItem() {
        // A negative position means nothing was restored, and no scroll happens; the footer is not
        // changed here.
        final int position = adapter.undoRemove();
        if (position > -1) {
            recyclerView.scrollToPosition(position);
        }
    }
}
