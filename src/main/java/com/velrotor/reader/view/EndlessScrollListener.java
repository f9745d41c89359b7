/*
 * Watches a vertical RecyclerView scroll and asks subclasses for more content near either end of
 * the list. Near the bottom it reads the last item's key and near the top, while scrolling up, the
 * first item's key; matching the fixed bottomKey or topKey calls onReachedEnd, any other key calls
 * onProvisionalChanged once. Every scroll event is also forwarded, with this list's pageIndex and
 * current offset, to an optional external listener.
 */
package com.velrotor.reader.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.ui.kioskcontent.KioskFragment;
import com.velrotor.reader.utilities.Screen;

import java.util.ArrayList;

/**
 * {@link RecyclerView.OnScrollListener} which triggers loading more content
 * when the list nears either of its ends.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final String TAG = EndlessScrollListener.class.getSimpleName();

    private int visibleThreshold = 2;
    private LinearLayoutManager layoutManager;
    private String bottomKey;
    private String topKey;
    /**
     * Holds the same list object the caller passes in, so items the caller adds later are seen on
     * the next scroll; setItems swaps in another list.
     */
    private ArrayList<Provisional> items = new ArrayList<>();
    /**
     * Shared by both ends, so the same key is not requested twice in a row, but alternating
     * between a top key and a bottom key requests each again.
     */
    private String lastRequestedKey;
    private KioskFragment.OnScrolledListener scrollListener;

    // Identifies this page towards the scroll listener
    private final int pageIndex;

    public EndlessScrollListener(LinearLayoutManager layoutManager, ArrayList<Provisional> list, String bottomKey, String topKey, int pageIndex){
        this.layoutManager = layoutManager;
        items = list;
        this.bottomKey = bottomKey;
        this.topKey = topKey;
        this.pageIndex = pageIndex;

        // Larger screens show more rows at once, so loading starts four rows from an edge instead
        // of two.
        visibleThreshold = Screen.isLargeScreen() ? 4 : 2;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);
        int visibleItemCount = view.getChildCount();
        int totalItemCount = layoutManager.getItemCount();
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // With 20 items, 5 visible and a threshold of 2, this fires once the first visible
        // position reaches 13.
        if ( totalItemCount - visibleItemCount <= firstVisibleItem + visibleThreshold && items.size()>0  ) {
            // End reached
            Provisional end = items.get( items.size()-1);
            if( end.getKey().equals(bottomKey) ){
                onReachedEnd();
            } else {
                String key = end.getKey();
                if( !key.equals(lastRequestedKey) ) {
                    onProvisionalChanged(key);
                    lastRequestedKey = key;
                }
            }
        }

        // Requires dy < 0 so only an upward scroll near the top triggers, not the initial layout
        // or a downward scroll from position 0.
        if ( firstVisibleItem <= visibleThreshold && items.size()>0 && dy<0 ) {
            // Start reached
            Provisional start = items.get( 0 );
            if( start.getKey().equals(topKey) ){
                // Both the top and the bottom boundary key lead to this same callback, so
                // implementations cannot tell which end was hit.
                onReachedEnd();
            } else {
                String key = start.getKey();
                if( !key.equals(lastRequestedKey) ) {
                    onProvisionalChanged(key);
                    lastRequestedKey = key;
                }
            }
        }

        // The offset is skipped while the list has no children, since there is nothing laid out to
        // measure.
        if (scrollListener != null && (view.getChildAt(0) != null)) {
            final int offset = view.computeVerticalScrollOffset();
            scrollListener.onScrolled(pageIndex, offset, dy);
        }
    }

    /**
     * Implement what to do when end of list is reached.
     */
    public abstract void onReachedEnd();
    /**
     * Receives the key of the current first or last item so the subclass can load the content next
     * to it.
     */
    public abstract void onProvisionalChanged(String newProvisional);
    public void setOnScrolledListener(KioskFragment.OnScrolledListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public void setItems(ArrayList<Provisional> items) {
        this.items = items;
    }
}
