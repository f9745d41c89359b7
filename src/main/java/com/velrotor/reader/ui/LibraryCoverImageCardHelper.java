/*
 * Binds one article card of a catalog's library list and builds the intent that opens an article.
 * bind fills the headline, the article's first image and the catalog's front-page preview. The
 * article image prefers a locally stored file over its URL and uses the image's fallback only when
 * no path comes out of that step. The catalog passed to the constructor supplies the preview ratio
 * and preview file for every card this helper binds. createIntent is static and needs no instance.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;

import java.io.File;

/**
 * This class takes care of initialization of all CoverImageForCard views.
 *
 */
public class LibraryCoverImageCardHelper {

    public static final String TAG = LibraryCoverImageCardHelper.class.getSimpleName();

    /**
     * Catalog that supplies the front-page preview and its aspect ratio for every bind call.
     */
    private final Catalog catalog;

    public LibraryCoverImageCardHelper(Catalog catalog) {
        this.catalog = catalog;
    }

    /**
     * Creates an intent for starting DynamicArticleActivity from library view.
     * @param context the context the intent is created from
     * @param customer where the article belongs to
     * @param catalogId that the articles is inserted into
     * @param articleRef  for which id the article has.
     * @return an intent for the DynamicArticleActivity.
     */
    public static Intent createIntent(Context context, String customer, int catalogId, String articleRef) {
        // Adds extras for the customer, catalog, article reference and entry point, plus
        // extra_reorder_article_to_front set to true. It passes no article list.
        Intent intent = new Intent(context, DynamicArticleActivity.class);
        intent.putExtra("extra_customer",customer);
        intent.putExtra("extra_catalog_id",catalogId);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref",articleRef);
        intent.putExtra("extra_from_teaser_or_library", true);
        intent.putExtra("extra_reorder_article_to_front",true);
        return intent;
    }

    private void loadImage(String url, ImageView imageView) {
        // A missing or empty URL leaves the view untouched, so it keeps whatever a recycled holder
        // showed before.
        if (imageView == null || url == null || url.length() <= 0) {
            return;
        }
        Glide.with(Application.getAppContext())
                .load(url)
                .into(imageView);
    }

    public void bind(final Article article, LibraryItemAdapter.LibraryCoverImageViewHolder viewHolder) {

        // A null article leaves the whole card unbound.
        if (article == null) {
            return;
        }

        viewHolder.headline.setText(article.getHeadline());

        if (viewHolder.image != null) {
            if (article.getImages().size() > 0) {
                // Only the first image is used; its own width and height give the aspect ratio.
                Image image = article.getImages().get(0);

                viewHolder.image.setVisibility(View.VISIBLE);
                if (viewHolder.image instanceof TopCropImageView) {
                    viewHolder.image.setScaleType(ImageView.ScaleType.MATRIX);
                }
                if (viewHolder.image instanceof AspectImageView) {
                    ((AspectImageView) viewHolder.image).setAspectRatio(image.getWidth(),image.getHeight());
                }

                // The path stays empty when getUrl() returns null, and the fallback below then
                // takes over.
                String imagePath = "";
                String imageUrlString = image.getUrl();
                if (imageUrlString != null) {
                    String imageFileName = image.getFileName(imageUrlString);
                    File imageFile = Storage.getInstance().getFile(imageFileName);
                    if (imageFile.exists()) {
                        imagePath = "file://" + imageFile.getAbsolutePath();
                    }
                    else {
                        imagePath = imageUrlString;
                    }
                }

                // The fallback stands in only for a missing URL.
                String fallbackUrlString = image.getFallbackUrl();
                if (fallbackUrlString != null && imagePath.length() == 0) {
                    String fallbackFileName = image.getFileName(fallbackUrlString);
                    File fallbackImageFile = Storage.getInstance().getFile(fallbackFileName);
                    if (fallbackImageFile.exists()) {
                        imagePath = "file://" + fallbackImageFile.getAbsolutePath();
                    }
                    else {
                        imagePath = fallbackUrlString;
                    }
                }

                // If the path is still empty here, loadImage does nothing and the view keeps its
                // previous content.
                loadImage(imagePath,viewHolder.image);
            }
            else {
                viewHolder.image.setVisibility(View.GONE);
            }
        }

        // Fill catalog cover image view if there is an it.
        if (viewHolder.frontPageImage != null) {
            //Set ratio before image is resized
            viewHolder.frontPageImage.setAspectRatio(catalog.getWidth(),catalog.getHeight());
            // Page 1 of the preview is read only from storage, and a stored preview is the only
            // way it is shown.
            String fileName = catalog.getPreviewFileName(1);
            File previewImageFile = Storage.getInstance().getFile(fileName);
            if (previewImageFile.exists()) {
                String imagePathString = Application.getAppResources().getString(R.string.file_absolute_path,previewImageFile.getAbsolutePath());
                viewHolder.frontPageImage.setVisibility(View.VISIBLE);
                // Integer.MIN_VALUE for both sides is Glide's original-size marker, so the preview
                // is decoded at full size. The placeholder shows until the preview is ready.
                Glide.with(Application.getAppContext())
                        .load(imagePathString)
                        .override(Integer.MIN_VALUE,Integer.MIN_VALUE)
                        .placeholder(R.drawable.card_front_page_placeholder)
                        .into(viewHolder.frontPageImage);

            }
            else {
                // The preview view is hidden when no preview file is stored.
                viewHolder.frontPageImage.setVisibility(View.GONE);
            }
        }
    }
}
