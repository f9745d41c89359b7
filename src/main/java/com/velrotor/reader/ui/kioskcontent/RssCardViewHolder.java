/*
 * Looks up an RSS card's views once, when the holder is created, so that binding code can set them
 * without further lookups.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * Holds the views of an RSS card. The image is null in the text-only layouts.
 */
public class RssCardViewHolder extends ViewHolder {

    public final View card;
    public final TextView title;
    public final TextView timestamp;
    public final ImageView kioskIcon;
    public final ImageView image;
    public final TextView bodyText;

    public RssCardViewHolder(View itemView) {
        super(itemView);
        card = itemView.findViewById(R.id.rss_card);
        title = (TextView) itemView.findViewById(R.id.rss_title);
        timestamp = (TextView) itemView.findViewById(R.id.rss_timestamp);
        kioskIcon = (ImageView) itemView.findViewById(R.id.rss_kiosk_icon);
        // findViewById returns null when the inflated layout has no view with this id, so code
        // that binds the image must check it first.
        image = (ImageView) itemView.findViewById(R.id.rss_image);
        bodyText = (TextView) itemView.findViewById(R.id.rss_body_text);
    }
}
