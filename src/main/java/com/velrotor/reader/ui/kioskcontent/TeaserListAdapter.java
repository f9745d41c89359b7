/*
 * Backs a vertical list of article teasers that can collapse to the first teaser plus a toggle
 * button. The constructor decides once whether the button exists, and the expanded flag flipped by
 * its click listener drives getItemCount. notifyDataSetChanged then re-queries view types and
 * rebinds. Teaser holders are filled by ArticleTeaserCardHelper, and button labels come from
 * string resources.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.ArticleTeaserCardHelper;

import java.util.List;

/***
 *
 * Shows a list of teaser items.
 *  Will render one of the following:
 *
 *   - All items (if expanded or if there are at most two items in the list).
 *   - The first item and an expand button.
 */
public class TeaserListAdapter extends RecyclerView.Adapter<ViewHolder> {

    private final List<Teaser> teasers;
    private final boolean showExpandButton;
    private final ArticleTeaserCardHelper cardHelper;
    private final Resources resources;
    private boolean expanded;

    public TeaserListAdapter(BaseActivity activity, Provisional provisional, List<Teaser> teasers, boolean expanded) {
        this.teasers = teasers;

        // Two or fewer teasers always start expanded with no button. Five teasers passed with
        // expanded false start collapsed with a button, giving a count of 2.
        this.expanded = teasers.size() <= 2 || expanded;
        showExpandButton = teasers.size() > 2 && !expanded;
        this.resources = Application.getAppResources();
        cardHelper = new ArticleTeaserCardHelper(activity, provisional);
  }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (holder instanceof TeaserCardViewHolder) {
            cardHelper.bind(teasers.get(position), (TeaserCardViewHolder) holder);
        }
        // The expand label is formatted with the total teaser count, for example 7 for seven
        // teasers, regardless of how many are shown.
        if (holder instanceof ExpandCollapseButtonViewHolder) {
            ((ExpandCollapseButtonViewHolder) holder).button.setText(expanded ? resources.getString(R.string.collapse) : resources.getString(R.string.showAllArticles, teasers.size()));
        }
    }

    @Override
    public int getItemViewType(int position) {
        int layout;
        // The button always takes the last position, after whatever teasers are currently counted.
        if (showExpandButton && position == getItemCount() - 1) {
            layout = 3;
        } else {
            Teaser teaser = teasers.get(position);
            // Code 1 (teaser_item) when an image or a thumbnail is present, otherwise code 2
            // (teaser_item_left_image).
            layout = teaser.getImage() != null || teaser.getThumbnail() != null
                    ? 1 : 2;
        }
        return layout;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder viewHolder = null;
        View view;
        switch (viewType) {
            case 1:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.teaser_item, parent, false);
                viewHolder = new TeaserCardViewHolder(view);
                break;
            case 2:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.teaser_item_left_image, parent, false);
                viewHolder = new TeaserCardViewHolder(view);
                break;
            case 3:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_list_expand_collapse_button, parent, false);
                viewHolder = new ExpandCollapseButtonViewHolder(view);
                ((ExpandCollapseButtonViewHolder) viewHolder).button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only expanded flips. The button stays and is relabelled on the rebind.
                        expanded = !expanded;
                        notifyDataSetChanged();
                    }
                });
                break;
            default:
                viewHolder = new TeaserCardViewHolder(null);
                break;
        }

        return viewHolder;

    }

    @Override
    public int getItemCount() {
        // Five teasers give 2 collapsed and 6 expanded. Two teasers give 2 with no button. None
        // give 0.
        return (!expanded ? 1 : teasers.size()) + (!showExpandButton ? 0 : 1);
    }
}
