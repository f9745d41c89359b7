package com.velrotor.reader.ui;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.File;

/**
 * Only the view holder from the last bind call is kept, so one instance binds one card at a time.
 * Every private method reads that field.
 */
public class BookmarkCardHelper {

	public static final String TAG = BookmarkCardHelper.class.getSimpleName();

	private BookmarksContentAdapter.ViewHolder viewHolder;

	private void bindClickListeners(View.OnClickListener cellListener, View.OnClickListener removeListener) {
		viewHolder.itemView.setOnClickListener(cellListener);
		viewHolder.button.setOnClickListener(removeListener);
	}

	/**
	 * The serial executor parses body texts one after another, and they are applied in the order
	 * bind was called.
	 */
	private void setHtmlText(final TextView textView, final String html) {
		new AsyncTask<Void, Void, Spanned>() {

			@Override
			protected Spanned doInBackground(Void... dummy) {
				return Html.fromHtml(html);
			}

			@Override
			protected void onPostExecute(Spanned text) {
				display(text);
			}

			protected void display(Spanned text) {
				if (text.length() > 1200) {
					text = (Spanned) text.subSequence(0, 1199);
				}

				// This is the number of whole lines that fit the current height. For example, 300
				// px divided by 40 px gives 7. It is 0 before layout, and then the body waits for
				// its layout; when the view is shorter than one line, the body is hidden.
				final int maxLines = textView.getHeight() / textView.getLineHeight();

				if (maxLines > 0) {

					// Text equal to what is already shown is not set again.
					if (!textView.getText().equals(text)) {
						textView.setVisibility(View.VISIBLE);
						textView.setMaxLines(maxLines);
						textView.setText(text);
					}
				} else if (textView.getHeight() == 0) {
					final Spanned shown = text;
					textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
						@Override
						public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
							textView.removeOnLayoutChangeListener(this);
							display(shown);
						}
					});
				} else {
					textView.setVisibility(View.GONE);
				}
			}

		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	private void bindArticle(Article article) {

		if (article != null) {

			viewHolder.headline.setText(article.getHeadline());

			// Heading next to article image
			viewHolder.catalogTitle.setText(article.getCatalog().getTitle());


			if (viewHolder.image != null) {
				// getImages joins the large, medium and small lists; loadArticleImage shows the first
				// image of the first of them that is not empty.
				if (article.getImages().size() > 0) {
					loadArticleImage(article, viewHolder.image);
					viewHolder.image.setVisibility(View.VISIBLE);
				} else {
					viewHolder.image.setVisibility(View.GONE);
				}
			}

			if (viewHolder.subtitle != null) {
				String ingress = article.getSubtitle();

				if (ingress != null && ingress.length() > 0) {
					viewHolder.subtitle.setText(article.getSubtitle());
					viewHolder.subtitle.setVisibility(View.VISIBLE);
				} else {
					viewHolder.subtitle.setVisibility(View.GONE);
				}
			}

			//Body content
			if (viewHolder.contentText != null) {
				setHtmlText(viewHolder.contentText, article.getContent());
			}
		}
	}

	private void loadArticleImage(Article article, final ImageView imageView) {

		if (imageView != null) {

			Image img = findArticleImage(article);

			if (img != null) {

				final String url = img.getUrl(Screen.getCurrentSize());
				final String filename = img.getFileName(url);

				// Load the stored copy of the image if it exists
				File file = Storage.getInstance().getFile(filename);
				// A stored copy takes precedence over the network URL, and its path is wrapped in
				// the file_absolute_path string.
				final String imgUrl = file.exists() ? Application.getAppResources().getString(R.string.file_absolute_path, file.getAbsolutePath()) : url;

				imageView.setVisibility(View.VISIBLE);

				if (imageView instanceof AspectImageView) {
					// AspectImageView doesn't know the size of the image unless told. Tell it!
					((AspectImageView) imageView).setAspectRatio(img.getWidth(), img.getHeight());
				}
				Glide.with(Application.getAppContext())
					.load(imgUrl)
					.into(imageView);
			} else {
				imageView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Returns the first image of the first non-empty list, checked in the order large,
	 * medium, small. Returns null when all three are null or empty.
	 */
	private Image findArticleImage(Article article) {

		Image img = null;

		if (article.getLargeImages() != null && article.getLargeImages().size() > 0) {
			img = article.getLargeImages().get(0);
		}

		if (img == null) {
			if (article.getMediumImages() != null && article.getMediumImages().size() > 0) {
				img = article.getMediumImages().get(0);
			}
		}

		if (img == null) {
			if (article.getSmallImages() != null && article.getSmallImages().size() > 0) {
				img = article.getSmallImages().get(0);
			}
		}

		return img;
	}

	public void bind(Article article, BookmarksContentAdapter.ViewHolder viewHolder, View.OnClickListener cellListener, View.OnClickListener removeListener) {

		this.viewHolder = viewHolder;

		bindArticle(article);
		bindClickListeners(cellListener, removeListener);

	}
}
