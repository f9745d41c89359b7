/*
 * Fills a cover card from a teaser and its provisional, and decides where a tap on the card leads.
 * bindTeaser sets the date, a today-only title, the headline, the teaser image with its scale type
 * and the provisional's front page image. The card's click listener loads the teaser's catalog on
 * a background thread. It opens the article screen only if that catalog holds the teaser's
 * article, and otherwise asks the activity to open the catalog. A tap on the front page image goes
 * to a separate cover listener.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.kioskcontent.CoverImageCardViewHolder;
import com.velrotor.reader.ui.kioskcontent.FrontPageCardHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;

public class CoverImageCardHelper {

    public static final String logTag = CoverImageCardHelper.class.getSimpleName();

    /**
     * Starts the article screen, shows or hides progress and opens catalogs.
     */
    final BaseActivity activity;
    /**
     * Supplies the front page image and size and is attached to an accessible catalog.
     */
    final Provisional provisional;

    public CoverImageCardHelper(BaseActivity activity, Provisional provisional) {
        this.activity = activity;
        this.provisional = provisional;
    }

    /**
     * Builds the article screen intent from the teaser's customer, catalog id and article
     * reference, with the two flags for an open coming from a teaser.
     */
    final Intent createArticleIntent(final String customerId, final int catalogId, final String teaserRef) {
        final Intent intent = new Intent(activity, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", customerId);
        intent.putExtra("extra_catalog_id", catalogId);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", teaserRef);
        intent.putExtra("extra_from_teaser_or_library", true);
        intent.putExtra("extra_reorder_article_to_front", true);
        return intent;
    }

    private void loadImage(final String url, final ImageView imageView) {

        // Loads nothing for a missing view or a null or empty URL, leaving the view as it was.
        if (imageView != null && url != null && url.length() > 0) {
            Glide.with(Application.getAppContext())
                    .load(url)
                    .into(imageView);
        }
    }

    private void bindClickListeners(final Teaser teaser, CoverImageCardViewHolder holder) {

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap does nothing when no teaser was bound.
                if (teaser != null) {

                    // Progress shows before the background lookup; only the accessible branch
                    // below hides it here.
                    activity.setProgressVisible(true);

                    new AsyncTask<Void, Integer, Catalog>() {

                        // Set in doInBackground and read in onPostExecute; AsyncTask makes the
                        // background write visible on the UI thread.
                        public boolean isAccessible;

                        protected Catalog loadCatalog(Void[] params) {

                            final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(Application.getAppContext());
                            final Catalog catalog = databaseHelper.getCatalog(teaser.getCustomer(), teaser.getCatalogId());
                            // Accessible means the catalog exists locally and contains the
                            // teaser's article reference.
                            isAccessible = (catalog != null && catalog.hasArticle(teaser.getArticleRef()));

                            if (catalog != null && isAccessible) {
                                catalog.setProvisional(provisional);
                            }

                            return catalog;
                        }

                        protected void openCatalog(Catalog catalog) {

                            if (isAccessible) {
                                Intent intent = createArticleIntent(teaser.getCustomer(), teaser.getCatalogId(), teaser.getArticleRef());
                                // The result comes back to the activity with request code 1002.
                                activity.startActivityForResult(intent, 1002);
                                activity.setProgressVisible(false);
                            } else {
                                // Runs when the catalog is missing or lacks the article.
                                activity.openCatalog(provisional, teaser.getArticleRef(), true, 0);
                            }
                        }

                        @Override
                        protected Catalog doInBackground(Void[] params) {
                            return loadCatalog(params);
                        }

                        @Override
                        protected void onPostExecute(Catalog catalog) {
                            openCatalog(catalog);
                        }

                    }.execute();
                }
            }
        });

        if (holder.frontPageImage != null) {
            // Bound only when the layout has a front page image view.
            holder.frontPageImage.setOnClickListener(new FrontPageCardHelper.CoverClickListener(activity, provisional, null));
        }
    }

    private void bindTeaser(final Teaser teaser, CoverImageCardViewHolder holder) {

        // With a null teaser nothing is bound, so the holder keeps its earlier content.
        if (teaser != null) {

            String date;
            // The pattern comes from the kiosk_date string resource, and the first letter is
            // capitalized.
            date = DateHelper.formatDate(teaser.getPublished(), Application.getAppResources().getString(R.string.kiosk_date));
            holder.date.setText(StringHelper.capitalizeFirst(date));
            // INVISIBLE rather than GONE keeps the title's space, so the layout does not shift
            // between days.
            holder.title.setVisibility((DateHelper.getToday().equals(teaser.getPublishedDay())) ? View.VISIBLE : View.INVISIBLE);
            holder.headline.setText(teaser.getHeadline());

            if (holder.image != null) {

                if (teaser.getImageUrl() != null && teaser.getImageUrl().length() > 0) {

                    holder.image.setVisibility(View.VISIBLE);

                    // A crop rect means FIT_CENTER, and a TopCropImageView without one gets
                    // MATRIX; any other view keeps its current scale type.
                    if (teaser.getCropRect() != null) {
                        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (holder.image instanceof TopCropImageView) {
                        holder.image.setScaleType(ImageView.ScaleType.MATRIX);
                    }

                    // Passes the teaser's image width and height to the view before the image
                    // loads.
                    if (holder.image instanceof AspectImageView) {
                        ((AspectImageView) holder.image).setAspectRatio(teaser.getImageWidth(), teaser.getImageHeight());
                    }

                    loadImage(teaser.getImageUrl(), holder.image);
                } else {
                    // With no image URL the view is removed from the layout.
                    holder.image.setVisibility(View.GONE);
                }
            }

            if (holder.frontPageImage != null) {
                holder.frontPageImage.setAspectRatio(provisional.getFrontPageWidth(), provisional.getFrontPageHeight());
                // Integer.MIN_VALUE is Glide's SIZE_ORIGINAL, so the front page loads at full size
                // with a placeholder until it arrives.
                Glide.with(Application.getAppContext())
                        .load(provisional.getFrontPageUrl())
                        .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                        .placeholder(R.drawable.card_front_page_placeholder)
                        .into(holder.frontPageImage);
            }
        }
    }

    /**
     * Binds content first, then the click listeners.
     */
    public void bind(Teaser teaser, CoverImageCardViewHolder holder) {
        bindTeaser(teaser, holder);
        bindClickListeners(teaser, holder);
    }
}
