/*
 * Checks EndlessScrollListener's paging decisions with a LinearLayoutManager whose item count and
 * first visible position are set by the test. The listener is given one Provisional per key,
 * newest first. It records each requested key and each end reached in fields instead of loading
 * anything.
 */
package com.velrotor.reader.view;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.velrotor.reader.model.content.Provisional;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EndlessScrollListenerTest {

    private int itemCount;
    private int firstVisible;
    private final List<String> requested = new ArrayList<>();
    private int endsReached;

    private EndlessScrollListener listener(String... keys) throws Exception {
        ArrayList<Provisional> items = new ArrayList<>();
        for (String key : keys) {
            items.add(new Provisional(new JSONObject().put("key", key)));
        }
        itemCount = keys.length;
        LinearLayoutManager layoutManager = new LinearLayoutManager(RuntimeEnvironment.getApplication()) {
            @Override
            public int getItemCount() {
                return itemCount;
            }

            @Override
            public int findFirstVisibleItemPosition() {
                return firstVisible;
            }
        };
        return new EndlessScrollListener(layoutManager, items, "2026-01-01", "2026-12-31", 0) {
            @Override
            public void onReachedEnd() {
                endsReached++;
            }

            @Override
            public void onProvisionalChanged(String newProvisional) {
                requested.add(newProvisional);
            }
        };
    }

    @Test
    public void asksForNextAndPreviousProvisionalAtThresholds() throws Exception {
        EndlessScrollListener listener = listener("2026-12-10", "2026-12-09", "2026-12-08", "2026-12-07", "2026-12-06", "2026-12-05", "2026-12-04", "2026-12-03");
        RecyclerView view = new RecyclerView(RuntimeEnvironment.getApplication());

        // With 8 items, a first visible position of 3 is not near enough to the bottom for any
        // request.
        firstVisible = 3;
        listener.onScrolled(view, 0, 10);
        assertEquals(0, requested.size());

        // At first visible 6 of 8 the listener asks for the bottom key, 2026-12-03. A second
        // scroll at the same place adds no duplicate request.
        firstVisible = 6;
        listener.onScrolled(view, 0, 10);
        listener.onScrolled(view, 0, 10);
        assertEquals(1, requested.size());
        assertEquals("2026-12-03", requested.get(0));

        // Near the top, a downward scroll (dy 10) asks for nothing; only the upward scroll (dy
        // -10) asks for the top key, 2026-12-10.
        firstVisible = 1;
        listener.onScrolled(view, 0, 10);
        assertEquals(1, requested.size());
        listener.onScrolled(view, 0, -10);
        assertEquals("2026-12-10", requested.get(1));
        assertEquals(0, endsReached);
    }

    @Test
    public void reportsTheEndAtTheBottomKey() throws Exception {
        EndlessScrollListener listener = listener("2026-01-03", "2026-01-02", "2026-01-01");
        // The last key, 2026-01-01, equals the start of the range given to the listener. Scrolling
        // down there reports the end once instead of asking for another provisional.
        firstVisible = 1;
        listener.onScrolled(new RecyclerView(RuntimeEnvironment.getApplication()), 0, 10);
        assertEquals(1, endsReached);
        assertEquals(0, requested.size());
    }
}
