/*
 * Opens the article behind a tapped teaser, off the main thread. doInBackground loads the teaser's
 * catalog from the database and records in inCatalog whether it holds the teaser's article.
 * onPostExecute then starts the article screen through the helper's intent if it does, or asks the
 * helper's activity to open the catalog if it does not.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;

import com.velrotor.reader.Application;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;

    class ArticleLookupTask extends AsyncTask<Void, Void, Catalog> {
        public boolean inCatalog;
        final ArticleTeaserCardHelper helper;
        final Teaser teaser;

        ArticleLookupTask(final ArticleTeaserCardHelper helper, final Teaser teaser) {
            super();
            this.helper = helper;
            this.teaser = teaser;
        }

        @Override
        protected Catalog doInBackground(Void... dummy) {
            final DatabaseHelper db = DatabaseHelper.getInstance(Application.getAppContext());
            final Catalog catalog = db.getCatalog(this.teaser.getCustomer(), this.teaser.getCatalogId());

            // False when the catalog is missing or lacks the article; onPostExecute reads this
            // flag rather than its catalog argument to choose a path.
            this.inCatalog = ((catalog != null) && (catalog.hasArticle(this.teaser.getArticleRef())));

            // The helper's provisional is set on the catalog only when the article was found.
            if (catalog != null && this.inCatalog) {
                // The catalog is present and it has the article we are trying to open
                catalog.setProvisional(this.helper.provisional);
            }
            return catalog;
        }


        @Override
        protected void onPostExecute(Catalog catalog) {
            if (inCatalog) {
                final Intent i =
                        this.helper.createArticleIntent(this.teaser.getCustomer(), this.teaser.getCatalogId(), this.teaser.getArticleRef());
                // Request code 1002; the progress indicator is hidden only on this path.
                this.helper.activity.startActivityForResult(i, 1002);
                this.helper.activity.setProgressVisible(false);
            } else {
                // The catalog is opened with the provisional and the article reference instead.
                this.helper.activity.openCatalog(this.helper.provisional, this.teaser.getArticleRef(), false, 0);
            }
        }
    }
