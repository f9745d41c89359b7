/*
 * Shows one list of RSS items as a staggered grid of cards. newInstance stores a copy of the list
 * in the arguments, onCreate reads it back, and onCreateView builds the grid, adds top padding and
 * attaches a RssContentAdapter. When any activity started from here returns a result,
 * refreshAdapter re-binds the items that are now read.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.List;

public class RssContentFragment extends Fragment {

    private static final String TAG = RssContentFragment.class.getSimpleName();
    private List<FullRSS> items;
    private RecyclerView recyclerView;
    private int topClearance;

    public static RssContentFragment newInstance(List<FullRSS> items) {
        RssContentFragment fragment = new RssContentFragment();
        Bundle arguments = new Bundle();
        // Copied into an ArrayList so the stored value is Serializable whatever List type the
        // caller passed.
        arguments.putSerializable("extra_rss_items", new ArrayList<>(items));
        fragment.setArguments(arguments);
        return fragment;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_rss_content, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.rss_content_recycler_view);
        // The column count comes from resources, so it can differ by screen configuration.
        int columns = Application.getAppContext().getResources().getInteger(R.integer.rss_content_span_count);
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(columns,
                StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The host must be an RssActivity or this cast throws. With no activity attached, null is
        // returned and the inflated layout is discarded.
        RssActivity activity = (RssActivity) getActivity();
        if (activity == null) {
            return null;
        }
        // Must run after recyclerView is assigned, because it pads that view.
        applyTopClearance(savedInstanceState);
        recyclerView.setAdapter(new RssContentAdapter(activity, items));
        activity.enableAutoHideForCurrentPage();
        return v;
    }

    /**
     * Does nothing until onCreateView has set the RecyclerView and an adapter is attached.
     */
    public void refreshAdapter() {
        if (recyclerView != null) {
            RssContentAdapter adapter = (RssContentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.refreshReadItems();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Refreshes after every result, whatever the request or result code.
        refreshAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        items = (List<FullRSS>) getArguments().getSerializable("extra_rss_items");
    }

    /**
     * After recreation, the saved clearance is reused instead of being measured again. On first
     * creation, it is the status bar height plus the tab strip height, with the strip counted only
     * if it exists and is visible.
     */
    public void applyTopClearance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            topClearance = savedInstanceState.getInt("top_clearance", 0);
        } else {
            int statusBarHeight = ResourcesUtilities.getStatusBarHeight();
            View tabStrip = getActivity().findViewById(R.id.sliding_tabs);
            int tabStripHeight = 0;
            if (tabStrip != null && tabStrip.getVisibility() == View.VISIBLE) {
                tabStripHeight = Application.getAppResources().getDimensionPixelSize(R.dimen.tab_strip_height);
            }
            // For example, a 24px status bar and a visible 48px tab strip give 72.
            topClearance = statusBarHeight + tabStripHeight;
        }
        // The clearance is added to the existing top padding, not set in its place.
        recyclerView.setPadding(recyclerView.getPaddingLeft(),
                recyclerView.getPaddingTop() + topClearance,
                recyclerView.getPaddingRight(),
                recyclerView.getPaddingBottom());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by applyTopClearance when the fragment is recreated.
        outState.putInt("top_clearance", topClearance);
    }
}
