/*
 * Fills a front-page card with a horizontal strip of page images, leaving out the first page, and
 * opens the tapped page. Tapping an image shows the activity's progress indicator and loads the
 * provisional's catalog from the database on a background thread. Back on the main thread, it
 * either starts SpreadActivity at that page number when the catalog is available, or asks the
 * activity to download the catalog for that page. The outer provisional is shared by the strip's
 * adapter and every click task.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.view.DividerItemDecoration;

import java.util.Arrays;

public class SectionsCardHelper {

  private Activity activity;
  private LinearLayoutManager layoutManager;
  Provisional provisional;

  public SectionsCardHelper(Activity activity, Provisional provisional) {
    this.activity = activity;
    this.provisional = provisional;
  }

  public void setUpFrontPage(FrontPageCardViewHolder frontPageCardViewHolder) {
    layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
    frontPageCardViewHolder.sectionsRecyclerView.setLayoutManager(layoutManager);
    if (frontPageCardViewHolder.sectionsRecyclerView.getItemDecorationCount() == 0) {
      // A recycled holder's strip already has its divider
      frontPageCardViewHolder.sectionsRecyclerView.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), DividerItemDecoration.HORIZONTAL));
    }
    // The adapter is rebuilt from the provisional's current front pages each time the card is set
    // up.
    frontPageCardViewHolder.sectionsRecyclerView.setAdapter(new SectionsAdapter(activity, provisional.getFrontPages()));
  }



  class SectionsAdapter extends RecyclerView.Adapter<SectionsAdapter.ViewHolder> {

    final Activity activity;
    private final Provisional.FrontPage[] pages;

    public SectionsAdapter(Activity activity, Provisional.FrontPage[] pages) {
      this.activity = activity;
      // Drops the first page when there are several: four pages show the pages at indexes 1 to 3.
      // A single page, or an empty array, is kept as is.
      this.pages = pages.length>1? Arrays.copyOfRange(pages, 1, pages.length) : pages;
      // Stable ids come from getItemId, so page numbers are expected to be distinct within one
      // strip.
      setHasStableIds(true);
    }



    private View.OnClickListener createClickListener(final Provisional.FrontPage page) {
      return new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (page != null) {
            ((BaseActivity) activity).setProgressVisible(true);
            //gets the catalog and open the page.
            new AsyncTask<Void, Void, Catalog>() {

              // Written in doInBackground and read in onPostExecute, which AsyncTask runs after
              // the background work ends, so the main thread sees the value for this same catalog.
              public boolean catalogAvailable;

              protected Catalog loadCatalog(Void... params) {
                Catalog catalog = DatabaseHelper.getInstance(Application.getAppContext()).getCatalog(provisional.getCustomer(), provisional.getCatalogId());
                // A catalog that exists but is not available is treated the same as a missing one.
                catalogAvailable = (catalog != null && catalog.isAvailable());
                if (catalog != null && catalogAvailable) {
                  // The provisional is attached only to a usable catalog, which is the one handed
                  // to SpreadActivity.
                  catalog.setProvisional(provisional);
                }
                return catalog;
              }

              // Runs on the main thread through onPostExecute. A missing or unavailable catalog
              // leads to a download request carrying the same page number, so the tap still
              // targets that page.
              protected void onCatalogLoaded(Catalog catalog) {
                if (catalogAvailable) {
                  Intent spreadActivity = new Intent(activity, SpreadActivity.class);
                  spreadActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                  spreadActivity.putExtra("com.velrotor.reader.catalog", catalog);
                  spreadActivity.putExtra("com.velrotor.reader.provisional", provisional);
                  // The tapped page's number tells SpreadActivity where to start.
                  spreadActivity.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page.getPageNumber());
                  activity.startActivity(spreadActivity);
                  if (SystemUtil.shouldFinishActivity()) {
                    activity.finish();
                  }
                } else {
                  ((BaseActivity) activity).downloadCatalog(provisional, null, false, page.getPageNumber());
                }
              }

              @Override
              protected Catalog doInBackground(Void... params) {
                return loadCatalog(params);
              }

              @Override
              protected void onPostExecute(Catalog catalog) {
                onCatalogLoaded(catalog);
              }
            }.execute();
          }
        }
      };
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      // The page image is then loaded with Glide at its original size, since Glide reads
      // Integer.MIN_VALUE as its original-size marker, with a transparent placeholder shown
      // meanwhile.
      Provisional.FrontPage page = pages[position];

      //Set front page image
      Glide.with(Application.getAppContext())
              .load(page.getImageUrl())
              .placeholder(R.drawable.card_front_page_placeholder_transparent)
              .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
              .into(holder.image);

      //If there is no other pages, don't do padding on the front page image
      if (pages.length == 1) {
        // This happens when the provisional had one or two front pages, since two pages shrink to
        // one after the first is dropped.
        holder.image.setPadding(0, 0, 0, 0);
      }
      // A new listener per bind makes a recycled holder open the page it currently shows, not the
      // one it showed before.
      holder.image.setOnClickListener(createClickListener(page));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.section_overview_image_layout, parent, false);
      return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
      return pages.length;
    }

    @Override
    public long getItemId(int position) {
      // The page number doubles as the stable id, so identical page numbers would collide.
      return pages[position].getPageNumber();
    }

    class ViewHolder extends RecyclerView.ViewHolder {

      public ImageView image;

      public ViewHolder(View view) {
        super(view);
        // Expects section_overview_image_layout to contain a front_page_image view.
        image = (ImageView) view.findViewById(R.id.front_page_image);
      }

    }
  }
}
