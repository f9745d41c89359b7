/*
 * Holds a video card's views. The card is found in the item view, and the thumbnail, title and
 * description inside the card, so they must be its descendants. YouTubeCardHelper binds this
 * holder and treats the description as optional by checking it for null.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

public class VideoCardViewHolder extends ViewHolder {

    public final CardView card;
    public final ImageView thumbnail;
    public final TextView title;
    public final TextView description;

    public VideoCardViewHolder(View view) {
        super(view);
        this.card = (CardView) itemView.findViewById(R.id.youtube_content_cardview);
        this.thumbnail = (ImageView) card.findViewById(R.id.youtube_content_thumbnail);
        this.title = (TextView) card.findViewById(R.id.youtube_content_title);
        this.description = (TextView) card.findViewById(R.id.video_description_text);
    }

}
