/*
 * Caches the demo card's views: the clickable card itself, the tinted issue image, its text, the
 * download icon and label, and the close and open buttons that DemoCardHelper wires.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

public class DemoCardViewHolder extends ViewHolder {

    public final CardView demoCard;
    public final AspectImageView issueImage;
    public final TextView cardText;
    public final ImageView downloadImage;
    public final TextView downloadText;
    public final Button closeButton;
    public final Button openButton;

    public DemoCardViewHolder(View itemView) {
        super(itemView);
        demoCard = (CardView) itemView.findViewById(R.id.demo_issue_card_view);
        // Each child is looked up inside demoCard, so the item layout must contain
        // demo_issue_card_view for any of these lookups to succeed.
        issueImage = (AspectImageView) demoCard.findViewById(R.id.demo_issue_image_view);
        cardText = (TextView) demoCard.findViewById(R.id.demo_card_text);
        downloadImage = (ImageView) demoCard.findViewById(R.id.demo_card_free_download_imageview);
        downloadText = (TextView) demoCard.findViewById(R.id.demo_card_free_download_text);
        closeButton = (Button) demoCard.findViewById(R.id.demo_card_close_button);
        openButton = (Button) demoCard.findViewById(R.id.demo_card_open_button);
    }
}
