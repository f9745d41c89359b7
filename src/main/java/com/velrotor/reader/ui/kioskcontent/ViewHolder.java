package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The base of the card view holders.
 */
public class ViewHolder extends RecyclerView.ViewHolder {

    public ViewHolder(View itemView) {
        super(itemView);
    }
}
