/*
 * Shows a card offering a demo catalog. bind stores the Provisional and callback and wires the
 * close, open and card clicks; bindContent then fills the text and image, and applyColors picks
 * contrast colors from the accent color. Clicking the card downloads the catalog and asks the
 * callback to remove the card one second later, while the close button removes it at once. The
 * fields hold only the latest bind's values and are read when a click happens.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.res.Resources;
import android.os.Handler;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;

public class DemoCardHelper {

	private static final String tag = DemoCardHelper.class.getSimpleName();

	/**
	 * Created anew in each bind on the calling thread; its only job is to schedule the delayed
	 * removal.
	 */
	private Handler handler;
    private BaseActivity activity;
    private Provisional provisional;
    /**
     * Read at click time through DemoCardHelper.this, so clicks on any bound holder use the
     * callback from the most recent bind.
     */
    private RemoveDemoCallback removeCallback;

	public DemoCardHelper(BaseActivity activity) {
        this.activity = activity;
	}

    /**
     * Does nothing when provisional is null, leaving the card's text and image as they were.
     */
    private void bindContent(final DemoCardViewHolder holder) {
        if (provisional != null) {
            final String myPublications = ResourcesUtilities.getString(R.string.navdrawer_item_my_publications);
            holder.cardText.setText(Application.getAppResources().getString(R.string.demo_card_text, provisional.getTitle(), myPublications));

            applyColors(holder);

            holder.issueImage.setAspectRatio(provisional.getImageWidth(), provisional.getImageHeight());

            // The loaded drawable is set by hand in a SimpleTarget, and the view is then
            // invalidated to request a redraw.
            Glide.with(activity).load(provisional.getImageUrl()).placeholder(R.drawable.card_front_page_placeholder).into(new SimpleTarget<GlideDrawable>() {
                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> glideAnimation) {
                    holder.issueImage.setImageDrawable(resource);
                    holder.issueImage.invalidate();
                }
            });
        }
    }

    private void applyColors(DemoCardViewHolder holder) {
        Resources r = Application.getAppResources();
        int themeLightColor = r.getColor(R.color.White);
		int themeDarkColor = r.getColor(R.color.Black);
		int accentColor = r.getColor(R.color.theme_accent_1);

		// Text and buttons take the light color on a dark accent and the dark color otherwise.
		if (UIHelper.isDarkColor(accentColor)) {
			holder.cardText.setTextColor(themeLightColor);
			holder.openButton.setTextColor(themeLightColor);
			holder.closeButton.setTextColor(themeLightColor);
		} else {
			holder.cardText.setTextColor(themeDarkColor);
			holder.openButton.setTextColor(themeDarkColor);
			holder.closeButton.setTextColor(themeDarkColor);
		}

        final float alpha = 0.2f;
        final float saturation = 0.25f;
		// The download row is judged on the adjusted accent, so its icon and text color can differ
		// from the choice made above for the card text.
		accentColor = UIHelper.adjustColor(accentColor);
		holder.issueImage.setColorFilter(UIHelper.createColorFilter(accentColor, saturation, alpha));

		if (UIHelper.isDarkColor(accentColor)) {
			holder.downloadImage.setImageResource(R.drawable.ic_file_download_white_24dp);
			holder.downloadText.setTextColor(themeLightColor);
		} else {
			holder.downloadImage.setImageResource(R.drawable.ic_file_download_black_24dp);
			holder.downloadText.setTextColor(themeDarkColor);
		}
	}

	public void bind(final DemoCardViewHolder holder, RemoveDemoCallback removeCallback, Provisional provisional) {
        this.provisional = provisional;
		handler = new Handler();
		this.removeCallback = removeCallback;

        if (provisional != null) {
            holder.issueImage.setAspectRatio(this.provisional.getImageWidth(), this.provisional.getImageHeight());
        }

        holder.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DemoCardHelper.this.removeCallback.onRemove();
            }
        });

		holder.openButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // Delegates to the card's own listener, so both paths run the same download and
                // removal.
                holder.demoCard.callOnClick();
			}
		});

		holder.demoCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The preference is stored before the download is even requested.
				ReaderPreferenceUtilities.setBooleanPreference("has_demo_catalog_been_downloaded", true);
				// Open demo catalog
                activity.setProgressVisible(true);
                activity.downloadCatalog(DemoCardHelper.this.provisional, null, false, 1);
				// The card is removed from the content after a delay
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
                        if (DemoCardHelper.this.removeCallback != null) {
                            DemoCardHelper.this.removeCallback.onRemove();
                        }
					}
				}, 1000);
			}
		});

        bindContent(holder);
	}

	/**
	 * Implemented by the owner of the card list to take the demo card out; it is called from the
	 * close button and after a card click.
	 */
	public interface RemoveDemoCallback {
		void onRemove();
	}
}
