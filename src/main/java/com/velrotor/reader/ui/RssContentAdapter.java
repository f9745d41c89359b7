/*
 * Shows a list of RSS items as cards, picking one of three layouts per item from its image shape
 * and URL. Filling the cards, read-state styling and click handling are all handed to one shared
 * RssCardHelper. Cards beyond the furthest position animated so far slide up as they are bound.
 * refreshReadItems re-binds items that are now read.
 */
package com.velrotor.reader.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.ui.kioskcontent.RssCardViewHolder;

import java.util.List;

public class RssContentAdapter extends RecyclerView.Adapter<RssCardViewHolder> {

    private static final String TAG = RssContentAdapter.class.getSimpleName();
    private final List<FullRSS> items;
    private LayoutInflater inflater;
    /**
     * Only positions above this value animate, and each animation raises it, so scrolling back
     * never replays one. Starting at 1 means positions 0 and 1 never animate. For example, binding
     * 5 animates and stores 5; binding 3 afterwards does not animate.
     */
    private int lastAnimatedPosition = 1;

    private final RssCardHelper cardHelper;

    public RssContentAdapter(BaseActivity activity, List<FullRSS> items) {
        this.inflater = activity.getLayoutInflater();
        this.cardHelper = new RssCardHelper(activity);
        this.items = items;
    }

    @Override
    public RssCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Notifies each item whose isRead() is true, which makes RecyclerView re-bind those positions.
     * Unread items are not notified.
     */
    void refreshReadItems() {
        int count = getItemCount();
        for (int i = 0; i < count; i++) {
            FullRSS rss = i < items.size() ?
                    items.get(i) : null;
            if (rss != null && rss.isRead()) {
                // The item is passed as the payload; with no payload-aware bind override here,
                // this leads to a full bindItem.
                notifyItemChanged(i, rss);
            }
        }
    }

    @Override
    public void onBindViewHolder(RssCardViewHolder holder, int position) {
        bindItem(holder, position);
    }

    public void bindItem(RssCardViewHolder holder, int position) {
        FullRSS rss;
        if (holder.card != null) {
            rss = position < items.size() ?
                    items.get(position) : null;
            cardHelper.bind(rss, items, null, holder, false);
        }
        // Positions at or below the stored maximum skip the animation, whatever holder is being
        // reused.
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(Application.getAppContext(), R.anim.up_from_bottom);
            holder.card.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    /**
     * The image size is checked before the URL. Width less than 1.1 times height gives type 2, the
     * left-image layout. For example, 100x100 gives type 2 because 100 < 110, while 120x100 does
     * not. Otherwise an image URL gives type 0 and no URL gives type 1.
     */
    @Override
    public int getItemViewType(int position) {
        FullRSS rss = items.get(position);
        FullRSS.ImageSize imageSize = rss.getImageSize();
        if (imageSize.width > 0 && imageSize.height > 0 && imageSize.width < imageSize.height * 1.1f) {
            // Close to square or portrait: use the image-on-left style
            return 2;
        } else if (rss.getImageUrl() != null && rss.getImageUrl().length() > 0) {
            return 0;
        } else {
            return 1;
        }
    }

    /**
     * Maps type 2 to the left-image layout and type 1 to the text-only layout. Every other type
     * gets the normal card layout.
     */
    public RssCardViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        RssCardViewHolder cardViewHolder;
        if (viewType == 2) {
            View v = inflater.inflate(R.layout.rss_card_normal_left_image, parent, false);
            cardViewHolder = new RssCardViewHolder(v);
        } else if (viewType == 1) {
            View v = inflater.inflate(R.layout.rss_card_text_only, parent, false);
            cardViewHolder = new RssCardViewHolder(v);
        } else {
            View v = inflater.inflate(R.layout.rss_card_normal, parent, false);
            cardViewHolder = new RssCardViewHolder(v);
        }
        return cardViewHolder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
