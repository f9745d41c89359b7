/*
 * Renders one category card in a kiosk list: bind takes the category name at a position, styles
 * its header from a JSON color map read from resources, and fills the card's nested vertical list
 * with the teasers filtered to that category. The color map is parsed once in the constructor and
 * shared by every bind. refreshAdapter only works on a holder that bind has already given an
 * adapter.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.view.DividerItemDecoration;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CategoryListCardHelper {

    private static final String tag = CategoryListCardHelper.class.getSimpleName();

    /**
     * Maps a category name to a color string; it is empty when the resource string fails to parse,
     * so every header then takes the grey fallback.
     */
    private JSONObject colorMap;
    private BaseActivity activity;
    private LinearLayoutManager layoutManager;
    private final Provisional provisional;
    private final List<String> categoryNames;
    private final List<Teaser> teasers;

    public CategoryListCardHelper(BaseActivity activity, Provisional provisional, List<String> categories, List<Teaser> teasers) {
        this.activity = activity;
        this.provisional = provisional;
        this.categoryNames = categories;
        this.teasers = teasers;
        String colors = Application.getAppResources().getString(R.string.category_colors);
        try {
            colorMap = new JSONObject(colors);
        } catch (JSONException e) {
            L.error(tag, e.getMessage(), e);
            // No colors will be parsed
            colorMap = new JSONObject();
        }
    }

    public void bind(int position, CategoryListCardViewHolder viewHolder, boolean trackScrollingPressure) {
        // position indexes categoryNames, so it must be below that list's size.
        String category = categoryNames.get(position);

        // Header
        if (!TextUtils.isEmpty(category)) {
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.title.setText(category);
            // optString returns an empty string for a missing key, which sends that category to
            // the else branch.
            String color = colorMap.optString(category);
            if (!TextUtils.isEmpty(color)) {
                // Set the text and background color
                int backgroundColor = Color.parseColor(color);
                boolean isDarkBackground = UIHelper.isDarkColor(backgroundColor);
                // Text is white on a background that UIHelper reports as dark, and the theme's
                // primary color otherwise.
                viewHolder.title.setTextColor(isDarkBackground ? Color.WHITE : Application.getAppResources().getColor(R.color.theme_primary));
                viewHolder.title.setBackgroundColor(backgroundColor);
            } else {
                // Use background color from res
                viewHolder.title.setTextColor(Application.getAppResources().getColor(R.color.theme_primary));
                viewHolder.title.setBackgroundResource(R.color.lighter_grey);
            }
            L.debug(tag, "Section color for category " + category + " is " + color);
        } else {
            // Hide the text view when there is no category name
            viewHolder.title.setVisibility(View.GONE);
        }

        // List
        List<Teaser> teasers = GetTeaserContent.filterByCategory(category, this.teasers);
        // Each bind makes a fresh layout manager and adapter, so a recycled holder never keeps the
        // previous category's list.
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        viewHolder.recyclerView.setLayoutManager(layoutManager);
        if (viewHolder.recyclerView.getItemDecorationCount() == 0) {
            // A recycled holder's list already has its divider
            viewHolder.recyclerView.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), DividerItemDecoration.VERTICAL));
        }
        viewHolder.recyclerView.setAdapter(new TeaserListAdapter(activity, provisional, teasers, trackScrollingPressure));
    }

    /**
     * Needs a prior bind on this holder, because getAdapter returns null until setAdapter has run.
     */
    public void refreshAdapter(CategoryListCardViewHolder viewHolder) {
        viewHolder.recyclerView.getAdapter().notifyDataSetChanged();
    }
}
