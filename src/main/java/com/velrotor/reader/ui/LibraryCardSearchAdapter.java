/*
 * Shows library search results in a RecyclerView, with each item's sticky-header id set to its
 * article's catalog id so that results are grouped by catalog. Each card shows a headline, the
 * catalog title, an optional cover image, a subtitle and an HTML excerpt. The cover comes from the
 * largest image size available and is loaded by Glide from local storage. The excerpt is parsed
 * off the main thread and clipped to the lines the view can hold. Tapping a card opens
 * DynamicArticleActivity with the article's identity and all results from the same customer and
 * catalog. Binding, headers and clicks all read the shared articles list; setArticles and clear
 * replace it and notify the view.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.storage.Storage;

import java.io.File;
import java.util.ArrayList;

/**
 * This class take care of showing a list card results, as response from searching in the library.
 *
 */
public class LibraryCardSearchAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter {

    /**
     * Binding, headers and clicks all read this list. The constructor and setArticles keep the
     * caller's list by reference, so a caller that edits that list later must notify the adapter
     * itself.
     */
    public ArrayList<Article> articles = new ArrayList<>();
    /**
     * Guards the card click handler. It is set before the intent is built and reset right after
     * startActivity returns, within the same call.
     */
    private boolean clickLocked = false;
    /**
     * Context that builds and starts the article intent when a card is tapped.
     */
    public Activity activity;

    /**
     * The list must not be null, because getItemCount reads its size.
     */
    public LibraryCardSearchAdapter(ArrayList<Article> articles, Activity activity) {
        this.activity = activity;
        this.articles = articles;
    }

    @Override
    public long getHeaderId(int position) {
        // Using the catalog id as the header id lets neighbouring articles from one catalog share
        // a single header.
        return articles.get(position).getCatalogId();
    }

    @Override
    public LibrarySearchHeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        // The view is inflated with the parent's layout params but not attached to it, because the
        // caller adds the view itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_header_layout,parent,false);
        return new LibrarySearchHeaderViewHolder(v);
    }

    /**
     * Get all articles in a list for specific catalog_id and customer, without
     * other articles from other catalogs.
     * @param customer the customer the articles must belong to
     * @param catalogId the catalog the articles must belong to
     * @param articles the articles to filter
     * @return the matching articles
     */
    private ArrayList<Article> filterArticles(String customer, int catalogId, ArrayList<Article> articles) {
        // Always returns a new list, which is empty when the input is null or empty. Example:
        // results A(c1, 5), B(c1, 7), C(c1, 5) filtered for customer c1 and catalog 5 give [A, C],
        // in their original order.
        ArrayList<Article> filteredArticles = new ArrayList<Article>();
        if (articles != null && articles.size() > 0) {
            for (Article article : articles) {
                // getCustomer() is dereferenced for each article, so every article in the list
                // needs a non-null customer.
                if (article.getCustomer().equals(customer) && article.getCatalogId() == catalogId) {
                    filteredArticles.add(article);
                }
            }
        }
        return filteredArticles;
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateHeaderViewHolder only creates this holder type.
        LibrarySearchHeaderViewHolder viewHolder = (LibrarySearchHeaderViewHolder) holder;

        final Article article = articles.get(position);

        // The header text is the catalog title of the article at the given position.
        viewHolder.headerText.setText(article.getCatalog().getTitle());
    }

    @Override
    public LibrarySearchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_card_layout,parent,false);
        return new LibrarySearchViewHolder(v);
    }

    /**
     * Assigns a fresh empty list instead of emptying the old one, so a list handed to the
     * constructor or to setArticles is left unchanged.
     */
    public void clear() {
        articles = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Passes the holder to the typed overload. The cast holds because onCreateViewHolder only
        // creates LibrarySearchViewHolder.
        onBindViewHolder((LibrarySearchViewHolder) holder, position);
    }

    /**
     * The cover, subtitle and content views may be missing from the layout; a missing one is
     * skipped. Each view that is present is set to visible or gone on every bind, because a
     * recycled holder still carries the previous article's state.
     */
    public void onBindViewHolder(LibrarySearchViewHolder viewHolder, int position) {
        final Article article = articles.get(position);

        viewHolder.headline.setText(article.getHeadline());
        viewHolder.catalogTitle.setText(article.getCatalog().getTitle());

        if (viewHolder.coverImage != null) {
            // getImages() decides whether the cover is shown, while loadCoverImage picks the
            // actual image from the size-specific lists.
            if (article.getImages().size() > 0) {
                loadCoverImage(article,viewHolder.coverImage);
                viewHolder.coverImage.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.coverImage.setVisibility(View.GONE);
            }
        }
        if (viewHolder.subtitle != null) {
            String subtitle = article.getSubtitle();
            if (subtitle != null && subtitle.length() > 0) {
                viewHolder.subtitle.setText(article.getSubtitle());
                viewHolder.subtitle.setVisibility(View.VISIBLE);
            }
            else {
                viewHolder.subtitle.setVisibility(View.GONE);
            }
        }
        if (viewHolder.contentText != null) {
            // Parsing runs asynchronously, so the text appears after bind returns.
            setHtmlText(viewHolder.contentText,article.getContent());
        }

        // Each bind installs a new listener that captures this position's article, replacing the
        // listener a recycled card had.
        viewHolder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickLocked == false) {
                    clickLocked = true;
                    Intent intent = new Intent(activity, DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", article.getCustomer());
                    intent.putExtra("extra_catalog_id", article.getCatalogId());
                    intent.putExtra("extra_type", 1);
                    // The article screen receives only the results that share the tapped article's
                    // customer and catalog, in result order.
                    intent.putExtra("extra_articles", filterArticles(article.getCustomer(), article.getCatalogId(), articles));
                    intent.putExtra("extra_article_ref", article.getArticleRef());
                    intent.putExtra("extra_from_teaser_or_library", true);
                    activity.startActivity(intent);
                    clickLocked = false;
                }
            }
        });
    }

    /**
     * Loads the article's first available image (large, medium, then small) into the image view.
     * @param article the article whose image is shown
     * @param imageView the view when the image should be inserted to
     */
    private void loadCoverImage(final Article article, final ImageView imageView) {

        // Returns without loading anything when there is no view, no image, or a null first image.
        if (imageView == null || article.getImages().size() <= 0 || article.getImages().get(0) == null) {
            return;
        }

        // The current screen size is passed to getUrl to choose the size-specific URL of the
        // chosen image.
        String screenSize = Screen.getCurrentSize();

        Image image = null;

        // Prefers the first large image, then the first medium image, then the first small image.
        // Any of these lists may be null or empty.
        if (article.getLargeImages() != null && article.getLargeImages().size() > 0) {
            image = article.getLargeImages().get(0);
        }
        if (image == null) {
            if (article.getMediumImages() != null && article.getMediumImages().size() > 0) {
                image = article.getMediumImages().get(0);
            }
        }
        if (image == null) {
            if (article.getSmallImages() != null && article.getSmallImages().size() > 0) {
                image = article.getSmallImages().get(0);
            }
        }

        // The size-specific URL is mapped to a file name in Storage, so the cover is read from
        // local storage, not fetched from the URL.
        String imageFileName = image.getFileName(image.getUrl(screenSize));
        File imageFile = Storage.getInstance().getFile(imageFileName);
        // The absolute path is formatted through the file_absolute_path string resource to give
        // the string that Glide loads.
        final String imagePathString = Application.getAppResources().getString(R.string.file_absolute_path,
                imageFile.getAbsolutePath());
        if (imagePathString != null) {
            // Posting to the view delays the Glide call until the view's message queue runs, which
            // is after the current bind.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    Glide.with(Application.getAppContext())
                            .load(imagePathString)
                            // A target on the view: the load a recycled view had before is cancelled.
                            .into(new GlideDrawableImageViewTarget(imageView) {
                                @Override
                                public void onResourceReady(GlideDrawable drawable, GlideAnimation<? super GlideDrawable> transition) {
                                    // This override replaces the target's default handling and
                                    // ignores the transition argument: the drawable is set at once
                                    // and the view is redrawn.
                                    imageView.setImageDrawable(drawable);
                                    imageView.invalidate();
                                }
                            });
                }
            });
        }
    }

    /**
     * Does the same work as onBindHeaderViewHolder, for callers that already hold a typed header
     * holder.
     */
    public void bindHeaderViewHolder(LibrarySearchHeaderViewHolder viewHolder, int position) {
        final Article article = articles.get(position);

        viewHolder.headerText.setText(article.getCatalog().getTitle());
    }

    /**
     * Set HTML text only when the textView layout is ready and has room for at least one line.
     * @param textView the view to show the text in
     * @param inputString the HTML to show
     */
    private void setHtmlText(final TextView textView, final String inputString) {
        // Html.fromHtml runs on a worker thread, and onPostExecute touches the view on the main
        // thread. The serial executor runs these parse tasks one at a time, in the order they were
        // started.
        new AsyncTask<Void, Void, Spanned>() {

            protected Spanned doInBackground(final Void... params) {
                return Html.fromHtml(inputString);
            }

            protected void onPostExecute(final Spanned result) {
                Spanned truncatedResult = result;
                // Text longer than 1200 characters keeps only its first 1199. For example, 1500
                // characters become 1199, while exactly 1200 characters are kept whole.
                if (result.length() > 1200) {
                    truncatedResult = (Spanned) result.subSequence(0, 1199);
                }

                // The number of whole lines that fit the view's current height, by integer
                // division. For example, 100 px height and 24 px line height give 4. It is 0 when
                // the view has no height yet, and then the text waits for its layout; a view shorter
                // than one line is hidden.
                int maxLines = textView.getHeight()/textView.getLineHeight();
                if (maxLines > 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setMaxLines(maxLines);
                    // Skips setText when the view already shows equal text, which avoids the
                    // relayout that setting identical text would trigger.
                    if (textView.getText().equals(truncatedResult) == false) {
                        textView.setText(truncatedResult);
                    }
                }
                else if (textView.getHeight() == 0) {
                    // The listener removes itself on the first layout change and reruns
                    // onPostExecute with the full parsed result. That run truncates again and can
                    // now read a real height.
                    textView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                        @Override
                        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            textView.removeOnLayoutChangeListener(this);
                            onPostExecute(result);
                        }
                    });
                }
                else {
                    // The view has a height but it is less than one line, so there is no room for
                    // text.
                    textView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Keeps the caller's list by reference and reports the whole data set as changed.
     */
    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Item count is the size of the current list, and positions index into it directly.
        return articles.size();
    }

    //Header ViewHolder
    public static class LibrarySearchHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public LibrarySearchHeaderViewHolder(View itemView) {
            super(itemView);

            // The header text view is looked up once per holder, so binding needs no lookups.
            headerText = (TextView) itemView.findViewById(R.id.library_search_heder_text_view);
        }
    }

    //ViewHolder
    public static class LibrarySearchViewHolder extends RecyclerView.ViewHolder {
        /**
         * Bind null-checks coverImage, subtitle and contentText, so a layout may omit them.
         * headline, catalogTitle and card are used without a check and must exist.
         */
        private ImageView coverImage;
        private TextView headline;
        private TextView catalogTitle;
        private TextView subtitle;
        private TextView contentText;
        private CardView card;

        public LibrarySearchViewHolder(View itemView) {
            super(itemView);

            coverImage = (ImageView) itemView.findViewById(R.id.library_search_image);
            headline = (TextView) itemView.findViewById(R.id.library_search_headline);
            contentText = (TextView) itemView.findViewById(R.id.library_content_text);
            subtitle = (TextView) itemView.findViewById(R.id.library_subtitle_text);
            catalogTitle = (TextView) itemView.findViewById(R.id.library_catalog_title);
            card = (CardView) itemView.findViewById(R.id.library_search_card);
        }
    }

}
