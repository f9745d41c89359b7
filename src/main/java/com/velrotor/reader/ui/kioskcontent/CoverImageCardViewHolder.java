/*
 * Caches the views of a cover image card so binding code can reach them without repeated lookups.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

public class CoverImageCardViewHolder extends ViewHolder {

    public final ViewGroup cardView;
    public final TextView title;
    public final TextView date;
    public final ImageView image;
    public final TextView headline;
    public final AspectImageView frontPageImage;

    public CoverImageCardViewHolder(View itemView) {
        super(itemView);
        // Every other view is searched inside this card rather than the whole item, so the layout
        // must contain cover_image_card or the following lookups throw NullPointerException.
        cardView = (ViewGroup) itemView.findViewById(R.id.cover_image_card);
        title = (TextView) cardView.findViewById(R.id.title);
        date = (TextView) cardView.findViewById(R.id.date);
        image = (ImageView) cardView.findViewById(R.id.image);
        headline = (TextView) cardView.findViewById(R.id.headline);
        frontPageImage = (AspectImageView) cardView.findViewById(R.id.front_page_image);
    }
}
