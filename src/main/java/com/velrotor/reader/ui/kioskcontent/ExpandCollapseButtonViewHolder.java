/*
 * Holds the button of the row that expands or collapses a card's list, looked up once by its id.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.Button;

import com.velrotor.reader.R;

/**
 * The expand/collapse row under a card's list.
 */
public class ExpandCollapseButtonViewHolder extends ViewHolder {

    public final Button button;

    public ExpandCollapseButtonViewHolder(View itemView) {
        super(itemView);
        button = (Button) itemView.findViewById(R.id.expand_collapse_button);
    }
}
