package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.KioskActivity;

import java.util.ArrayList;

/**
 * Item order: headerCount header items, the first provisional, the demo card if any, the remaining
 * provisionals, and one loading item last.
 */
public class KioskGridAdapter extends RecyclerView.Adapter implements DemoCardHelper.RemoveDemoCallback  {

    protected final Resources resources;
    protected final boolean showSections;
    /**
     * List of provisionals to show in the grid.
     */
    protected ArrayList<Provisional> provisionals = new ArrayList<>();
    protected  Provisional demoProvisional;
    /**
     * Number of items in front of the provisionals in the list.
     */
    protected int headerCount = 0;
    protected boolean loadingMore = false;
    protected Activity activity;

    public KioskGridAdapter(Activity activity, ArrayList<Provisional> provisionals, Provisional demoProvisional, boolean showSections) {
        this.activity = activity;
        resources = Application.getAppResources();
        this.provisionals = provisionals;
        this.demoProvisional = demoProvisional;
        this.showSections = showSections;
    }

    /**
     * Maps an adapter position to an index in the list of provisionals,
     * skipping the header items and the demo card.
     *
     * @param adapterPosition
     *            The current adapter position to map from
     * @return The corresponding provisional index from the provisionals list.
     */
    protected int toProvisionalIndex(int adapterPosition) {
        // Example with headerCount 1 and a demo card: position 1 is provisional 0, position 2 is
        // the demo card and position 3 is provisional 1. Header positions give negative indexes.
        if (demoProvisional != null) {
            if (adapterPosition > headerCount + 1) {
                // we are already showing the demo card.
                adapterPosition--;
            }
        }
        return adapterPosition - headerCount;
    }




    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return createGridViewHolder(viewGroup, viewType);
    }

    @Override
    public void onRemove() {
        notifyDataSetChanged();
        // Dropping demoProvisional removes the demo slot from getItemCount and from the index
        // mapping. KioskFragmentPagerAdapter reads the same preference and stops passing a demo
        // issue once it is set.
        demoProvisional = null;
        ReaderPreferenceUtilities.setBooleanPreference("has_demo_catalog_been_downloaded", true);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        bindGridViewHolder((ViewHolder) v, position);
    }

    public void bindGridViewHolder(ViewHolder v, int position) {
        int provisionalIndex = 0;

        // Each case casts the holder to the type createGridViewHolder made for that view type. Case 3
        // needs a KioskActivity, and cases 1 and 4 need a BaseActivity.
        switch (getItemViewType(position)) {
            case 1: // front page card
                provisionalIndex = toProvisionalIndex(position);
                Provisional p = provisionals.get(provisionalIndex);
                FrontPageCardHelper helper = new FrontPageCardHelper((BaseActivity) activity, p);
                helper.bind((FrontPageCardViewHolder) v, false);
                break;
            case 2: // loading more item
                LoadingMoreViewHolder loadingView = (LoadingMoreViewHolder) v;
                loadingView.loadingIndicator.setVisibility(loadingMore ? View.VISIBLE : View.GONE);
                break;
            case 3: // demo card
                DemoCardHelper demoHelper = new DemoCardHelper((KioskActivity) activity);
                demoHelper.bind((DemoCardViewHolder) v, this, demoProvisional);
                break;
            case 4: // front page card with sections
                provisionalIndex = toProvisionalIndex(position);
                Provisional provWithSections = provisionals.get(provisionalIndex);
                new FrontPageCardHelper((BaseActivity) activity, provWithSections).bind((FrontPageCardViewHolder) v, false);
                new SectionsCardHelper(activity, provWithSections).setUpFrontPage((FrontPageCardViewHolder) v);
                break;
        }
    }

    // The view type of the item at {@code position} for the purposes of view recycling.
    @Override
    public int getItemViewType(int position) {
        // Display demo card to the right of the first issue.
        if (demoProvisional != null && position == headerCount + 1) {
            return 3;
        }
        // Display loading spinner at the end of the list
        if (position >= getItemCount() - 1) {
            return 2;
        }
        //TODO we should avoid calculating the mapping in getItemViewType and then again in onBindView
        return getContentViewType(position);
    }


    public ViewHolder createGridViewHolder(ViewGroup parent, int viewType) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 2:
                view = inflater.inflate(R.layout.kiosk_loading_more_item, parent, false);
                return new LoadingMoreViewHolder(view);
            case 1:
                view  = inflater.inflate(R.layout.kiosk_frontpage_with_text_item_frontpage_only, parent, false);
                return new FrontPageCardViewHolder(view);
            case 3:
                view = inflater.inflate(R.layout.demo_issue_card, parent, false);
                return new DemoCardViewHolder(view);
            case 4:
                view  = inflater.inflate(R.layout.kiosk_frontpage_with_text_item_frontpage_and_sections, parent, false);
                return new FrontPageCardViewHolder(view);
        }
        // Unknown view types fall back to the loading layout.
        view = inflater.inflate(R.layout.kiosk_loading_more_item, parent, false);
        return new LoadingMoreViewHolder(view);
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
        // The loading item is always at the last position, getItemCount() - 1.
        notifyItemChanged(getItemCount() - 1);
    }

    @Override
    public int getItemCount() {
        // Example: four provisionals, no headers and a demo card give 6 items.
        int provisionalCount = provisionals.size();
        provisionalCount += 1;   // One extra for loading more
        provisionalCount += headerCount;
        if (demoProvisional != null) {
            provisionalCount++;
        }
        return provisionalCount;
    }

    protected int getContentViewType(int position) {
        if (showSections) {
            int provisionalIndex = toProvisionalIndex(position);
            Provisional p = provisionals.get(provisionalIndex);
            String[] sectionIds = p.getSectionIds();
            // getSectionIds must not return null. A single section still shows the plain front
            // page card.
            if (sectionIds.length > 1) {
                return 4;
            }
        }
        return 1;
    }




}
