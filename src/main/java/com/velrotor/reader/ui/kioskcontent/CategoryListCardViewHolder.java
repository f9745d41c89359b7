/*
 * Holds the views of a category list card, found once when the holder is built: the card, its
 * header title and the nested list that CategoryListCardHelper fills.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;

public class CategoryListCardViewHolder extends ViewHolder {

    final CardView cardView;
    final TextView title;
    final RecyclerView recyclerView;

    public CategoryListCardViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.category_list_card);
        title = (TextView) itemView.findViewById(R.id.category);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.category_list_recycler_view);
    }
}
