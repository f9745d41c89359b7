/*
 * Checks what YoutubeDialogActivity hands back to its caller: it loads the video id from the
 * intent extras, and on leaving it sets a result intent with the position and whether the video
 * plays. The same intent is reused with the id removed to show that, with no video loaded, leaving
 * fullscreen finishes with position 0 and not playing.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.google.android.youtube.player.YouTubePlayerView;
import com.velrotor.reader.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class YoutubeDialogActivityTest {

    @Test
    public void leavingReturnsPositionAndPlayingState() {
        // Back: the video started at the given position and still plays.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YoutubeDialogActivity.class)
                .putExtra("YOUTUBE_VIDEO_ID_DIALOG", "vid0003").putExtra("YOUTUBE_TIMESTAMP_DIALOG", 42000);
        YoutubeDialogActivity activity = Robolectric.buildActivity(YoutubeDialogActivity.class, intent).setup().get();
        YouTubePlayerView player = (YouTubePlayerView) activity.findViewById(R.id.youtube_player_view);
        assertEquals("vid0003", player.videoId);
        assertTrue(player.fullscreen);
        activity.onBackPressed();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(42000, shadow.getResultIntent().getIntExtra("YOUTUBE_TIMESTAMP_DIALOG", -1));
        assertTrue(shadow.getResultIntent().getBooleanExtra("YOUTUBE_VIDEO_PLAYING_STATE", false));
        // Leaving must both finish the activity and release the player view.
        assertTrue(activity.isFinishing() && player.released);

        // Leaving fullscreen, without an id: nothing loaded, so nothing plays.
        intent.removeExtra("YOUTUBE_VIDEO_ID_DIALOG");
        activity = Robolectric.buildActivity(YoutubeDialogActivity.class, intent).setup().get();
        // Entering fullscreen alone must not finish; only the switch back out of it does.
        activity.onFullscreen(true);
        assertFalse(activity.isFinishing());
        activity.onFullscreen(false);
        shadow = shadowOf(activity);
        // Position 0, although 42000 is still in the intent, shows that the result comes from the
        // player and is not an echo of the extra.
        assertEquals(0, shadow.getResultIntent().getIntExtra("YOUTUBE_TIMESTAMP_DIALOG", -1));
        assertFalse(shadow.getResultIntent().getBooleanExtra("YOUTUBE_VIDEO_PLAYING_STATE", true));
        assertTrue(activity.isFinishing());
    }
}
