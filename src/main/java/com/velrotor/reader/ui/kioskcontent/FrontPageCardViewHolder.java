/*
 * Caches the front page card's views. The headline, date, image and badge are searched inside the
 * card, while the articles button and the sections card and list are searched in the whole item.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

public class FrontPageCardViewHolder extends ViewHolder {

	public final CardView cardView;
    public final TextView headline;
    public final TextView date;
    public final AspectImageView frontPageImage;
    public final View newBadge;
    public final Button articlesButton;
    /**
     * Not final, unlike the other fields, so it can be replaced after construction.
     */
    public CardView sectionsOverviewCard;
    public final RecyclerView sectionsRecyclerView;

    public FrontPageCardViewHolder(View itemView) {
        super(itemView);

        cardView = (CardView) itemView.findViewById(R.id.front_page_card_view_placeholder);
        headline = (TextView) cardView.findViewById(R.id.kiosk_frontpage_text);
        date = (TextView) cardView.findViewById(R.id.kiosk_frontpage_date);
        frontPageImage = (AspectImageView) cardView.findViewById(R.id.front_page_image);
        newBadge = cardView.findViewById(R.id.new_badge);
        // Any of these can be null when the layout lacks the id; FrontPageCardHelper checks
        // headline, date, newBadge and articlesButton for null before use.
        articlesButton = (Button) itemView.findViewById(R.id.cover_card_quick_button_articles);

        sectionsOverviewCard = (CardView) itemView.findViewById(R.id.sections_overview_card);
        sectionsRecyclerView = (RecyclerView) itemView.findViewById(R.id.sections_recycler_view);
	}
}
