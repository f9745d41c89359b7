/*
 * Backs the region picker list by turning the child editions of the given edition into rows, with
 * an optional "recent" section of regions the user picked before. When recent regions exist, the
 * rows run as a header, the recent regions, a second header, and then all editions; otherwise
 * there are only editions. getItemViewType, getEditionAt, getItemCount and getCurrentPosition all
 * rely on that same position arithmetic over the regions and editions lists. Recent picks are
 * stored as JSON in preferences under a key ending in the callback's region-name resource entry.
 * They are loaded once in the constructor and rewritten on each click that changes the region.
 */
package com.velrotor.reader.ui;

import android.content.res.Resources;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Edition;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.DebugPrefsUtil;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegionAdapter extends RecyclerView.Adapter {
    private static final String TAG = RegionAdapter.class.getSimpleName();

    /**
     * A remembered pick: customer and folder identify the edition, and time is the click time in
     * milliseconds. Two regions are equal when their customer.folder keys match, whatever their
     * times, which lets saveRecentRegion replace an older entry for the same edition.
     */
    private static class Region {
        String customer;
        String folder;
        long time;

        public Region(String customer, String folder, long time) {
            this.customer = customer;
            this.folder = folder;
            this.time = time;
        }

        public String key() {
            return customer + "." + folder;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Region)
                return key().equals(((Region)o).key());
            return false;
        }

        @Override
        public String toString() {
            return key();
        }
    }

    /**
     * Orders regions newest first, because compareTime returns -1 when the first region's time is
     * later. For times 200 and 100, diff is 100 - 200 = -100, so the region at 200 sorts before
     * the one at 100. A null on either side compares as equal.
     */
    public static class RegionTimeComparator implements Comparator {

        public int compareTime(Region region, Region region2) {

            int ret = 0;

            if (region != null && region2 != null) {
                long diff = region2.time - region.time;

                if (diff < 0) {
                    ret = -1;
                } else if (diff > 0) {
                    ret = 1;
                }
            }

            return ret;
        }

        @Override
        public int compare(Object o, Object o2) {
            return compareTime((Region) o, (Region) o2);
        }
    }

    private final Resources resources;
    private final RegionPickerFragment.RegionPickerCallBack callBack;
    private String currentCustomer;
    private String currentFolder;

    /**
     * Entry name of the callback's region-name resource; it ends the preference key, so each such
     * resource keeps its own recent list.
     */
    private final String resourceEntryName;
    private final boolean primaryColorIsDark;
    /**
     * Cap on how many recent regions saveRecentRegion keeps in the list and in preferences.
     */
    private final int recentUsedCount;

    private ArrayList<Region> regions = new ArrayList<Region>();
    private ArrayList<Edition> editions = new ArrayList<Edition>();

    private final String recentRegionsKey = "com.velrotor.reader.recent_used_regions";

    /**
     * Uses the grandchildren when the first child edition has children of its own, and otherwise
     * the direct children. For example, a root whose first child holds five editions lists those
     * five and ignores its other children. A non-empty debug custom region is appended as an extra
     * edition. callBack must not be null, since its methods are called here, and loadRecentRegions
     * runs last because it needs resourceEntryName.
     */
    public RegionAdapter(Edition edition, RegionPickerFragment.RegionPickerCallBack callBack) {

        if (edition != null) {
            List<Edition> list = edition.getEditions();

            if (list != null && list.size() > 0) {
                editions.addAll(list.get(0).getEditions().size() > 0 ? list.get(0).getEditions() : list);
            }
        }

        String customRegionName = DebugPrefsUtil.getCustomRegion();
        if (!TextUtils.isEmpty(customRegionName)) {
            Edition customRegion = new Edition("custom_region");
            customRegion.setTitle(StringHelper.toDisplayName(customRegionName));
            customRegion.setFolder(customRegionName);
            editions.add(customRegion);
        }

        this.resources = Application.getAppResources();
        this.callBack = callBack;
        this.resourceEntryName = resources.getResourceEntryName(this.callBack.getRegionNameResId());
        this.currentCustomer = callBack.getCustomerName();
        this.currentFolder = callBack.getFolderName();
        this.primaryColorIsDark = UIHelper.isDarkColor(resources.getColor(R.color.theme_primary));
        this.recentUsedCount = resources.getInteger(R.integer.region_picker_show_recent_used_count);

        loadRecentRegions();
    }

    private Edition getEditionAt(int position) {
        // A recent row is matched to an edition by customer and folder. This returns null when no
        // listed edition matches, and such a row is bound empty.
        if (getItemViewType(position) == 1) {
            Region region = regions.get(position - 1);

            for (Edition edition : editions) {
                if (edition.getCustomerPrefix().equals(region.customer) && edition.getFolderId().equals(region.folder)) {
                    return edition;
                }
            }

            return null;
        } else {
            // Edition rows sit after the recent block and its two headers. With 3 recent regions,
            // position 5 maps to editions.get(5 - 2 - 3), which is editions.get(0); with none, the
            // position is the index itself.
            return regions.size() > 0 ? editions.get(position - 2 - regions.size()) : editions.get(position);
        }
    }

    /**
     * Runs only when the recent-used feature is enabled. The region is first removed by key and
     * then appended, so a repeated pick keeps a single entry carrying its new time.
     */
    private void saveRecentRegion(Region region) {

        if (resources.getBoolean(R.bool.region_picker_show_recent_used)) {

            regions.remove(region);
            regions.add(region);

            // Remove an old entry if we have reached the recent used count
            if (regions.size() > recentUsedCount) {
                Collections.sort(regions, new RegionTimeComparator());
                regions.remove(regions.size() - 1);
            }

            // Store in regions in shared preferences
            JSONObject json = new JSONObject();
            // Each region becomes an object under its key; a region that fails to serialize is
            // logged and left out while the rest are still written.
            for (Region r : regions) {
                try {
                    JSONObject object = new JSONObject();
                    object.put("customer", r.customer);
                    object.put("folder", r.folder);
                    object.put("time", r.time);
                    json.put(r.key(), object);
                } catch (JSONException e) {
                    L.error(TAG, e.getMessage(), e);
                }
            }

            // Save the changes to preferences
            ReaderPreferenceUtilities.putString(recentRegionsKey + "." + this.resourceEntryName, json.toString());
            L.debug(TAG, "Saved recent regions: " + json.toString());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * A missing stored value defaults to "{}", which leaves the list empty and the adapter without
     * recent headers. An entry missing a field is logged and skipped, and unparseable JSON adds
     * nothing. The result is sorted newest first, which fixes the order of the recent rows.
     */
    protected void loadRecentRegions() {
        if (resources.getBoolean(R.bool.region_picker_show_recent_used)) {
            // Get the list of recent regions from preferences
            String json = ReaderPreferenceUtilities.getString(recentRegionsKey + "." + this.resourceEntryName, "{}");

            try {
                JSONObject object = new JSONObject(json);
                for (Iterator<String> it = object.keys(); it.hasNext();) {
                    String key = it.next();
                    try {
                        JSONObject r = object.getJSONObject(key);
                        regions.add(new Region(r.getString("customer"), r.getString("folder"), r.getLong("time")));
                    } catch (JSONException e) {
                        L.error(TAG, e.getMessage(), e);
                    }

                }

                Collections.sort(regions, new RegionTimeComparator());

            } catch (JSONException e) {
                L.error(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRegion((RegionViewHolder) holder, position);
    }

    /**
     * Header rows only get their label; other rows look up their edition and get an image or
     * title, a highlight and a click handler.
     */
    public void bindRegion(RegionViewHolder holder, int i) {

        if (getItemViewType(i) == 0) {
            // We have dummy cells at position 0 (recent) and regions.size() + 1 (all)
            if (i == 0)
                holder.headerText.setText(R.string.recent);
            else
                holder.headerText.setText(R.string.all);
        } else {
            // Find the edition for the position
            final Edition edition = getEditionAt(i);

            if (edition != null) {

                // Setup the region picker item
                if (edition.useImage() && edition.getImageUrl() != null && edition.getImageUrl().length() > 0 && !edition.getCustomerPrefix().equals("examplenews")) {
                    // No title
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.textView.setVisibility(View.GONE);

                    // Load cover
                    Glide
                            .with(Application.getAppContext())
                            .load(edition.getImageUrl())
                            .into(holder.imageView);

                } else {
                    // Only title
                    holder.imageView.setVisibility(View.GONE);
                    holder.textView.setVisibility(View.VISIBLE);

                    String name = edition.getTitle().trim();

                    // Should we prefix the name with an asterisk indicating that the edition is from a future date
                    if (Application.isDebuggable() && edition.getPublishDate() != null && edition.getPublishDate().length() > 0 && edition.getPublishDate().split(" ")[0].compareTo(DateHelper.getToday()) > 0) {
                        name = "*" + name;
                    }
                    holder.textView.setText(name);
                }

                // Set colors based on which region is selected
                if (edition.getCustomerPrefix().equals(currentCustomer) && edition.getFolderId().equals(currentFolder) && (regions.size() == 0 || getItemViewType(i) == 1)) {
                    holder.overlay.setBackgroundColor(resources.getColor(R.color.theme_primary));
                    holder.textView.setTextColor(primaryColorIsDark ? Color.WHITE : Color.BLACK);
                } else {
                    holder.overlay.setBackgroundResource(R.drawable.region_picker_selector_background);
                    holder.textView.setTextColor(resources.getColor(R.color.dark_grey));
                }

                // Setup onto click listener
                holder.overlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View button) {
                        if (callBack != null) {
                            String customer = edition.getCustomerPrefix();
                            String folder = edition.getFolderId();

                            if (customer.equals(currentCustomer) && folder.equals(currentFolder)) {
                                // No change, current region was selected

                                callBack.onCurrentRegionClicked();

                            } else {
                                // Current region changed

                                callBack.onRegionSelected(edition);

                                // Save the region picker setting
                                long time = System.currentTimeMillis();
                                // The click time makes this the newest recent region; it is stored
                                // only after onRegionSelected has been called.
                                Region region = new Region(customer, folder, time);
                                saveRecentRegion(region);
                            }
                        }
                    }
                });
            } else {
                // A recycled row keeps nothing of the edition it showed before
                holder.imageView.setVisibility(View.GONE);
                holder.textView.setText("");
                holder.overlay.setOnClickListener(null);
            }
        }
    }

    /**
     * With no recent rows, the editions index equals the adapter position, so the current
     * edition's index is returned. With recent rows, or when nothing matches, 0 is returned, which
     * is the recent header.
     */
    public int getCurrentPosition() {
        // Compute the selected position

        if (regions.size() == 0) {
            // Check the full list
            for (int i = 0, size = editions.size(); i < size; i++) {
                Edition edition = editions.get(i);
                if (edition.getCustomerPrefix().equals(currentCustomer) && edition.getFolderId().equals(currentFolder)) {
                    return i;
                }
            }
        }

        // Nothing found, show recent top
        return 0;
    }

    /*
   * CHILD TYPES
   */

    @Override
    public int getItemViewType(int position) {
        // Type 0 is used for the two headers, 1 for recent rows and 2 for editions. With 2 recent
        // regions, positions 0 and 3 are headers, 1 and 2 are recent rows, and 4 onward are
        // editions; with none, every position is type 2.
        int size = regions.size();

        if (size > 0 && (position == 0 || position == size + 1))
            return 0;

        if (size > 0 && position > 0 && position < size + 1)
            return 1;

        return 2;
    }

    /*
     * VIEW HOLDER
     */

    public class RegionViewHolder extends RecyclerView.ViewHolder {

        /**
         * findViewById returns null for ids absent from the inflated layout, so which fields are
         * set depends on whether the header or the item layout was used.
         */
        ImageView imageView;
        TextView textView;
        LinearLayout overlay;
        TextView headerText; // Only present in the header layout

        public RegionViewHolder(View itemView) {
            super(itemView);

            imageView = (ImageView) itemView.findViewById(R.id.region_picker_item_imageview);
            textView = (TextView) itemView.findViewById(R.id.region_picker_item_textview);
            overlay = (LinearLayout) itemView.findViewById(R.id.region_picker_overlay);
            headerText = (TextView) itemView.findViewById(R.id.region_picker_header_text);
        }
    }

    /*
   * VIEW INFLATERS
   */

    public RegionViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view;
        // Only type 0 gets the header layout; recent rows and edition rows share the item layout.
        if (viewType == 0) {
            view = inflater.inflate(R.layout.regionpicker_header, viewGroup, false);
        } else {
            view = inflater.inflate(R.layout.regionpicker_item, viewGroup, false);
        }

        return new RegionViewHolder(view);
    }

    /*
   * MISC
   */

    @Override
    public int getItemCount() {
        int size = regions.size();
        // Two header rows are counted when recent regions exist, so 3 recent and 10 editions give
        // 15 rows; with none, the count is just the 10 editions.
        return size > 0 ? size + editions.size() + 2 : editions.size();
    }
}
