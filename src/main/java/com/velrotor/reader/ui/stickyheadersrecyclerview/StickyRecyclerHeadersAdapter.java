package com.velrotor.reader.ui.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * An adapter whose items come in groups, each under a header (see StickyRecyclerHeadersDecoration).
 * Items of one group lie next to each other and share a header id.
 */
public interface StickyRecyclerHeadersAdapter {

    long getHeaderId(int position);

    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    /**
     * Shows the header of the item at the position.
     */
    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    int getItemCount();
}
