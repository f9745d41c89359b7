/*
 * Backs a vertical list of RSS cards that can collapse to its first item plus a toggle button. The
 * constructor decides once whether the button exists. The mutable expanded flag, flipped by the
 * button's click listener, changes getItemCount, and notifyDataSetChanged makes the RecyclerView
 * ask getItemViewType again and rebind. getItemViewType picks one of four layout codes, which
 * onCreateViewHolder maps to a layout and holder type. onBindViewHolder hands card holders to
 * RssCardHelper together with the whole list and the provisional.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.RssCardHelper;

import java.util.List;

/***
 *
 * Shows a list of RSS items.
 *  Will render one of the following:
 *
 *   - All items (if expanded or if there are at most two items in the list).
 *   - The first item and an expand button.
 */
public class RssListAdapter extends RecyclerView.Adapter<ViewHolder> {

  private final Activity activity;
  private final Provisional provisional;
  private final boolean showExpandButton;
  private final List<FullRSS> rssItems;
  private final RssCardHelper cardHelper;
  private boolean expanded;

  public RssListAdapter(BaseActivity activity, Provisional provisional, List<FullRSS> rssItems, boolean expanded) {
    this.activity = activity;
    this.provisional = provisional;
    this.rssItems = rssItems;

    // Lists of two or fewer items always start expanded: two items passed with expanded false
    // still give expanded true, no button, and a count of 2.
    this.expanded = rssItems.size() <= 2 || expanded;
    // Final, so a list of more than two items that starts collapsed keeps its button for the
    // adapter's lifetime, even after it is expanded.
    showExpandButton = rssItems.size() > 2 && !expanded;

    this.cardHelper = new RssCardHelper(activity);

  }

  protected int getCardLayout(FullRSS rss) {
    FullRSS.ImageSize imageSize = rss.getImageSize();
    // Chooses the left-image layout (code 2) when the image is not clearly wider than tall. For
    // 100x100, 100 < 110, so code 2. For 200x100, 200 < 110 is false, so code 1. A zero or
    // negative dimension also gives code 1.
    boolean horizontal = imageSize.width > 0 && imageSize.height > 0 && imageSize.width < imageSize.height * 1.1f;
    if (horizontal) {
      return 2;
    } else {
      return 1;
    }

  }

  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    if (holder instanceof RssCardViewHolder) {
      cardHelper.bind(rssItems.get(position), rssItems, provisional, (RssCardViewHolder) holder,false);
    }

    if (holder instanceof ExpandCollapseButtonViewHolder) {
      ((ExpandCollapseButtonViewHolder) holder).button.setText(expanded ? "Collapse" : "Show all news");
    }


  }

  @Override
  public int getItemViewType(int position) {
    int layout;
    // The button always takes the last position. With five items collapsed the count is 2, so
    // position 1 is the button and position 0 the first item.
    if (showExpandButton && position == getItemCount() -1) {
      layout = 4;
    } else {
      FullRSS feedItem = rssItems.get(position);
      // Items with a null or empty image URL use the text-only layout, code 3.
      if (feedItem.getImageUrl() != null && feedItem.getImageUrl().length() > 0) {
        layout = getCardLayout(feedItem);
      } else {
        layout = 3;
      }
    }
    return layout;
  }

  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    ViewHolder viewHolder = null;
    View view;
    switch (viewType) {
    case 1:
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item, parent, false);
      viewHolder = new RssCardViewHolder(view);
      break;
    case 2:
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_left_image, parent, false);
      viewHolder = new RssCardViewHolder(view);
      break;
    case 3:
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_item_text_only, parent, false);
      viewHolder = new RssCardViewHolder(view);
      break;
    case 4:
      view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_expand_collapse_button, parent, false);
      viewHolder = new ExpandCollapseButtonViewHolder(view);
      ((ExpandCollapseButtonViewHolder)viewHolder).button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Only expanded changes. showExpandButton stays true, so the button remains, and its
          // text switches on the rebind that notifyDataSetChanged triggers.
          expanded = !expanded;
          notifyDataSetChanged();
        }
      });
      break;
    }

    return viewHolder;

  }

  @Override
  public int getItemCount() {
    // Five items collapsed: 1 + 1 = 2. Expanded: 5 + 1 = 6. Two items: 2 + 0 = 2. An empty list
    // counts as expanded, so it gives 0.
    return (!expanded? 1 : rssItems.size()) + (!showExpandButton? 0 : 1);
  }

}
