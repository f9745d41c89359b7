/*
 * Lists search results as articles under sticky headers, backed by a LibraryCardSearchAdapter, and
 * shows an empty-state message when there are none. onCreate takes the articles from saved state
 * first, then from the arguments, and otherwise starts with an empty list; it creates the adapter
 * once, and each new view attaches that same adapter. setArticles replaces the results and chooses
 * between the list and a no-results message, while clearArticles returns to the watermark text.
 * Scrolling asks LibraryActivity to clear search focus.
 */
package com.velrotor.reader.ui.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LibraryCardSearchAdapter;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration;

import java.util.ArrayList;

public class LibrarySearchFragment extends Fragment {

    private LinearLayoutManager layoutManager;
    public ArrayList<Article> articles = new ArrayList<>();
    private LibraryCardSearchAdapter adapter;
    private RecyclerView recyclerView;
    private View emptyStateView;

    /**
     * The same key names the arguments from newInstance and the saved state, so onCreate can read
     * either one.
     */
    private static String foundArticlesKey = "map_of_found_articles";

    public static LibrarySearchFragment newInstance(ArrayList<Article> articles) {

        LibrarySearchFragment fragment = new LibrarySearchFragment();
        Bundle args = new Bundle();
        args.putSerializable(foundArticlesKey, articles);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Needs the adapter from onCreate. Afterwards the empty state shows the watermark text, not
     * the no-results text.
     */
    public void clearArticles() {
        articles.clear();
        adapter.clear();
        setEmptyStateVisible(true);
    }

    public void setEmptyStateVisible(boolean visible) {
        if (emptyStateView != null) {
            emptyStateView.setVisibility(visible ? View.VISIBLE : View.GONE);
            TextView noArticlesText = (TextView) emptyStateView.findViewById(R.id.no_search_items_text);
            // The watermark text is written even when hiding the view, so callers that need other
            // text must set it afterwards.
            noArticlesText.setText(Application.getAppResources().getString(R.string.empty_search_watermark_text));
        }
    }

    /**
     * Before the first view exists, only the list and adapter are updated. For an empty list,
     * however, emptyStateView is read directly, so the view must already exist.
     */
    public void setArticles(ArrayList<Article> articles) {
        this.articles = articles;
        if (adapter != null) {
            adapter.setArticles(articles);
        }
        if (articles.size() == 0) {
            setEmptyStateVisible(true);
            // Set after setEmptyStateVisible, because that call has just written the watermark
            // text.
            TextView noArticlesText = (TextView) emptyStateView.findViewById(R.id.no_search_items_text);
            noArticlesText.setText(Application.getAppResources().getString(R.string.search_no_results));
        } else {
            setEmptyStateVisible(false);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(foundArticlesKey)) {
            articles = (ArrayList<Article>) savedInstanceState.getSerializable(foundArticlesKey);
        } else {
            // Missing arguments, or arguments without the key, both fall back to an empty list.
            articles = getArguments() == null || getArguments().getSerializable(foundArticlesKey) == null ? new ArrayList<Article>() : (ArrayList<Article>) getArguments().getSerializable(foundArticlesKey);
        }
        // Built once per fragment instance and reused by every view that onCreateView creates.
        adapter = new LibraryCardSearchAdapter(articles, getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_library_search, container, false);
        emptyStateView = view.findViewById(R.id.search_empty_state_layout);
        recyclerView = (RecyclerView) view.findViewById(R.id.library_search_recycler_view);
        // A layout manager serves one list view, so each new view gets its own.
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                Activity activity = getActivity();
                if (activity != null && activity instanceof LibraryActivity) {
                    ((LibraryActivity) activity).clearSearchFocus();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
        // The decoration takes the adapter so it can draw headers for the adapter's items.
        recyclerView.addItemDecoration(new StickyRecyclerHeadersDecoration(adapter));
        // Only turns the empty state on; with results, the layout's own visibility is left as it
        // is.
        if (articles.size() == 0) {
            setEmptyStateVisible(true);
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The saved list is preferred over the arguments when onCreate runs again.
        outState.putSerializable(foundArticlesKey, articles);
    }

}
