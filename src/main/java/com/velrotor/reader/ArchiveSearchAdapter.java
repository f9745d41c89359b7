/*
 * Keeps the hits of every loaded page in one list, with a second list holding the result set each
 * hit came from, and shows each hit as a card. addResultSet only appends, so the caller must call
 * notifyResultsChanged afterwards for the list to redraw. setAllItemsLoaded switches the spinner
 * on the last card and redraws at once.
 */
package com.velrotor.reader;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.model.content.search.SearchResultSet;

import java.util.ArrayList;

/**
 * The archive search's hits as cards, page after page. A tap opens the hit's issue at its article
 * (ArchiveSearchActivity.openProvisional); while more pages are on their way, the last card shows
 * a spinner.
 */
public class ArchiveSearchAdapter extends RecyclerView.Adapter<ArchiveSearchAdapter.ViewHolder> {
    private final ArchiveSearchActivity activity;
    /**
     * hits and hitResultSets run in parallel: index i of one belongs to index i of the other,
     * which onBindViewHolder relies on. Both are only appended to, together, in addResultSet.
     */
    private final ArrayList<SearchResultSet.Hit> hits = new ArrayList<>();
    /** The result set of each hit, handed on when the hit is opened. */
    private final ArrayList<SearchResultSet> hitResultSets = new ArrayList<>();
    /**
     * Starts true, so no spinner shows before the first page; set to false while more pages are
     * expected.
     */
    private boolean allItemsLoaded = true;

    public ArchiveSearchAdapter(ArchiveSearchActivity activity) {
        this.activity = activity;
    }

    /**
     * Appends a page of hits; the caller tells the list (notifyResultsChanged) once it is shown.
     */
    public void addResultSet(SearchResultSet resultSet) {
        // A page of three hits adds the same resultSet three times, which keeps both lists the
        // same length.
        for (SearchResultSet.Hit hit : resultSet.getHits()) {
            hits.add(hit);
            hitResultSets.add(resultSet);
        }
    }

    public void notifyResultsChanged() {
        notifyDataSetChanged();
    }

    public void setAllItemsLoaded(boolean allItemsLoaded) {
        this.allItemsLoaded = allItemsLoaded;
        notifyDataSetChanged();
    }

    public int getLoadedItemCount() {
        return hits.size();
    }

    @Override
    public int getItemCount() {
        // The spinner sits inside the last card rather than in a row of its own, so the count is
        // just the hits; with no hits nothing shows, spinner included.
        return hits.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.archive_search_card, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SearchResultSet.Hit hit = hits.get(position);
        final SearchResultSet resultSet = hitResultSets.get(position);
        holder.issue.setText(activity.getString(R.string.archive_search_hit_issue, hit.getProvisional().getTitle(), hit.getDate(), hit.getPage(), hit.getSection()));
        holder.headline.setText(hit.getHeadline());
        holder.snippet.setText(hit.getSnippet());
        // Only the card at hits.size() - 1 shows the spinner; with 20 hits and more to come, that
        // is position 19. Holders are reused, so the visibility is set on every bind, GONE for the
        // rest.
        holder.loadingMore.setVisibility(!allItemsLoaded && position == hits.size() - 1 ? View.VISIBLE : View.GONE);
        // The listener captures this bind's final hit and resultSet, so a reused holder opens the
        // hit it shows now.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.setProgressVisible(true);
                activity.openProvisional(hit.getProvisional(), hit.getArticleRef(), hit.getPage(), resultSet);
            }
        });
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final View card;
        private final TextView issue;
        private final TextView headline;
        private final TextView snippet;
        private final View loadingMore;

        public ViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.archive_search_card);
            issue = (TextView) itemView.findViewById(R.id.archive_search_issue);
            headline = (TextView) itemView.findViewById(R.id.archive_search_headline);
            snippet = (TextView) itemView.findViewById(R.id.archive_search_snippet);
            loadingMore = itemView.findViewById(R.id.archive_search_loading_more);
        }
    }
}
