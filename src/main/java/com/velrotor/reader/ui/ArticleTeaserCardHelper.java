/*
 * Binds a Teaser to a TeaserCardViewHolder: label, headline, page, image and HTML body, with the
 * text column re-weighted by whether an image is shown. Body HTML is parsed on the thread pool,
 * and a view tag drops results for views bound again since. applyReadState dims and greys read
 * teasers when a boolean resource enables it. A tap runs ArticleLookupTask, which uses this
 * helper's provisional, activity and createArticleIntent.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.ui.kioskcontent.TeaserCardViewHolder;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;

/**
 * Holds the logic of card teaser.
 */
public class ArticleTeaserCardHelper {

	public static final String TAG = ArticleTeaserCardHelper.class.getSimpleName();
	/**
	 * Created on first use by getGrayFilter and shared by every image this helper greys.
	 */
	private ColorMatrixColorFilter grayFilter;
	/**
	 * Handed by ArticleLookupTask to the looked-up catalog or to openCatalog.
	 */
	final Provisional provisional;

	/**
	 * Saturation 0 removes all colour; the filter is built once and reused.
	 */
	private ColorMatrixColorFilter getGrayFilter() {
		if (grayFilter == null) {
			ColorMatrix grayAll = new ColorMatrix();
			grayAll.setSaturation(0);
			grayFilter = new ColorMatrixColorFilter(grayAll);
		}
		return grayFilter;
	}

	/**
	 * Used by ArticleLookupTask to start the article or catalog and to hide progress.
	 */
	final BaseActivity activity;
	/**
	 * Pixel height of the text column, or MATCH_PARENT when the dimension is not positive.
	 */
	private final int textLayoutHeight;


	public ArticleTeaserCardHelper(BaseActivity activity, Provisional provisional) {
		this.activity = activity;
		this.provisional = provisional;

		int minCardHeight = Application.getAppResources().getDimensionPixelSize(R.dimen.teaser_card_text_layout_height);
		// Non-positive heights fall back to -1 (MATCH_PARENT)
		textLayoutHeight = (minCardHeight <= 0) ? LinearLayout.LayoutParams.MATCH_PARENT :  minCardHeight;
	}


    /**
     * extra_type is always 1 and the teaser-or-library flag always true for intents built here.
     */
    final Intent createArticleIntent(String customer, int catalogId, String articleRef) {
        Intent i = new Intent(activity, DynamicArticleActivity.class);
        i.putExtra("extra_customer", customer);
        i.putExtra("extra_catalog_id", catalogId);
        i.putExtra("extra_type", 1);
        i.putExtra("extra_article_ref", articleRef);
        i.putExtra("extra_from_teaser_or_library", true);
        return i;
    }

	/**
	 * Clearing the filter matters because the same ImageView may be bound again to an unread
	 * teaser.
	 */
	private void setGrayscale(ImageView imageView, boolean isGrayscale) {
		if (isGrayscale) {
			imageView.setColorFilter(getGrayFilter());
		} else {
			imageView.setColorFilter(null);
		}
	}

	/**
	 * Parsing runs on the thread pool, and the result is applied in onPostExecute on the main
	 * thread, unless the view has since been bound to another text. Text longer than 1200
	 * characters is cut to its first 1199, and an empty result hides the view.
	 */
	private void setHtmlText(final TextView textView, final String html) {
		// The tag names the string this view now waits for; onPostExecute compares by reference,
		// so a rebind with another string or a null tag drops this result.
		textView.setTag(html);
		new AsyncTask<Void, Void, Spanned>() {

			@Override
			protected Spanned doInBackground(Void... dummy) {
				return Html.fromHtml(html);
			}

			@Override
			protected void onPostExecute(Spanned text) {
				if (textView.getTag() == html) {
					display(text);
				}
			}

			protected void display(Spanned text) {
				if (text.length() > 1200) {
					// For example, a 1500-character text keeps indices 0 to 1198, which is 1199
					// characters.
					text = (Spanned) text.subSequence(0, 1199);
				}

				if (text.length() > 0 ) {
					textView.setVisibility(View.VISIBLE);
					textView.setText(text);
				} else {
					textView.setVisibility(View.GONE);
				}
			}

		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void loadImage(String url, ImageView imageView) {
		// A null or empty url leaves the view showing whatever it held before.
		if (imageView != null && url != null && url.length() > 0) {
			Glide.with(Application.getAppContext())
				.load(url)
				.into(imageView);

		}
	}

	/**
	 * The listener is replaced on each bind, and with a null teaser a tap does nothing.
	 */
	private void bindClickListener(final Teaser teaser, TeaserCardViewHolder holder) {
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (teaser != null) {
					// The lookup runs on the thread pool so the database read stays off the main
					// thread.
					new ArticleLookupTask(ArticleTeaserCardHelper.this, teaser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}
		});
	}


	private void bindTeaserContent(Teaser teaser, TeaserCardViewHolder holder) {
		if (teaser != null) {

			if (holder.labelView != null) {
				holder.labelView.setVisibility(View.VISIBLE);

				// An empty label falls back to the R.string.article text.
				if (!TextUtils.isEmpty(teaser.getLabel())) {
					holder.labelView.setText(teaser.getLabel());
				} else {
					holder.labelView.setText(Application.getAppResources().getString(R.string.article));
				}
			}

			holder.titleView.setText(teaser.getHeadline());

			if (holder.pageView != null) {
				holder.pageView.setText(Application.getAppResources().getString(R.string.page, teaser.getPage()));

				// Debuggable builds append body length, image flag and priority, e.g. a
				// 350-character body with an image and priority 2 adds ",b350,i1,p2".
				if (Application.isDebuggable()) {
					boolean hasImages = teaser.getImageUrl() != null && teaser.getImageUrl().length() > 0;
					holder.pageView.setText(Application.getAppResources().getString(R.string.page, teaser.getPage())
							+ ",b" + (teaser.getBodyText() != null ? teaser.getBodyText().length() : 0)
							+ ",i" + (hasImages ? 1 : 0)
							+ ",p" + teaser.getPriority());
				}
			}


			if (holder.imageView != null) {
				//Toggle the layout of the card depending on if a teaser has an image or not.
				if (teaser.getImageUrl() != null && teaser.getImageUrl().length() > 0) {

					holder.imageView.setVisibility(View.VISIBLE);
					if (holder.textLayout != null) {
						// Width 0 lets LinearLayout split space by weight; the text gets 6 here
						// and 10 without an image, so it widens when the image is gone.
						LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(0, textLayoutHeight, 6);
						holder.textLayout.setLayoutParams(layoutParameters);
					}

					// With a crop rect the image is fitted; without one only a TopCropImageView
					// switches to MATRIX, and other views keep their scale type.
					if (teaser.getCropRect() != null) {
						holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					} else if (holder.imageView instanceof TopCropImageView) {
						//If image has no crop rect, ensure image is anchored at the top
						holder.imageView.setScaleType(ImageView.ScaleType.MATRIX);
					}

					if (holder.imageView instanceof AspectImageView) {
						// AspectImageView doesn't know the size of the image unless told. Tell it!
						((AspectImageView) holder.imageView).setAspectRatio(teaser.getImageWidth(), teaser.getImageHeight());
					}

					loadImage(teaser.getImageUrl(), holder.imageView);
				} else {
					holder.imageView.setVisibility(View.GONE);
					if (holder.textLayout != null) {
						LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(0, textLayoutHeight, 10);
						holder.textLayout.setLayoutParams(layoutParameters);
					}
				}
			}

			if (holder.subtitle != null) {
				holder.subtitle.setVisibility(View.GONE);
			}


			if (holder.bodyView != null) {
				final String text = teaser.getBodyText();
				// The literal string "null" is treated like an empty body.
				if (text != null && text.length() > 0 && !text.equals("null")) {
					holder.bodyView.setVisibility(View.VISIBLE);
					setHtmlText(holder.bodyView, text);
				} else {
					// A null tag makes any parse still pending for this view discard its result.
					holder.bodyView.setTag(null);
					holder.bodyView.setVisibility(View.GONE);
				}
			}
		}


		// Runs even for a null teaser; applyReadState then does nothing.
		applyReadState(teaser, holder);
	}

	/**
	 * Content is bound first, then the click listener for the same teaser.
	 */
	public void bind(Teaser teaser, TeaserCardViewHolder holder) {
		bindTeaserContent(teaser, holder);
		bindClickListener(teaser, holder);

	}

	/**
	 * Read teasers get alpha 0.5, others 1. When the resource flag is false, alpha and filters are
	 * left untouched.
	 */
	public void applyReadState(Teaser teaser, TeaserCardViewHolder holder) {
		if (teaser != null) {
			if (Application.getAppResources().getBoolean(R.bool.should_dim_read_articles)) {
				boolean isArticleRead = teaser.isRead();

				if (holder.labelView != null) {
					holder.labelView.setAlpha(isArticleRead ? .5f : 1.f);
				}
				if (holder.titleView != null) {
					holder.titleView.setAlpha(isArticleRead ? .5f : 1.f);
				}
				if (holder.pageView != null) {
					holder.pageView.setAlpha(isArticleRead ? .5f : 1.f);
				}

				//The second check is to ensure we don't grayscale the placeholder image
				if (holder.imageView != null && teaser.getImageUrl() != null && teaser.getImageUrl().length() > 0) {
					setGrayscale(holder.imageView, isArticleRead);
				}

				if (holder.bodyView != null) {
					holder.bodyView.setAlpha(isArticleRead ? .5f : 1.f);
				}
			}
		}
	}

}
