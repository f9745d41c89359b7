/*
 * Builds and binds the card list for one kiosk tab in a RecyclerView. The constructor stores the
 * teasers, RSS items, YouTube items and web view URLs, and then buildItems interleaves them into a
 * list of KioskItem entries. Each entry holds a view type number, an index into its source list
 * and a full-span flag, and that list alone drives getItemCount, getItemViewType and binding.
 * createCardViewHolder inflates a layout for each type and bindCard fills it through the content
 * factory or a card helper, while the refresh methods post the item itself as a payload so
 * bindCardPayload only reapplies read state. Removing the demo card edits the list in place and
 * records a preference so later builds leave it out.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.device.yearclass.YearClass;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.RssCardHelper;
import com.velrotor.reader.ui.YoutubeContentItem;

import java.util.ArrayList;
import java.util.List;

/**
 * View type numbers used throughout are: 1 front page, 10 front page with sections, 8 demo issue,
 * 3 web view, 4 YouTube, 2 teaser with image, 7 teaser without image, 5 RSS with wide image, 9 RSS
 * with small image and 6 RSS without image. buildItems, createCardViewHolder, bindCard,
 * bindCardPayload and both refresh methods must agree on these numbers.
 */
public class KioskContentAdapter extends RecyclerView.Adapter implements DemoCardHelper.RemoveDemoCallback {
    private static final String TAG = KioskContentAdapter.class.getSimpleName();
    protected final BaseActivity activity;
    /**
     * Filled once by buildItems in the constructor; within this class only onRemove changes it
     * afterwards.
     */
    protected final List<KioskItem> kioskItems;
    protected KioskContentFactory contentFactory;
    protected final Resources resources;
    protected final int cardViewHeight;
    /**
     * Read from the kiosk_web_views array resource; a web view item's index points into this
     * array.
     */
    protected final String[] webViewUrls;
    protected final List<FullRSS> rssItems;
    protected final List<Teaser> teasers;
    protected final RssCardHelper rssCardHelper;
    protected final boolean sectionsUnderCover;
    protected Provisional demoProvisional;
    protected List<YoutubeContentItem> youtubeItems;

    protected LayoutInflater inflater;

    protected boolean isFirstKioskTab;
    protected Provisional provisional;
    /**
     * Highest position that has played the slide-in animation; starting at 3 keeps positions 0 to
     * 3 still on first display.
     */
    protected int lastAnimatedPosition = 3;

    public KioskContentAdapter(final BaseActivity activity, Provisional provisional, final List<Teaser> teasers,
                               final List<YoutubeContentItem> youTubeItems, final List<FullRSS> rssItems,
                               final boolean isFirstKioskTab, Provisional demoProvisional, boolean sectionsUnderCover) {
        this.activity = activity;
        this.resources = Application.getAppResources();
        this.inflater = LayoutInflater.from(this.activity);
        this.provisional = provisional;
        this.isFirstKioskTab = isFirstKioskTab;
        this.teasers = teasers;
        this.rssItems = rssItems;
        this.youtubeItems = youTubeItems;
        this.webViewUrls = resources.getStringArray(R.array.kiosk_web_views);
        this.cardViewHeight = resources.getDimensionPixelSize(R.dimen.kiosk_card_view_height);
        this.demoProvisional = demoProvisional;
        this.sectionsUnderCover = sectionsUnderCover;
        contentFactory = new KioskContentFactory(activity, provisional, teasers);
        rssCardHelper = createRssCardHelper();
        // Must run last, because buildItems reads resources, webViewUrls, the three item lists,
        // provisional, demoProvisional and isFirstKioskTab, all assigned above.
        kioskItems = buildItems();
    }

    @Override
    public int getItemCount() {
        return kioskItems.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardViewHolder(parent, viewType);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the list fall back to type 2, the teaser type.
        return position < kioskItems.size() ? kioskItems.get(position).type : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((ViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
        // RecyclerView calls this variant for notifyItemChanged with a payload; an empty payload
        // list leads back to a full bind.
        bindCardPayload((ViewHolder) holder, position, payloads);
    }

    /**
     * Called back by the demo card helper. It finds the first item of type 8 and returns if there
     * is none, so repeated calls do nothing. Otherwise it drops that item, redraws the whole list
     * and sets the preference that buildItems checks, so rebuilt lists no longer include the demo
     * card.
     */
    @Override
    public void onRemove() {
        // Remove the demo card
        int i = 0;
        for (; i < kioskItems.size(); i++) {
            if (kioskItems.get(i).type == 8) {
                break;
            }
        }
        if (i >= kioskItems.size()) {
            // Already removed, by an earlier tap
            return;
        }
        kioskItems.remove(i);
        notifyDataSetChanged();
        ReaderPreferenceUtilities.setBooleanPreference("has_demo_catalog_been_downloaded", true);
    }

    /**
     * This sets the full span flag on a card view holder which spans the card
     * over the whole width of the screen.
     * @param holder The view holder containing the card to set the flag on.
     */
    protected void setFullSpan(ViewHolder holder) {
        ((StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams()).setFullSpan(true);
    }

    /**
     * Each branch casts the holder to the class that createCardViewHolder made for that type, so
     * the two methods must stay in step or a ClassCastException follows. Teasers get the full bind
     * with image here, unlike the payload path. After binding, the item's full-span flag is
     * applied and the slide-in animation may run.
     */
    public void bindCard(final ViewHolder viewHolder, final int position) {
        KioskItem kioskItem = kioskItems.get(position);
        if (kioskItem.type == 1) {
            FrontPageCardViewHolder holder = (FrontPageCardViewHolder) viewHolder;
            contentFactory.bindFrontPage(holder);
        } else if (kioskItem.type == 10) {
            contentFactory.bindFrontPage((FrontPageCardViewHolder) viewHolder);
            contentFactory.bindSections((FrontPageCardViewHolder) viewHolder);
        } else if (kioskItem.type == 8) {
            // A new helper is made on every bind; passing this lets the demo card call onRemove.
            createDemoCardHelper().bind((DemoCardViewHolder) viewHolder, this, demoProvisional);
        } else if (kioskItem.type == 3) {
            WebViewCardHelper webViewCardHelper = createWebViewCardHelper();
            // The index comes from webViewCount in buildItems, so a URL keeps its array position
            // even when earlier ones were skipped.
            String url = webViewUrls[kioskItem.index];
            WebCardViewHolder holder = (WebCardViewHolder) viewHolder;
            webViewCardHelper.setUpWebCard(url, holder);
        } else if (kioskItem.type == 4) {
            YouTubeCardHelper youTubeCardHelper = createYouTubeCardHelper();
            VideoCardViewHolder holder = (VideoCardViewHolder) viewHolder;
            YoutubeContentItem youTubeContentItem = youtubeItems.get(kioskItem.index);
            youTubeCardHelper.bindVideoCard(youTubeContentItem, holder);
        } else if (kioskItem.type == 2 || kioskItem.type == 7) {
            TeaserCardViewHolder holder = (TeaserCardViewHolder) viewHolder;
            contentFactory.bindTeaserCardWithImage(kioskItem.index, holder);
        } else if (kioskItem.type == 5 || kioskItem.type == 9 ||
                kioskItem.type == 6) {
            RssCardViewHolder holder = (RssCardViewHolder) viewHolder;
            // The whole RSS list and provisional are passed along with the selected item.
            rssCardHelper.bind(rssItems.get(kioskItem.index), rssItems, provisional, holder, true);
        }

        // If neccessary set the full span flag on the view holder
        if(kioskItem.fullSpan) {
            setFullSpan(viewHolder);
        }

        // Animate card views only on devices with a year class above 2011
        if (YearClass.get(Application.getAppContext()) > YearClass.CLASS_2011) {
            /**
             * If card is not already visible
             */
            float viewY = 1.5f * this.cardViewHeight;

            // Only positions beyond the highest animated one slide in, so each card animates the
            // first time it is reached while scrolling down. For example, with a card height of
            // 200 px a card starts 300 px lower and moves to 0 over 400 ms. Cards at or below the
            // mark, such as those rebound when scrolling back up, have any animation cleared and
            // their translation reset, because a recycled view may still carry an offset. Devices
            // at or below year class 2011 skip both branches.
            if (position > lastAnimatedPosition) {
                final ObjectAnimator cardAnimator = ObjectAnimator.ofFloat(viewHolder.itemView, "translationY", viewY, 0f);
                cardAnimator.setDuration(400);
                cardAnimator.setInterpolator(new android.support.v4.view.animation.FastOutSlowInInterpolator());
                cardAnimator.start();
                // Raising the mark stops this and earlier positions from animating again.
                lastAnimatedPosition = position;
            } else {
                viewHolder.itemView.clearAnimation();
                ViewCompat.setTranslationY(viewHolder.itemView, 0.0f);
            }
        }
    }

    /**
     * Only the first payload is read, and it is expected to be a KioskItem as posted by
     * refreshTeaserCards and refreshRssCards. Teaser and RSS cards then only get their read state
     * reapplied, and other types or a null payload do nothing. With no payloads the method falls
     * back to a full bindCard.
     */
    public void bindCardPayload(ViewHolder viewHolder, final int position, final List payloads) {
        if (payloads.size() > 0) {
            KioskItem kioskItem = (KioskItem) payloads.get(0);
            if (kioskItem != null) {
                if (kioskItem.type == 2 || kioskItem.type == 7) {
                    TeaserCardViewHolder holder = (TeaserCardViewHolder) viewHolder;
                    contentFactory.bindTeaserCard(kioskItem.index, holder);
                } else if ((kioskItem.type == 5) || kioskItem.type == 6
                || kioskItem.type == 9) {
                    RssCardViewHolder holder = (RssCardViewHolder) viewHolder;
                    FullRSS rssItem = rssItems.get(kioskItem.index);
                    rssCardHelper.applyReadState(rssItem, holder);
                }
            }
        } else {
            bindCard(viewHolder, position);
        }
    }

    /**
     * Types 5, 6 and 9 share RssCardViewHolder with different layouts, as 2 and 7 share
     * TeaserCardViewHolder and 1 and 10 share FrontPageCardViewHolder. Any other number gets a
     * ViewHolder built with a null view.
     */
    public ViewHolder createCardViewHolder(final ViewGroup parent, int viewType) {
        final View cardView;
        ViewHolder viewHolder;
        switch (viewType) {
            case 1:
                cardView = inflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_only, parent, false);
                viewHolder = new FrontPageCardViewHolder(cardView);
                break;
            case 2:
                cardView = inflater.inflate(R.layout.kiosk_teaser_place_holder_item, parent, false);
                viewHolder = new TeaserCardViewHolder(cardView);
                break;
            case 3:
                cardView = inflater.inflate(R.layout.kiosk_webview_place_holder_item,
                        parent, false);
                viewHolder = new WebCardViewHolder(cardView);
                break;
            case 4:
                cardView = inflater.inflate(R.layout.kiosk_youtube_place_holder_item,
                        parent, false);
                viewHolder = new VideoCardViewHolder(cardView);
                break;
            case 5:
                cardView = inflater.inflate(R.layout.kiosk_rss_place_holder_item, parent, false);
                viewHolder = new RssCardViewHolder(cardView);
                break;
            case 6:
                cardView = inflater.inflate(R.layout.kiosk_rss_text_only_place_holder_item, parent, false);
                viewHolder = new RssCardViewHolder(cardView);
                break;
            case 7:
                cardView = inflater.inflate(R.layout.kiosk_teaser_left_image_place_holder_item, parent, false);
                viewHolder = new TeaserCardViewHolder(cardView);
                break;
            case 8:
                cardView = inflater.inflate(R.layout.demo_issue_card, parent, false);
                viewHolder = new DemoCardViewHolder(cardView);
                break;
            case 9:
                cardView = inflater.inflate(R.layout.kiosk_rss_left_image_place_holder_item, parent, false);
                viewHolder = new RssCardViewHolder(cardView);
                break;
            case 10:
                cardView = inflater.inflate(R.layout.kiosk_frontpage_place_holder_item_frontpage_and_sections, parent, false);
                viewHolder = new FrontPageCardViewHolder(cardView);
                break;
            default:
                viewHolder = new ViewHolder(null);
        }
        return viewHolder;
    }

    /**
     * Goes through the list of teaser, RSS, YouTube, and web views and interleaves them
     * with priorities set in the integer resources
     */
    protected List buildItems() {
        int webViewPriority = resources.getInteger(R.integer.card_priority_webview);
        int youTubePriority = resources.getInteger(R.integer.card_priority_youtube);
        int rssPriority = resources.getInteger(R.integer.card_priority_rss);
        int teaserPriority = resources.getInteger(R.integer.card_priority_article_teaser);

        int numYouTubeItems = youtubeItems != null ? youtubeItems.size() : 0;
        int numTeaserItems = teasers != null ? teasers.size() : 0;
        int numRssItems = rssItems != null ? rssItems.size() : 0;
        int numWebViewItems = webViewUrls != null ? webViewUrls.length : 0;

        List<KioskItem> kioskItems = new ArrayList<>();

        // Running card counter compared with each priority. It starts at 1 and grows by one each
        // time a type's priority is reached, whether or not an item of that type remains.
        int count = 1;
        int webViewCount = 0;
        int youTubeCount = 0;
        int rssCount = 0;
        int teaserCount = 0;

        // The front page card always comes first, with index -1 since it refers to no list.
        int frontPageCardType = getFrontPageCardType();
        KioskItem frontPageItem = new KioskItem(frontPageCardType, -1, false);
        kioskItems.add(frontPageItem);

        // Add the demo card right after the front page card for the demo catalog issue
        boolean isDemoIssue =
                resources.getBoolean(R.bool.demo_issue)
                        && demoProvisional != null
                        && !ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false);
        // The demo card appears only on the first tab, when the demo_issue flag is on, a demo
        // provisional was given and the demo has not been marked downloaded.
        if (isFirstKioskTab && isDemoIssue) {
            KioskItem demoItem = new KioskItem(8, -1, false);
            kioskItems.add(demoItem);
        }

        boolean webViewInOnlyFirstTab = resources.getBoolean(R.bool.kiosk_web_view_only_in_first_kiosk_tab);
        // True unless web views are limited to the first tab and this is another tab.
        boolean showWebViewCard = (webViewInOnlyFirstTab && isFirstKioskTab) || !webViewInOnlyFirstTab;

        /**
         * A running card counter is compared to each card type's priority integer resource.
         * Once the counter has reached a type's priority, the next card of that type is added
         * and the counter is increased.
         */
        while (youTubeCount < numYouTubeItems || rssCount < numRssItems
                || teaserCount < numTeaserItems || webViewCount < numWebViewItems) {
            // Worked example with priorities RSS 1, teaser 1, YouTube 2 and web view 3. In the
            // first pass count is 1, so web view and YouTube are passed over, RSS 0 is added
            // (count 2) and teaser 0 is added (count 3). From the second pass on, count is at or
            // above every priority, so each pass adds one web view, YouTube, RSS and teaser in
            // that order while items of each remain.
            if (count >= webViewPriority) {
                if (webViewCount < numWebViewItems) {
                    // Skipping still moves webViewCount forward; otherwise the web view part of
                    // the loop condition would never become false.
                    if (showWebViewCard) {
                        webViewCount = addWebViewItem(webViewCount, kioskItems);
                    } else {
                        // We want to skip the current web view item, so we increment the item count
                        webViewCount++;
                    }
                }
                count++;
            }
            if (count >= youTubePriority) {
                if (youTubeCount < numYouTubeItems) {
                    kioskItems.add(new KioskItem(4, youTubeCount));
                    youTubeCount++;
                }
                count++;
            }
            if (count >= rssPriority) {
                if (rssCount < numRssItems) {
                    rssCount = addRssItem(rssCount, kioskItems);
                }
                count++;
            }
            if (count >= teaserPriority) {
                if (teaserCount < numTeaserItems) {
                    teaserCount = addTeaserItem(teaserCount, kioskItems);
                }
                count++;
            }
        }
        return kioskItems;
    }

    protected int addWebViewItem(int webViewCount, List<KioskItem> kioskItems) {
        // Only web view items can be full span, and only when the resource flag says so; every
        // other item is built with false.
        kioskItems.add(new KioskItem(3, webViewCount, resources.getBoolean(R.bool.kiosk_web_view_full_span)));
        webViewCount++;
        return webViewCount;
    }

    protected int addTeaserItem(int teaserCount, List<KioskItem> kioskItems) {
        Teaser teaser = teasers.get(teaserCount);
        // Type 2 when the teaser has an image object or an image URL, otherwise 7.
        int viewType = teaser.getImage() != null || teaser.getImageUrl() != null ?
                2 : 7;
        kioskItems.add(new KioskItem(viewType, teaserCount));
        teaserCount++;
        return teaserCount;
    }

    protected int addRssItem(int rssCount, List<KioskItem> kioskItems) {
        FullRSS rssItem = rssItems.get(rssCount);
        int viewType;
        // A null or empty image URL gives the text-only type 6; otherwise the image's proportions
        // choose the type.
        if (rssItem.getImageUrl() != null && rssItem.getImageUrl().length() > 0) {
            viewType = getRssCardType(rssItem);
        } else {
            viewType = 6;
        }
        kioskItems.add(new KioskItem(viewType, rssCount));
        rssCount++;
        return rssCount;

    }
    protected int getRssCardType(FullRSS rssItem) {
        FullRSS.ImageSize imageSize = rssItem.getImageSize();
        // An image counts as small when both sides are known and the width is under 1.1 times the
        // height. For example, 100x100 gives 100 < 110, so type 9; 200x100 gives 200 < 110, which
        // is false, so type 5; an unknown size of 0 also gives type 5.
        boolean smallImage = imageSize.width > 0 && imageSize.height > 0 && imageSize.width < imageSize.height * 1.1f;
        return smallImage ? 9 : 5;
    }

    /**
     * Rebinds the teaser cards whose teasers report being read.
     */
    public void refreshTeaserCards() {
        // Each read teaser's item is posted as the payload, which sends bindCardPayload down its
        // read-state-only path instead of a full rebind. Indexes past the teaser list are skipped.
        for (int position = 0; position < getItemCount(); position++) {
            KioskItem item = kioskItems.get(position);
            if (item.type == 2 ||
                    item.type == 7) {
                Teaser teaser = item.index < teasers.size() ? teasers.get(item.index) : null;
                if (teaser != null && teaser.isRead()) {
                    notifyItemChanged(position, item);
                }
            }
        }
    }

    /**
     * Works like refreshTeaserCards for RSS types 5, 9 and 6: only read items are notified, each
     * with its KioskItem as payload, so only the read state is reapplied.
     */
    public void refreshRssCards() {
        for (int position = 0; position < getItemCount(); position++) {
            KioskItem item = kioskItems.get(position);
            if (item.type == 5 ||
                item.type == 9 ||
                item.type == 6) {
                FullRSS rssItem = item.index < rssItems.size() ? rssItems.get(item.index) : null;
                if (rssItem != null && rssItem.isRead()) {
                    notifyItemChanged(position, item);
                }
            }
        }
    }

    protected int getFrontPageCardType() {
        // Type 10 needs sectionsUnderCover and more than one section id; for example, three
        // sections give 10 and a single section gives 1.
        boolean showSectionThumbs = sectionsUnderCover && provisional.getSectionIds().length > 1;
        return showSectionThumbs ? 10
                : 1;
    }

    /**
     * The helper factories are protected and overridable, so a subclass can supply its own. The
     * RSS helper is made once in the constructor, while the others are made fresh on each bind.
     */
    protected RssCardHelper createRssCardHelper() {
        return new RssCardHelper(activity);
    }

    protected YouTubeCardHelper createYouTubeCardHelper() {
        return new YouTubeCardHelper(activity);
    }

    protected DemoCardHelper createDemoCardHelper() {
        return new DemoCardHelper(activity);
    }

    protected WebViewCardHelper createWebViewCardHelper() {
        return new WebViewCardHelper(activity);
    }

    /**
     * One entry in the card list. type is the view type number, index is the position in the
     * matching source list (web view URLs, YouTube items, RSS items or teasers), and fullSpan says
     * whether the card spans all columns. The one-argument constructor leaves index at 0, while
     * front page and demo items pass -1.
     */
    protected static class KioskItem {
        public int type;
        public int index;
        public boolean fullSpan;

        public KioskItem(int type) {
            fullSpan = false;
            this.type = type;
        }

        public KioskItem(int type, int index) {
            this(type);
            this.index = index;
        }

        public KioskItem(int type, int index, boolean fullSpan) {
            this(type, index);
            this.fullSpan = fullSpan;
        }
    }
}
