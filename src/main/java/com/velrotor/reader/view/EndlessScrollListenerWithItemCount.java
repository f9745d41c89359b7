package com.velrotor.reader.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velrotor.reader.utilities.Screen;

/**
 * {@link RecyclerView.OnScrollListener} for a list whose full size is known: it asks for more
 * items when the end comes near, until the list holds the total item count.
 */
public abstract class EndlessScrollListenerWithItemCount extends RecyclerView.OnScrollListener {
    private final LinearLayoutManager layoutManager;
    /** Number of items from the end at which loading starts; 4 on large screens. */
    private final int visibleThreshold;
    private int totalItemCount;
    /** The item count when more were last asked for, so one page is asked for only once. */
    private int requestedAtCount = -1;
    private boolean allItemsLoaded;

    public EndlessScrollListenerWithItemCount(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        visibleThreshold = Screen.isLargeScreen() ? 4 : 2;
    }

    /**
     * Sets the size of a new list, which starts loading afresh.
     */
    public void setTotalItemCount(int totalItemCount) {
        this.totalItemCount = totalItemCount;
        requestedAtCount = -1;
        allItemsLoaded = false;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        int itemCount = layoutManager.getItemCount();
        if (itemCount >= totalItemCount) {
            if (!allItemsLoaded) {
                allItemsLoaded = true;
                onAllItemsLoaded();
            }
        } else if (itemCount != requestedAtCount && layoutManager.findLastVisibleItemPosition() + visibleThreshold >= itemCount - 1) {
            requestedAtCount = itemCount;
            onLoadMore();
        }
    }

    /**
     * Loads the next items; the list's item count is their offset.
     */
    public abstract void onLoadMore();

    /**
     * The list holds every item.
     */
    public abstract void onAllItemsLoaded();
}
