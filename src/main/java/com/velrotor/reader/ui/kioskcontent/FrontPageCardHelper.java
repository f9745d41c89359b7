/*
 * Binds a front page card for one Provisional and handles its taps. bind sets the image aspect
 * ratio, loads the cover through Glide, and fills each optional view only when the holder found
 * it. A cover tap looks up the catalog off the main thread and opens it in SpreadActivity when it
 * is downloaded, first offering a newer version when the resource flag allows it, and otherwise
 * starts a download. The articles button does the same lookup but opens ArticlesActivity.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.ArticlesActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.android.SystemUtil;

public class FrontPageCardHelper {

    private BaseActivity activity;
    private Provisional provisional;

    public FrontPageCardHelper(BaseActivity activity, Provisional provisional) {
        this.activity = activity;
        this.provisional = provisional;
    }

    public void bind(FrontPageCardViewHolder viewHolder, boolean showArticlesButton) {
        viewHolder.frontPageImage.setAspectRatio(provisional.getImageWidth(), provisional.getImageHeight());

        if (viewHolder.headline != null) {
            viewHolder.headline.setText(provisional.getTitle());
        }

        if (viewHolder.date != null) {
            final String fullTemplate = Application.getAppResources().getString(R.string.cover_card_date);
            final String dateString = DateHelper.formatDate(provisional.getDate(), fullTemplate);
            viewHolder.date.setText(dateString);
        }

        // Integer.MIN_VALUE for both sizes is Glide's original-size marker, so the image is
        // decoded at its full source size instead of the view's measured size.
        Glide.with(Application.getAppContext()).load(provisional.getImageUrl()).override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .placeholder(R.drawable.card_front_page_placeholder).into(viewHolder.frontPageImage);

        if (viewHolder.newBadge != null) {
            // The badge follows provisional.isNew at bind time; showUpdatePrompt later clears the
            // flag and hides the badge when the user picks the new download.
            viewHolder.newBadge.setVisibility(provisional.isNew() ? View.VISIBLE : View.GONE);
        }

        // A new listener is attached on every bind, so a recycled card always acts on its current
        // Provisional.
        viewHolder.cardView.setOnClickListener(new CoverClickListener(activity, provisional, viewHolder.newBadge));

        if (viewHolder.articlesButton != null) {
            viewHolder.articlesButton.setOnClickListener(new ArticlesClickListener(activity, provisional));
            // The listener is attached even when the button is hidden; showArticlesButton controls
            // only visibility.
            viewHolder.articlesButton.setVisibility(showArticlesButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the article list of a downloaded catalog, or starts its download when the catalog is
     * missing or not yet downloaded.
     */
    private class ArticlesClickListener implements View.OnClickListener {

        public ArticlesClickListener(BaseActivity activity, Provisional provisional) {
            FrontPageCardHelper.this.activity = activity;
            FrontPageCardHelper.this.provisional = provisional;
        }

        @Override
        public void onClick(View view) {
            activity.setProgressVisible(true);

            new AsyncTask<Void, Void, Catalog>() {

                // Set in doInBackground and read in onPostExecute; AsyncTask makes writes from the
                // background step visible to the post-execute step.
                public boolean available;

                @Override
                protected Catalog doInBackground(Void... v) {
                    Catalog c = DatabaseHelper.getInstance(Application.getAppContext()).getCatalog(provisional.getCustomer(), provisional.getCatalogId());
                    // available is true only for a stored catalog marked downloaded, and only then
                    // is the Provisional attached to it.
                    available = c != null && c.isDownloaded();
                    if (c != null && available) {
                        c.setProvisional(provisional);
                    }
                    return c;
                }

                @Override
                protected void onPostExecute(Catalog c) {
                    if (available) {
                        Intent intent = new Intent(activity, ArticlesActivity.class);
                        intent.putExtra("extra_customer", c.getCustomer());
                        intent.putExtra("extra_catalog_id", c.getCatalogId());
                        // Request code 1002 identifies this launch when the activity's result
                        // comes back.
                        activity.startActivityForResult(intent, 1002);
                        activity.setProgressVisible(false);
                    } else {
                        activity.downloadCatalog(provisional, "", false, 0);
                    }
                }
            }.execute();
        }
    }

    /**
     * Holds its own activity, Provisional and optional badge view, so it works without a helper
     * instance.
     */
    public static class CoverClickListener implements View.OnClickListener {

        private final Provisional provisional;
        private final BaseActivity activity;
        private final View badgeView;

        public CoverClickListener(BaseActivity activity, Provisional provisional, View badgeView) {
            this.provisional = provisional;
            this.activity = activity;
            this.badgeView = badgeView;
        }

        /**
         * True only when a version is stored and it is older than the Provisional's. A stored 3
         * against 5 gives true, a stored 0 gives false whatever the Provisional says, and equal
         * versions give false.
         */
        private boolean isUpdateRequired(Catalog catalog) {
            int storedVersion = catalog.getVersion();
            return storedVersion > 0 && storedVersion < provisional.getVersion();
        }

        /**
         * The positive button discards the stored copy and reopens through onClick after deletion.
         * The negative button, a tap outside or back all download with the same arguments as the
         * not-downloaded path, without deleting anything.
         */
        protected void showUpdatePrompt(final Catalog catalog) {
            Resources r = Application.getAppResources();
            AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
            alertDialog.setTitle(r.getString(R.string.new_version_download_prompt_title));
            alertDialog.setMessage(r.getString(R.string.new_version_download_prompt_message));
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, r.getString(R.string.download_new), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // The new flag is cleared and the badge refreshed before deletion, so both
                    // changes hold even if deletion later fails.
                    provisional.setNew(false);
                    if (badgeView != null) {
                        badgeView.setVisibility(provisional.isNew() ? View.VISIBLE : View.GONE);
                    }
                    deleteCatalog(catalog);
                }
            });
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, r.getString(R.string.keep), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    activity.downloadCatalog(provisional, null, false, 0);
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.downloadCatalog(provisional, null, false, 0);
                }
            });
            alertDialog.show();
        }

        /**
         * Runs DownloadManager.deleteCatalog off the main thread. On success it calls
         * onClick(null), which ignores its view argument and repeats the lookup, so the catalog's
         * state after deletion decides between opening and downloading. On failure it shows a
         * toast naming the catalog.
         */
        protected void deleteCatalog(final Catalog catalog) {
            new AsyncTask<Void, Void, Boolean>() {

                protected Boolean doInBackground(Void... v) {
                    return new DownloadManager().deleteCatalog(catalog);
                }

                @Override
                protected void onPostExecute(Boolean deletionSuccess) {
                    if (deletionSuccess) {
                        onClick(null);
                    } else {
                        Toast.makeText(activity, Application.getAppResources().getString(
                                R.string.error_deleting_catalog, catalog.getTitle()), Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }

        @Override
        public void onClick(View view) {
            activity.setProgressVisible(true);

            new AsyncTask<Void, Void, Catalog>() {

                public boolean available;

                @Override
                protected Catalog doInBackground(Void... v) {
                    Catalog c = DatabaseHelper.getInstance(Application.getAppContext()).getCatalog(provisional.getCustomer(), provisional.getCatalogId());
                    available = c != null && c.isDownloaded();
                    if (c != null && available) {
                        c.setProvisional(provisional);
                    }
                    return c;
                }

                @Override
                protected void onPostExecute(Catalog c) {
                    if (available) {
                        // The prompt is offered only when the use_new_version_download_prompt
                        // resource is true and isUpdateRequired holds; otherwise the stored copy
                        // opens directly.
                        boolean usePrompt = Application.getAppResources().getBoolean(R.bool.use_new_version_download_prompt);
                        if (usePrompt && isUpdateRequired(c)) {
                            showUpdatePrompt(c);
                        } else {
                            Intent intent = new Intent(activity, SpreadActivity.class);
                            // REORDER_TO_FRONT brings an existing SpreadActivity instance forward
                            // instead of stacking a new one.
                            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                            intent.putExtra("com.velrotor.reader.catalog", c);
                            intent.putExtra("com.velrotor.reader.provisional", provisional);
                            activity.startActivityForResult(intent, 1003);
                            if (SystemUtil.shouldFinishActivity()) {
                                activity.finish();
                            }
                            activity.setProgressVisible(false);
                        }
                    } else {
                        activity.downloadCatalog(provisional, null, false, 0);
                    }
                }
            }.execute();
        }
    }
}
