/*
 * Builds the pages of the kiosk pager: an optional region picker at position 0, an optional
 * supplement folder grid at position 1 (2 with the picker), then either one publications grid or a
 * run of day pages ending in an archive grid. The constructor copies every setting from the
 * activity's argument object and fixes singlePage and hasFolder once. getCount, getItem,
 * getPageTitle and getProvisionalIndex all derive the page layout from those same flags, so they
 * must change together. Each day page receives its provisional, the RSS items dated from that
 * issue up to the next newer issue, and the YouTube items of that exact day. currentPage, set
 * through refreshPage, decides which registered fragments clearFragments, notifyDataChanged and
 * refreshAdjacentPages act on.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.RSSItem;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.RegionPickerFragment;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.Screen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class KioskFragmentPagerAdapter extends KioskFragmentAdapter {

    private final KioskActivity.KioskFragmentPagerAdapterArguments arguments;

    protected List<Provisional> provisionals;
    private Provisional demoProvisional;
    protected Edition structure;
    protected KioskActivity activity;
    private List<FullRSS> rssItems = new ArrayList<>();
    private List<YoutubeContentItem> youtubeItems = new ArrayList<>();
    protected int contentTopMargin = 0;
    private final boolean sectionsUnderCoverCard;

    private final String customerPrefix;
    private final String folderId;
    private final boolean singlePage;
    private boolean hasTeasers;
    /**
     * Upper date bound handed to the archive grid; it keeps DateHelper's maximum until getItem
     * builds the archive page with an in-range provisional index, and as a field it keeps the last
     * value between getItem calls.
     */
    private String lastIssueDate = DateHelper.getMaxProvisionalDate();
    /**
     * Updated only through refreshPage and read by the header and scroll methods below, so
     * refreshPage must run before them for them to act on the visible page.
     */
    private int currentPage = 0;
    private boolean showRegionPicker = false;

    private boolean hasFolder = false;
    private String supplementStripTitle;
    private String supplementCustomerPrefix;

    public KioskFragmentPagerAdapter(FragmentManager fm, KioskActivity.KioskFragmentPagerAdapterArguments arguments, KioskActivity activity)
    {
        super(fm);
        this.supplementCustomerPrefix = "";
        this.supplementStripTitle = "";
        this.activity = activity;
        this.arguments = arguments;
        this.customerPrefix = arguments.customerPrefix;
        this.folderId = arguments.folderId;
        this.showRegionPicker = arguments.showRegionPicker;
        this.provisionals = arguments.provisionals;
        this.supplementCustomerPrefix= arguments.supplementCustomerPrefix;
        this.supplementStripTitle = arguments.supplementStripTitle;
        // An empty supplement prefix means no folder page; the arguments must supply a non-null
        // prefix, since length() is called on it directly.
        this.hasFolder = supplementCustomerPrefix.length() > 0;
        this.hasTeasers = arguments.hasTeasers;
        this.rssItems = arguments.rssItems;
        this.youtubeItems = arguments.youtubeItems;
        this.contentTopMargin = arguments.contentTopMargin;
        this.currentPage = arguments.currentPage;
        this.demoProvisional = arguments.demoProvisional;
        this.sectionsUnderCoverCard = arguments.sectionsUnderCoverCard;
        this.structure = arguments.structure;
        // Single-page mode needs at least one provisional, no teasers, and no RSS item dated on
        // the same day as any provisional; an empty provisional list therefore gives multi-page
        // mode, whose count can then drop to zero day pages.
        this.singlePage = !(hasTeasers || hasMatchingRssItem() || provisionals.size() <= 0);
    }

    // Returns rss items between from-dato (inclusive) and   to date (non-inclusive)
    private ArrayList filterRssItems(List<FullRSS> rssItems, String from, String to) {
        // Dates are compared as strings, so chronological order holds only for a fixed-width,
        // year-first format like the far-future bound used in getItem.
        ArrayList<FullRSS> filteredItems = new ArrayList<>();
        String fromDay = from;
        // Only the lower bound is cut at its first space, leaving just the day part; the upper
        // bound is compared as given.
        int firstSpaceAfterDateIndex = fromDay.indexOf(' ');
        if (firstSpaceAfterDateIndex > 0) {
            fromDay = fromDay.substring(0, firstSpaceAfterDateIndex);
        }
        if (rssItems != null) {
            Iterator<FullRSS> rssIterator = rssItems.listIterator();
            while(rssIterator.hasNext()) {
                FullRSS rssItem = rssIterator.next();
                String dato = rssItem.getDate();
                // Keeps items whose date is at or after the issue day and strictly before the next
                // newer issue's date, so an item on the newer issue's day lands on that newer page
                // instead.
                if (fromDay.compareTo(dato) <= 0 && to.compareTo(dato) > 0) {
                    filteredItems.add(rssItem);
                }
            }
        }
        return filteredItems;
    }

    // Returns YouTube items published on the given date
    private ArrayList filterYoutubeItems(List<YoutubeContentItem> items, String date, boolean showLatestWhenEmpty) {
        ArrayList<YoutubeContentItem> filteredItems = new ArrayList<>();
        String day = date;
        // The day is cut at its first space as in filterRssItems, but here an item is kept only on
        // an exact string match, so an item date carrying a time part never matches.
        int firstSpaceAfterDateIndex = day.indexOf(' ');
        if (firstSpaceAfterDateIndex > 0) {
            day = day.substring(0, firstSpaceAfterDateIndex);
        }

        if (items != null && items.size() > 0) {
            for (YoutubeContentItem item : items) {
                String dato = item.getDate();
                if (day == null || day.equals(dato)) {
                    filteredItems.add(item);
                }
            }

            // Show last video on first issue date if no video
            if (showLatestWhenEmpty && filteredItems.size() == 0 && Application.getAppResources().getBoolean(R.bool.youtube_always_show_latest_video_in_first_kiosk_tab)) {
                // With nothing matched on the newest issue's page and the resource flag on, the
                // first entry of the given list is shown; other pages stay empty.
                filteredItems.add(items.get(0));
            }
        }
        return filteredItems;
    }

    /**
     * Compares every provisional with every RSS item by exact date string and stops at the first
     * match; a null or empty list on either side gives false.
     */
    private boolean hasMatchingRssItem() {
        if (provisionals != null && provisionals.size() > 0) {
            if (rssItems != null && rssItems.size() > 0) {
                for (Provisional provisional : provisionals) {
                    for (RSSItem rssItem : rssItems) {
                        if (provisional.getDate().equals(rssItem.getDate())) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Bundles everything a day page needs; these keys must match the ones read back by the
     * fragment built from this bundle.
     */
    protected Bundle createContentArguments(Provisional provisional, ArrayList rssItemsList, ArrayList youtubeItems, boolean isFirstTab, int position) {
        final Bundle args = new Bundle();
        args.putSerializable("provisional_id_content", provisional);
        // Unlike the grid pages, the demo provisional is passed here whether or not the demo-issue
        // flag is set.
        args.putSerializable("demo_provisional_id_content", demoProvisional);
        args.putSerializable("rss_items", rssItemsList);
        args.putSerializable("youtube_items", youtubeItems);
        args.putInt("off_set_to_first_item", contentTopMargin);
        args.putBoolean("is_first_kiosk_tab", isFirstTab);
        args.putBoolean("sections_under_cover_card", sectionsUnderCoverCard);
        args.putInt("position", position);
        return args;
    }

    protected Bundle createArchiveGridArguments(String customerPrefixInGrid, String folderIdInGrid, List<Provisional> provisionalList, String maxPublicationDate, boolean enableArchive, Provisional demoProvisional, boolean sectionsUnderCoverCard, int position) {
        final Bundle args = new Bundle();
        args.putString("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment", customerPrefixInGrid);
        args.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
        args.putBoolean("com.velrotor.areader.enable_archive", enableArchive);
        args.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
        args.putInt("extra_position", position);

        if (!TextUtils.isEmpty(folderIdInGrid)) {
            args.putString("com.velrotor.areader.folder_in_grid_kiosk_fragment", folderIdInGrid);
        }

        if (!TextUtils.isEmpty(maxPublicationDate)) {
            args.putString("com.velrotor.reader.archive_kiosk_fragment_max_provisional_date", maxPublicationDate);
        }

        if (provisionalList != null) {
            // The list is copied into an ArrayList because putSerializable takes a Serializable
            // and List itself is not; later changes to provisionals do not reach this bundle's
            // list.
            args.putSerializable("com.velrotor.reader.archive_kiosk_fragment_provisional_list", new ArrayList<Provisional>(provisionalList));
        }
        return args;
    }

    /**
     * Same keys as createArchiveGridArguments, minus the maximum date and the provisional list; an
     * empty or null folder id is left out rather than stored.
     */
    protected Bundle createGridArguments(String customerPrefixInGrid, String folderIdInGrid, boolean enableArchive, Provisional demoProvisional, boolean sectionsUnderCoverCard, int position) {
        final Bundle args = new Bundle();
        args.putString("com.velrotor.areader.customer_prefix_in_grid_kiosk_fragment", customerPrefixInGrid);
        args.putSerializable("com.velrotor.areader.kiosk_demo_provisional", demoProvisional);
        args.putBoolean("com.velrotor.areader.enable_archive", enableArchive);
        args.putBoolean("com.velrotor.areader.sections_under_cover_card", sectionsUnderCoverCard);
        args.putInt("extra_position", position);
        if (!TextUtils.isEmpty(folderIdInGrid)) {
            args.putString("com.velrotor.areader.folder_in_grid_kiosk_fragment", folderIdInGrid);
        }
        return args;
    }

    /**
     * The region picker and folder slots are tested before single-page mode and the archive.
     * getPageTitle uses the same order, so each fragment and its title agree.
     */
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        Resources resources = Application.getAppResources();
        if (position == 0 && showRegionPicker) {
            fragment = RegionPickerFragment.newInstance(structure);
        }
        else if (position == (showRegionPicker ? 2 : 1) && hasFolder) {
            // The supplement grid gets the supplement prefix, no folder, archive off, no demo card
            // and no sections, whatever the main settings are.
            Bundle folderArgs = createGridArguments(supplementCustomerPrefix, null, false, null, false, position);
            KioskGridFragment folderGridFragment = createGridFragment(folderArgs);
            fragment = folderGridFragment;
            folderGridFragment.setTitle(supplementStripTitle);
        }
        else {
            if (singlePage) {
                Bundle singlePageArgs;
                // A demo card is offered only while the demo-issue resource is on and the demo
                // catalog has not been marked downloaded; KioskGridAdapter sets that preference
                // when the card is removed.
                boolean demoIssuePresent = resources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false);
                final Provisional provisionalForDemo = demoIssuePresent ? demoProvisional : null;
                // get(0) holds here because single-page mode requires at least one provisional.
                singlePageArgs = createGridArguments(provisionals.get(0).getCustomer(), folderId, DebugPrefsUtil.isArchiveEnabled(), provisionalForDemo, sectionsUnderCoverCard, position);
                final KioskGridFragment gridFragment = createGridFragment(singlePageArgs);
                fragment = gridFragment;
                // This is the first fragment - show publications title
                gridFragment.setTitle(Application.getAppResources().getString(R.string.defaultPublicationsTerm));
            } else if (getCount()-1 == position) {
                // The archive occupies the slot that the next older provisional would have taken,
                // so that provisional's date becomes the archive's upper bound; e.g. with no
                // picker, a folder and three provisionals, position 3 maps to index 2.
                int provisionalIndex = getProvisionalIndex(position);
                if (provisionalIndex >= 0 && provisionalIndex < provisionals.size()) {
                    lastIssueDate = provisionals.get(provisionalIndex).getDate();
                }

                // Add demo card if there is no provisionals. This will happend when
                // Folder or set of pubs has no provisionals.
                boolean isLastFragment = getCount() == (showRegionPicker ? 2 : 1);
                boolean demoIssuePresent = resources.getBoolean(R.bool.demo_issue) && !ReaderPreferenceUtilities.getBooleanPreference("has_demo_catalog_been_downloaded", false);
                // The demo card is added to the archive only when it is the sole page apart from
                // the region picker, e.g. no provisionals and no picker gives a count of 1.
                final boolean showDemoForArchive = isLastFragment && demoIssuePresent;
                final Provisional provisionalForArchiveDemo = showDemoForArchive ? demoProvisional : null;
                Bundle args = createArchiveGridArguments(customerPrefix, folderId, provisionals, lastIssueDate, DebugPrefsUtil.isArchiveEnabled(), provisionalForArchiveDemo, sectionsUnderCoverCard, position);
                fragment = createGridFragment(args);
                // This is the last fragment - do not set title.
            } else {
                int provisionalIndex = getProvisionalIndex(position);
                // The previous page holds the next newer issue, because provisionals run newest
                // first; the folder slot maps to the same index as the page before it, so it never
                // breaks this lookup.
                int prevProvisionalIndex = getProvisionalIndex(position - 1);

                final String tomorrow = DateHelper.getTomorrow();
                final String today = DateHelper.getToday();
                final String yesterday = DateHelper.getYesterday();

                final Provisional provisional = provisionals.get(provisionalIndex);
                final String provisionalDato = provisional.getDate();
                final String nextDato;
                if (prevProvisionalIndex >= 0) {
                    final Provisional nextProvisional = provisionals.get(prevProvisionalIndex);
                    nextDato = nextProvisional.getDate();
                } else {
                    // The newest issue has no newer page, so a far-future bound keeps every RSS
                    // item from its day onward.
                    nextDato = "4000-01-01";
                }

                ArrayList<FullRSS> filteredRssItems = filterRssItems(rssItems, provisionalDato, nextDato);
                // Only the page for provisional index 0 may fall back to showing a video when its
                // day has none.
                ArrayList<YoutubeContentItem> filteredYoutubeItems = filterYoutubeItems(youtubeItems, provisionalDato, (provisionalIndex == 0));

                final KioskContentFragment contentFragment = createContentFragment(createContentArguments(provisional, filteredRssItems, filteredYoutubeItems, (provisionalIndex == 0), position));
                fragment = contentFragment;
                // DateHelper's strings must match the provisional date format exactly, or the
                // readable date is used instead. getPageTitle repeats this choice, so keep the two
                // in sync.
                if (tomorrow.equals(provisionalDato)) {
                    contentFragment.setTitle(Application.getAppResources().getString(R.string.tomorrow));
                }
                else if (today.equals(provisionalDato)) {
                    contentFragment.setTitle(Application.getAppResources().getString(R.string.today));
                }
                else if (yesterday.equals(provisionalDato)) {
                    contentFragment.setTitle(Application.getAppResources().getString(R.string.yesterday));
                }
                else {
                    contentFragment.setTitle(provisional.getReadableDate());
                }
            }
        }
        return fragment;
    }



    protected KioskContentFragment createContentFragment(Bundle bundle) {
        return KioskContentFragment.newInstance(bundle);
    }

    @Override
    public int getCount() {
        // E.g. a tablet with teasers, eight provisionals, a folder and a picker gives min(5, 8) +
        // 1 + 1 = 7; a phone always caps day pages at 3, and single-page mode at 1.
        int count = hasTeasers ? 5 : 3;
        count = singlePage ? 1 : (Screen.isTablet() ? count : 3);
        // The cap includes the archive slot, so with three provisionals and a cap of 3 there are
        // two day pages and the archive.
        count = provisionals.size() > count ? count : provisionals.size();
        if (hasFolder) {
            count++;
        }
        count = showRegionPicker ? count + 1 : count;
        return count;
    }

    protected KioskGridFragment createGridFragment(Bundle args) {
        return KioskGridFragment.newInstance(args);
    }

    @Override
    public void refreshPage(int position) {
        // Only records the page; the fragments are not refreshed here.
        this.currentPage = position;
    }

    /**
     * Mirrors the branch order in getItem, so a page whose title changes here must change there
     * too.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String pageTitle = "";
        Resources resources = Application.getAppResources();
        if (position == 0 && showRegionPicker) {
            pageTitle = resources.getString(R.string.toregion);
        }
        else if (position == (showRegionPicker ? 2 : 1) && hasFolder) {
            // The folder title comes straight from the arguments and may be empty.
            pageTitle = supplementStripTitle;
        }
        else {
            if (singlePage) {
                return resources.getString(R.string.defaultPublicationsTerm);
            }
            if (getCount() - 1 == position) {
                // Same last-slot test as getItem, so the archive page always carries this title.
                return resources.getString(R.string.archive);
            }
            // Uses the same mapping as getItem, so the date title matches the fragment shown at
            // this position.
            int provisionalIndex = getProvisionalIndex(position);
            String tomorrow = DateHelper.getTomorrow();
            String today = DateHelper.getToday();
            String yesterday = DateHelper.getYesterday();

            Provisional provisional = provisionals.get(provisionalIndex);
            String provisionalDato = provisional.getDate();

            if (tomorrow.equals(provisionalDato)) {
                pageTitle = resources.getString(R.string.tomorrow);
            } else if (today.equals(provisionalDato)) {
                pageTitle = resources.getString(R.string.today);
            } else if (yesterday.equals(provisionalDato)) {
                pageTitle = resources.getString(R.string.yesterday);
            } else {
                pageTitle = provisional.getReadableDate();
            }

        }
        return pageTitle;
    }

    @Override
    public float getPageWidth(int position) {
        // On tablets the region picker takes a third of the pager width; every other page uses the
        // superclass width.
        if (showRegionPicker && position == 0 && Screen.isTablet())
            return 0.33f;
        return super.getPageWidth(position);
    }

    public int getProvisionalIndex(int position) {
        int provisionalPosition;

        // With both the picker and a folder, position 1 maps to index 0, position 2 is the folder,
        // and position 3 maps to index 1; the picker and folder positions yield indexes that
        // getItem never uses for a provisional.
        if (showRegionPicker && hasFolder) {
            provisionalPosition = position - 1;
            provisionalPosition = (position >= 2) ? provisionalPosition-1 : provisionalPosition;
        }
        else if (showRegionPicker) {
            provisionalPosition = position - 1;
        }
        else if (hasFolder && position >= 1) {
            provisionalPosition = position - 1;
        }
        else {
            provisionalPosition = position;
        }

        return provisionalPosition;
    }

    @Override
    public void clearFragments() {
        // Neighbours are reset before the current page is shown; each registered fragment must
        // implement NotifyKioskContent or the casts here fail.
        refreshAdjacentPages();
        NotifyKioskContent notifyKioskContent = (NotifyKioskContent) getRegisteredFragment(currentPage);

        if (notifyKioskContent != null) {
            notifyKioskContent.showContent();
        }

        if (showRegionPicker) {
            if (currentPage == 0) {
                // The instanceof check also skips a page not yet registered, since null is never
                // an instance; only the visible picker page fades the header in and keeps the top
                // photo hidden.
                if (notifyKioskContent instanceof RegionPickerFragment) {
                    activity.fadeInHeaderBackground();
                    activity.restoreTopPhoto(false);
                }
            } else {
                activity.restoreTopPhoto(true);
            }
        } else {
            activity.restoreTopPhoto(true);
        }
    }

    @Override
    public void notifyDataChanged() {
        // The header is collapsed on every page except the region picker at position 0.
        if (showRegionPicker) {
            if (currentPage > 0) {
                activity.collapseHeaderIfScrolled();
            }
        } else {
            activity.collapseHeaderIfScrolled();
        }
    }

    @Override
    public List<Provisional> getProvisionals() {
        return provisionals;
    }

    public void refreshAdjacentPages() {
        // Returns null past the last page or for pages not yet created, so each neighbour is
        // checked before use.
        NotifyKioskContent nextFrag = (NotifyKioskContent) getRegisteredFragment(currentPage + 1);

        if (currentPage == 0) {
            // With the picker on page 0 the next page's scroll is left as it is; without the
            // picker only the next page exists to reset.
            if (!showRegionPicker && nextFrag != null) {
                nextFrag.resetScroll();
            }
        } else {
            NotifyKioskContent prevFrag = (NotifyKioskContent) getRegisteredFragment(currentPage - 1);
            if (prevFrag  != null) {
                prevFrag.resetScroll();
            }
            if (nextFrag != null) {
                nextFrag.resetScroll();
            }
        }

    }
}
