/*
 * Shows the user's bookmarked articles as cards and lets them open, remove and restore them.
 * loadBookmarks syncs bookmarks, reads and sorts them on a background thread, then puts them into
 * articles on the UI thread. A remove tap takes the article out of articles and records it with
 * its position in pendingRemovals. undoRemove puts the latest one back, and commitPendingRemovals
 * deletes them all in the background. Code that touches pendingRemovals first synchronizes on it,
 * so a running commit and an undo or removal never overlap.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.TrackingUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarksContentAdapter extends RecyclerView.Adapter<BookmarksContentAdapter.ViewHolder> {

    private static final String logTag = BookmarksContentAdapter.class.getSimpleName();

    /**
     * Fills each card's views and attaches the open and remove listeners that this adapter builds.
     */
    private final BookmarkCardHelper cardHelper;
    /**
     * Used for the empty-state view, the progress indicator and the count of pending removals.
     */
    private final BookmarksActivity activity;

    /**
     * The cards in display order; every adapter position indexes into this list.
     */
    private final List<Article> articles = new ArrayList<>();
    // Removed bookmarks with their former positions; deleted for good in commitPendingRemovals()
    private final List<Pair<Integer, Article>> pendingRemovals = new ArrayList<>();

    /**
     * Ignores taps on other cards while an open is being handled. It is cleared again when the
     * screen comes back (loadBookmarks), as startActivity() only asks for the article screen.
     */
    private boolean clickLocked = false;

    /**
     * Clears the click lock, starts a bookmark sync and runs the database query only once the sync
     * reports back, whatever its status.
     */
    public void loadBookmarks() {
        clickLocked = false;

        AsyncTask<Void, Integer, List<Article>> task = new AsyncTask<Void, Integer, List<Article>>() {

            protected List<Article> queryArticles(Void[] params) {
                List<Article> articles = DatabaseHelper.getInstance().getBookmarks();
                // Sorts by catalog id descending, then by sort order ascending; for example
                // catalog 5 comes before catalog 3, and inside catalog 5 sort order 1 comes before
                // 2.
                Collections.sort(articles, new Comparator<Article>() {
                    @Override
                    public int compare(Article lhs, Article rhs) {
                        return (lhs == null || rhs == null) ? 0 : lhs.getCatalogId() != rhs.getCatalogId() ? rhs.getCatalogId() - lhs.getCatalogId() : lhs.getSortOrder() - rhs.getSortOrder();
                    }
                });
                return articles;
            }

            protected void showBookmarks(List<Article> data) {

                // Replaces the list and rebinds every card only when the loaded articles differ
                // from the shown ones in content or order.
                if (!articles.equals(data)) {
                    articles.clear();
                    articles.addAll(data);
                    notifyDataSetChanged();
                }

                // The empty state shows only for zero articles, and the progress indicator is
                // hidden in both cases.
                activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(articles.size() == 0 ? View.VISIBLE : View.GONE);
                activity.setProgressVisible(false);
            }

            @Override
            protected List<Article> doInBackground(Void[] params) {
                return queryArticles(params);
            }

            @Override
            protected void onPostExecute(List<Article> articles) {
                showBookmarks(articles);
            }
        };

        // An AsyncTask can run only once, so each call builds a new task.
        BookmarkUtility.syncBookmarks(new DataSynced() {
            @Override
            public void onDataSynced(boolean status) {
                task.execute();
            }
        });
    }

    /**
     * Does nothing while no removal is pending; otherwise deletes every pending bookmark in the
     * background.
     */
    public void commitPendingRemovals() {

        if (pendingRemovals.size() > 0) {

            new AsyncTask<Void, Integer, Void>() {

                protected Void removePending(Void... params) {

                    // The lock is held through the loop and the clear, so an undo waits and cannot
                    // restore a bookmark this commit is deleting.
                    synchronized (pendingRemovals) {

                        for (int i = 0; i < pendingRemovals.size(); i++) {
                            Pair<Integer, Article> pair = pendingRemovals.get(i);
                            BookmarkUtility.removeBookmark(Application.getAppContext(), pair.second);
                        }

                        // After the clear, undoRemove has nothing to restore, and the committed
                        // cards stay out of articles.
                        pendingRemovals.clear();
                    }

                    return null;
                }

                @Override
                protected Void doInBackground(Void[] params) {
                    return removePending(params);
                }

            }.execute();
        }
    }

    /**
     * Restores only the most recently removed card and returns its new index, or -1 when nothing
     * is pending.
     */
    public int undoRemove() {

        int indexOfLastRestoredView = -1;

        // Hidden up front, since a restore leaves at least one card; with nothing pending it stays
        // hidden as well.
        activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.GONE);

        // Waits for a running commit, so a card is never restored while its bookmark is deleted.
        synchronized (pendingRemovals) {
            final int pendingRemovalsSize = pendingRemovals.size();
            if (pendingRemovalsSize > 0) {

                // Taking the last entry makes undo last in, first out: after removing A at 2 and
                // then B at 0, the first undo puts B back at 0.
                Pair<Integer, Article> pair = pendingRemovals.remove(pendingRemovalsSize - 1);

                // The list may have shrunk since the removal, so clamp the old position
                indexOfLastRestoredView = (pair.first <= articles.size()) ? pair.first : articles.size();
                // Example: a card removed at position 5, with only 3 articles left, goes in at
                // index 3, the end of the list.
                articles.add(indexOfLastRestoredView, pair.second);

                notifyItemInserted(indexOfLastRestoredView);

                activity.showDeletedCount(pendingRemovals.size());

            } else {
                // Still reports the count, which is 0 here, so the activity's display is
                // refreshed.
                activity.showDeletedCount(pendingRemovals.size());
            }
        }

        return indexOfLastRestoredView;
    }

    /**
     * Stable ids come from getItemId, so the RecyclerView follows a card by its article id rather
     * than by its position.
     */
    public BookmarksContentAdapter(final BookmarksActivity activity) {
        this.activity = activity;
        this.cardHelper = new BookmarkCardHelper();
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public long getItemId(int position) {
        return articles.get(position).getId();
    }

    /**
     * New listeners are built on each bind and capture the article, not the position, so they act
     * on the right item after the list shifts.
     */
    public void bindHolder(ViewHolder holder, int position) {

        Article article = articles.get(position);

        cardHelper.bind(article, holder, createOpenListener(article), createRemoveListener(article));
    }

    public ViewHolder inflateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // attachToRoot is false because the RecyclerView attaches the card itself.
        View v = inflater.inflate(R.layout.bookmarks_card_layout, parent, false);

        return new ViewHolder(v);
    }

    private View.OnClickListener createOpenListener(final Article article) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The lock is set before the screen starts, so a second quick tap on any card is
                // ignored.
                if (article != null && !clickLocked) {

                    clickLocked = true;

                    Intent intent = new Intent(view.getContext(), DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", article.getCustomer());
                    intent.putExtra("extra_catalog_id", article.getCatalogId());
                    intent.putExtra("extra_type", 1);
                    intent.putExtra("extra_article_ref", article.getArticleRef());
                    // Hands over the whole shown list in its current order, which leaves out
                    // pending removals.
                    intent.putExtra("extra_articles", (Serializable) articles);
                    intent.putExtra("extra_bookmark", true);
                    TrackingUtilities.getInstance().trackArticle(article.getTrackingName(), article, AbstractTracker.Type.Article, "cloud");

                    view.getContext().startActivity(intent);
                }
            }
        };
    }

    /**
     * Removal is only staged here; the bookmark stays stored until commitPendingRemovals runs.
     */
    protected View.OnClickListener createRemoveListener(final Article article) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (article != null) {

                    synchronized (pendingRemovals) {

                        // The index is looked up again because earlier removals shift positions; a
                        // second tap on a card that is already gone gets -1 and does nothing.
                        int position = articles.indexOf(article);

                        if (position >= 0) {

                            Article articleToRemove = articles.remove(position);
                            Pair<Integer, Article> pair = new Pair<>(position, articleToRemove);

                            pendingRemovals.add(pair);

                            notifyItemRemoved(position);

                            activity.showDeletedCount(pendingRemovals.size());

                            // Once the last card is gone, the empty state fades in from alpha 0 to
                            // 1 over 2000 ms.
                            if (articles.size() == 0) {

                                activity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha(0);
                                activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.VISIBLE);

                                ValueAnimator fadeAnim = ValueAnimator.ofFloat(0, 1);
                                fadeAnim.setDuration(2000);
                                fadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        activity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha((float) (animation.getAnimatedValue()));
                                    }
                                });
                                fadeAnim.start();
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Holds the card's child views, looked up once when the card is inflated.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public CardView cardView;
        public ImageView image;
        public TextView headline;
        public TextView subtitle;
        public TextView contentText;
        public TextView catalogTitle;
        public ImageButton button;

        public ViewHolder(View itemView) {

            super(itemView);

            cardView = (CardView) itemView.findViewById(R.id.bookmark_card);

            image = (ImageView) itemView.findViewById(R.id.bookmark_image);

            headline = (TextView) itemView.findViewById(R.id.bookmark_headline);

            subtitle = (TextView) itemView.findViewById(R.id.bookmark_subtitle_text);

            contentText = (TextView) itemView.findViewById(R.id.bookmark_content_text);

            catalogTitle = (TextView) itemView.findViewById(R.id.bookmark_catalog_title);

            button = (ImageButton) itemView.findViewById(R.id.bookmark_button);
        }
    }
}
