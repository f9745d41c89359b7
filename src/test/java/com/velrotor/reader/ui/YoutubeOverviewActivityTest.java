/*
 * Opens YoutubeOverviewActivity the way the drawer does and checks two things: the playlist from
 * the content server is listed newest first with the first video's description shown, and tapping
 * a row starts YoutubeDialogActivity with that row's video. setUp waits for the list's adapter and
 * lays the list out, so that view holders exist for the rows the tests read.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubePlayerView;
import com.velrotor.reader.R;
import com.velrotor.reader.server.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class YoutubeOverviewActivityTest {

    private YoutubeOverviewActivity activity;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
        // From the drawer, as a user opens it
        LibraryActivity host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        host.findViewById(R.id.nav_drawer_item_youtube).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        activity = Robolectric.buildActivity(YoutubeOverviewActivity.class, intent).setup().get();
        list = (RecyclerView) activity.findViewById(R.id.youtube_player_recycler_view);
        // The adapter may be set only after the playlist arrives, so poll up to 200 times at 50
        // ms, running the queued main-looper tasks each time so a posted result can take effect.
        for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // A tall layout of 1080 by 10000 lets all five rows be laid out, so
        // findViewHolderForAdapterPosition does not return null for position 4.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
    }

    private TextView title(int position) {
        return (TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.youtube_content_title);
    }

    @Test
    public void showsPlaylistNewestFirst() {
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("The harbour at dawn", title(0).getText().toString());
        assertEquals("Rowing final on the fjord", title(1).getText().toString());
        assertEquals("Choir festival highlights", title(4).getText().toString());
        assertEquals("A morning on the quays of Northby.", ((TextView) activity.findViewById(R.id.video_description_text)).getText().toString());
    }

    @Test
    public void tapOpensPlayerWithThatVideo() {
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        YoutubeDialogActivity dialog = Robolectric.buildActivity(YoutubeDialogActivity.class, intent).setup().get();
        // Row 2 of the newest-first list must reach the player with its video id vid0003
        // unchanged.
        assertEquals("vid0003", ((YouTubePlayerView) dialog.findViewById(R.id.youtube_player_view)).videoId);
    }
}
