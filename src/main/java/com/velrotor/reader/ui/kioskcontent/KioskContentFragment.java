/*
 * Shows one kiosk tab as a staggered grid of cards. onCreate reads the issue, demo issue, RSS and
 * YouTube items, tab flags and tab position from the arguments. onCreateView sets up the grid,
 * shows the progress bar and starts an asynchronous teaser load; when the load finishes, a
 * KioskContentAdapter is built from the teasers plus those arguments and the progress bar is
 * hidden. Scrolling is reported to the host context, which onAttach requires to be a
 * KioskFragment.OnScrolledListener, while reload and onCatalogChanged ask the adapter to refresh
 * read state on teaser or RSS cards.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.network.GetTeaserContent;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.utilities.L;

import java.util.ArrayList;
import java.util.List;

public class KioskContentFragment extends Fragment implements IKioskContentFragment, NotifyKioskContent {
    private static final String TAG = KioskContentFragment.class.getSimpleName();
    protected String title;
    protected RecyclerView recyclerView;

    protected ProgressBar progressBar;
    protected Provisional provisional;
    protected Provisional demoProvisional;
    protected ArrayList<FullRSS> rssItems;
    protected ArrayList<YoutubeContentItem> youtubeItems;
    protected KioskFragment.OnScrolledListener scrollListener;
    protected boolean isFirstKioskTab = false;
    private boolean sectionsUnderCover;
    /**
     * The load runs on the thread pool, and onPostExecute runs on the main thread, so the adapter
     * is set there. It needs provisional, so onCreate must have run, and recyclerView and
     * progressBar, so it is called from onCreateView after both are found.
     */
    protected void loadTeasers() {
        new GetTeaserContent(provisional.getCustomer(), provisional.getCatalogId()) {
            protected void onTeasersLoaded(final List<Teaser> teasers) {
                // Calls the inherited onPostExecute directly; calling onPostExecute here would
                // dispatch to the override below and loop back into this method.
                super.onPostExecute(teasers);
                RecyclerView.Adapter adapter = createAdapter(teasers);
                // createAdapter returns null when the fragment has no activity; the progress bar
                // is hidden either way.
                if (adapter != null) {
                    recyclerView.setAdapter(adapter);
                }
                setProgressVisible(false);
            }

            @Override
            protected void onPostExecute(Object result) {
                onTeasersLoaded((List<Teaser>) result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.verbose(TAG, "Called onCreateView with provisional " + this.provisional);
        final View view = inflater.inflate(R.layout.kiosk_content_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.kiosk_content_progress_bar);
        // progressBar must already be assigned, since setProgressVisible uses it directly.
        setProgressVisible(true);

        recyclerView = (RecyclerView) view.findViewById(R.id.kiosk_content_recycler_view);
        recyclerView.setHasFixedSize(true);
        int paddingInPixels = Application.getAppResources().getDimensionPixelSize(R.dimen.top_margin_to_kiosk_content);
        // Only the top padding is replaced, taken from a dimension resource; the other sides keep
        // the layout's values.
        recyclerView.setPadding(recyclerView.getPaddingLeft(), paddingInPixels, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());

        int spanCount = Application.getAppResources().getInteger(R.integer.kiosk_content_span_count);
        // The column count comes from an integer resource. The adapter's setFullSpan casts item
        // layout params to StaggeredGridLayoutManager.LayoutParams, which requires this manager.
        layoutManager = new StaggeredGridLayoutManager(spanCount, StaggeredGridLayoutManager.VERTICAL);

        recyclerView.setLayoutManager(layoutManager);

        attachScrollListener();

        loadTeasers();

        return view;
    }

    private StaggeredGridLayoutManager layoutManager;

    private void attachScrollListener() {
        RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(final RecyclerView view, final int dx, final int dy) {
                // Reports only once the list has a child view. The field scrollListener here is
                // the host listener, not the local variable of the same name, and position is the
                // tab position from the arguments.
                if (KioskContentFragment.this.recyclerView.getChildAt(0) != null) {
                    final int scrollOffset = KioskContentFragment.this.recyclerView.computeVerticalScrollOffset();
                    KioskContentFragment.this.scrollListener.onScrolled(position, scrollOffset, dy);
                }
            }
            @Override
            public void onScrollStateChanged(final RecyclerView view, int newState) {
            }
        };
        if (recyclerView != null) {
            recyclerView.setOnScrollListener(scrollListener);
        }
    }

    public static KioskContentFragment newInstance(final Bundle args) {
        final KioskContentFragment fragment = new KioskContentFragment();

        fragment.setArguments(args);

        return fragment;
    }

    public void scrollToTop() {
        if (recyclerView != null) {
            // When the fragment is not added, a warning is logged instead of scrolling.
            if (isAdded()) {
                L.debug(TAG, "Fragment " + title + " scrolling to top");
                recyclerView.scrollToPosition(0);

                // Repeat the scroll after a short delay
                recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        recyclerView.scrollToPosition(0);
                    }
                }, 100);
            } else {
                L.warning(TAG, "Fragment " + title + " is not added");
            }
        }
    }

    @Override
    public void showContent() {
        scrollToTop();
    }

    @Override
    public void resetScroll() {
        scrollToTop();
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails at attach time rather than on the
        // first scroll, with a message naming the context.
        try {
            scrollListener = (KioskFragment.OnScrolledListener) context;
        } catch (ClassCastException exception) {
            throw new ClassCastException(context.toString() + " must implement OnScrolledListener");
        }
    }

    private int position;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on arguments having been set, as newInstance does.
        provisional = (Provisional) getArguments().getSerializable("provisional_id_content");

        demoProvisional = (Provisional) getArguments().getSerializable("demo_provisional_id_content");

        rssItems = (ArrayList<FullRSS>) getArguments().getSerializable("rss_items");
        youtubeItems = (ArrayList<YoutubeContentItem>) getArguments().getSerializable("youtube_items");
        isFirstKioskTab = getArguments().getBoolean("is_first_kiosk_tab");
        sectionsUnderCover = getArguments().getBoolean("sections_under_cover_card");

        // -1 when the argument is absent; forwarded to the scroll listener as the tab position.
        position = getArguments().getInt("position", -1);

        // Restore the title
        if (savedInstanceState != null) {
            // Only the title is restored from saved state; everything else is read from the
            // arguments again.
            title = savedInstanceState.getString("title");
        }
    }

    public void setProgressVisible(final boolean visible) {
        // Needs progressBar from onCreateView, so it can only be called after that.
        progressBar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public Provisional getProvisional() {
        return provisional;
    }

    /**
     * Creates the adapter used by the recycler view which fills in the contents of the cards.
     * @param teasers A lists of teasers loaded from the server.
     * @return Recycler view adapter, or null if the fragment has no activity.
     */
    protected RecyclerView.Adapter createAdapter(final List<Teaser> teasers) {
        // Null when the fragment is detached, which the load callback checks before setting the
        // adapter.
        final BaseActivity activity = (BaseActivity) getActivity();
        return activity != null ? new KioskContentAdapter(activity,
                provisional,
                teasers,
                youtubeItems,
                rssItems,
                isFirstKioskTab,
                demoProvisional, sectionsUnderCover) : null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        L.verbose(TAG, "Called onDestroy with provisional " + provisional);
        // Hands the fragment to the application's ref watcher, then detaches the adapter from the
        // list.
        Application.getRefWatcher(getActivity()).watch(this);
        recyclerView.setAdapter(null);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back from saved state in onCreate(Bundle) to restore the title.
        outState.putString("title", title);
    }

    @Override
    public void reload() {
        if (recyclerView != null) {
            // The adapter is null until the teaser load has finished, so a reload before then does
            // nothing.
            KioskContentAdapter adapter = (KioskContentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.refreshTeaserCards();
            }
        }
    }

    @Override
    public void onCatalogChanged() {
        if (recyclerView != null) {
            // Refreshes read state on RSS cards; like reload, it does nothing before the adapter
            // is set.
            KioskContentAdapter adapter = (KioskContentAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.refreshRssCards();
            }
        }
    }
}
