/*
 * Holds the views of one article teaser card, shared by the teaser_item and teaser_item_left_image
 * layouts that TeaserListAdapter inflates. All child views are looked up inside the article_teaser
 * container. The inflated layout must therefore contain that container, or the constructor throws
 * a NullPointerException. ArticleTeaserCardHelper receives this holder when a teaser is bound.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;

public class TeaserCardViewHolder extends ViewHolder {

  public ViewGroup container;
  public ImageView imageView;
  public LinearLayout textLayout;
  public TextView titleView;
  public TextView subtitle;
  public TextView bodyView;
  public TextView pageView;
  public TextView labelView;

  public TeaserCardViewHolder(View view) {
    super(view);
    this.container = (ViewGroup) view.findViewById(R.id.article_teaser);
    this.imageView = (ImageView) container.findViewById(R.id.article_image);
    this.textLayout = (LinearLayout) container.findViewById(R.id.article_card_text_layout);
    this.titleView = (TextView) container.findViewById(R.id.article_headline);
    this.subtitle = (TextView) container.findViewById(R.id.article_subtitle_text);
    this.bodyView = (TextView) container.findViewById(R.id.article_content_text);
    this.pageView = (TextView) container.findViewById(R.id.article_page_number);
    this.labelView = (TextView) container.findViewById(R.id.article_category);
  }

}
