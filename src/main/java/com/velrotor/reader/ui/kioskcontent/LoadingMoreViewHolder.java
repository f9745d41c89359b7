package com.velrotor.reader.ui.kioskcontent;

import android.view.View;

import com.velrotor.reader.R;

/**
 * The last row of the archive grid, showing a spinner while more issues load.
 */
public class LoadingMoreViewHolder extends ViewHolder {

    public final View loadingIndicator;

    public LoadingMoreViewHolder(View itemView) {
        super(itemView);
        loadingIndicator = itemView.findViewById(R.id.loading_more_indicator);
    }
}
