/*
 * Shows the downloaded library as a grid of catalogs through a LibraryItemAdapter, with catalogs
 * and articles passed in by newInstance as fragment arguments and read back in onCreate.
 * onCreateView builds the grid and registers a local broadcast receiver. onActivityCreated then
 * builds the adapter, restoring selected positions that onSaveInstanceState stored. The receiver
 * turns each broadcast's customer and catalog into an item id and updates the matching visible
 * holder's progress and download controls. Selection and deletion calls go to the adapter, and the
 * options menu stays empty while the library is empty or being searched.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.ui.librarycontent.LibraryViewHolder;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class LibraryFragment extends Fragment {

    /**
     * Filled in onCreate from the arguments, then handed to the adapter in onActivityCreated.
     */
    private List<Catalog> catalogs;
    private HashMap<Long, Article> articles;
    private RecyclerView recyclerView;
    private LibraryItemAdapter adapter;
    private View emptyStateView;
    /**
     * Kept so a later onCreateView and onDestroy can unregister the same instance.
     */
    private BroadcastReceiver receiver;
    /**
     * Set by setupAdapter and read by onCreateOptionsMenu to decide whether menu items are shown.
     */
    private boolean empty = false;
    private static final String logTag = LibraryFragment.class.getSimpleName();

    public LibraryFragment() {

    }

    /**
     * The list is cast to ArrayList so it can be stored as Serializable, so callers must pass an
     * ArrayList or the cast throws. The keys must match the ones onCreate reads.
     */
    public static LibraryFragment newInstance(List<Catalog> catalogs, HashMap<Long, Article> articles) {
        LibraryFragment fragment = new LibraryFragment();
        Bundle args = new Bundle();
        args.putSerializable("extra_catalogs", (ArrayList<Catalog>) catalogs);
        args.putSerializable("extra_articles", articles);
        fragment.setArguments(args);
        return fragment;
    }

    protected BroadcastReceiver createDownloadReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String customer = intent.getStringExtra("customer");
                int catalog = intent.getIntExtra("catalog", -1);
                // Computed in int arithmetic, then widened to long; for example, catalog 2 with a
                // customer hash of 100 gives 2*31+100 = 162. findViewHolderForItemId matches
                // stable ids, so a holder is found only if the adapter reports this same value for
                // the item. A missing catalog extra counts as -1.
                long itemId = catalog * 31 + customer.hashCode();

                if (intent.getAction().equals("com.velrotor.reader.action.PAGE_DOWNLOADED")) {
                    int page = intent.getIntExtra("page", -1);
                    int pagesTotal = intent.getIntExtra("pages_total", 0);
                    long bytesDownloaded = intent.getLongExtra("bytes_downloaded", 0);
                    long bytesTotal = intent.getLongExtra("bytes_total", 0);

                    boolean success = intent.getBooleanExtra("success", false);
                    // Failed pages and broadcasts that arrive while no view exists are ignored.
                    if (success && recyclerView != null) {
                        LibraryViewHolder holder = (LibraryViewHolder) recyclerView.findViewHolderForItemId(itemId);
                        if (holder != null) {
                            // Byte counts are narrowed to int before they reach the holder.
                            holder.updateDownloadProgress((int) bytesDownloaded, (int) bytesTotal);
                            // Only page 1 rebinds the whole item; later pages change the progress
                            // display alone.
                            if (page == 1) {
                                recyclerView.getAdapter().notifyItemChanged(holder.getAdapterPosition());
                            }
                        }
                    }
                }
                if (intent.getAction().equals("com.velrotor.reader.action.DOWNLOAD_STATUS")) {
                    boolean downloadRunning = intent.getBooleanExtra("download_running", false);
                    boolean downloadComplete = intent.getBooleanExtra("download_complete", false);

                    if (recyclerView != null) {
                        LibraryViewHolder holder = (LibraryViewHolder) recyclerView.findViewHolderForItemId(itemId);
                        if (holder != null) {
                            L.debug(logTag, "Download is running=" + downloadRunning + " and complete=" + downloadComplete);
                            // The running flag is set before updateDownloadButton, so the button
                            // is redrawn from the new state; progress stays visible until the
                            // download completes.
                            holder.setDownloadRunning(downloadRunning);
                            holder.updateDownloadButton();
                            holder.setDownloadProgressVisible(!downloadComplete);
                        }
                    }

                }
            }
        };
    }

    /**
     * Needs recyclerView from onCreateView and an activity that is a LibraryActivity. The empty
     * flag is set before invalidateOptionsMenu, so the rebuilt menu sees the new value. Positions
     * come from the key that onSaveInstanceState writes; on first creation there is no bundle, so
     * selection starts empty.
     */
    public void setupAdapter(List<Catalog> catalogs, HashMap<Long, Article> articles, Bundle bundle) {
        empty = catalogs.size() == 0;
        ArrayList<Integer> positions;
        if (bundle != null) {
            positions = (ArrayList<Integer>) bundle.getSerializable("delete_positions");
        } else {
            positions = new ArrayList<>();
        }
        adapter = new LibraryItemAdapter(catalogs, articles, positions);
        adapter.setCallBack((LibraryActivity) getActivity());
        recyclerView.setAdapter(adapter);
        getActivity().invalidateOptionsMenu();

        String text = ResourcesUtilities.getString(R.string.no_library_items_downloaded);
        // The text view is looked up in the activity's layout, not in this fragment's view.
        TextView noArticleText = (TextView) getActivity().findViewById(R.id.no_library_items_download_text);
        noArticleText.setText(text);

        // Only turns the empty state on; nothing here hides it when catalogs exist.
        if (empty) {
            setEmptyStateVisible(true);
        }
    }

    /**
     * The list from the arguments; a recreated LibraryActivity keeps its catalogs in it.
     */
    public List<Catalog> getCatalogs() {
        return catalogs;
    }

    public void setEmptyStateVisible(boolean visible) {
        // Null until onCreateView has run, so earlier calls do nothing.
        if (emptyStateView != null) {
            emptyStateView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void refresh() {
        // Before setupAdapter has run this is a no-op.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void setSelectionMode(boolean selectionMode) {
        if (adapter != null) {
            adapter.setSelectionMode(selectionMode);
            // Leaving selection mode also drops every current selection.
            if (!selectionMode) {
                adapter.flushSelections();
            }
        }
    }

    /**
     * Unlike refresh, this has no null check, so setupAdapter must have run first.
     */
    public void selectAll() {
        adapter.selectAll();
    }

    public void deleteSelected() {
        adapter.deleteSelected();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so recyclerView is already set when setupAdapter uses it.
        setupAdapter(catalogs, articles, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on arguments set by newInstance under these same keys.
        catalogs = (List<Catalog>) getArguments().getSerializable("extra_catalogs");
        articles = (HashMap<Long, Article>) getArguments().getSerializable("extra_articles");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        LibraryActivity libraryActivity = (LibraryActivity) getActivity();
        // The activity is null once the fragment is detached, so no menu is built then.
        if (libraryActivity == null) {
            return;
        }
        if (empty || libraryActivity.getState() == LibraryActivity.StateOfLibrary.SEARCHING) {
            return;
        }

        // Called only because onCreateView turned on setHasOptionsMenu.
        inflater.inflate(R.menu.library_menu, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.library_fragment, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.library_recycler_view);
        // Tablets in landscape get 4 columns on large screens and 3 otherwise. Tablets in portrait
        // and all phones get 3 on large screens and 2 otherwise.
        int spanCount;
        if (Screen.isTablet()) {
            if (Screen.isLandscape()) {
                spanCount = Screen.isLargeScreen() ? 4 : 3;
            } else {
                spanCount = Screen.isLargeScreen() ? 3 : 2;
            }
        } else {
            spanCount = Screen.isLargeScreen() ? 3 : 2;
        }
        GridLayoutManager gridLayoutManager = new GridLayoutManager(Application.getAppContext(), spanCount);
        gridLayoutManager.requestLayout();
        recyclerView.setLayoutManager(gridLayoutManager);

        emptyStateView = view.findViewById(R.id.library_empty_state_layout);

        setHasOptionsMenu(true);

        // Receiver for page download and download status updates; the one registered for an
        // earlier view of this fragment goes first.
        if (receiver != null) {
            LocalBroadcastManager.getInstance(Application.getAppContext()).unregisterReceiver(receiver);
        }
        receiver = createDownloadReceiver();
        IntentFilter intentFilter = new IntentFilter("com.velrotor.reader.action.PAGE_DOWNLOADED");
        intentFilter.addAction("com.velrotor.reader.action.DOWNLOAD_STATUS");
        LocalBroadcastManager.getInstance(Application.getAppContext()).registerReceiver(receiver, intentFilter);

        return view;
    }

    @Override
    public void onDestroy() {
        // Detaching the adapter releases its holders before the receiver is unregistered.
        recyclerView.setAdapter(null);
        LocalBroadcastManager.getInstance(Application.getAppContext()).unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.library_selected_items:
                // Both items switch the adapter into delete state; select-all also marks every
                // item. The superclass result is returned either way.
                adapter.setDeleteState(true);
                break;
            case R.id.library_select_all:
                adapter.setDeleteState(true);
                selectAll();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that setupAdapter reads on recreation; the adapter must already
        // exist.
        outState.putSerializable("delete_positions", adapter.getSelectedPositions());
    }
}
