/*
 * Plays one video full screen in a YouTube player view, starting at a position passed in the
 * launching intent. When the user leaves, it returns the playback position and playing state as an
 * activity result. onCreate reads the extras and starts player initialization, and
 * onInitializationSuccess keeps the player, forces full screen and loads the video. Both leaving
 * full screen and pressing back go through finishWithResult, which releases the player.
 * getResources wraps the framework resources in VolatileResources once and publishes them to
 * Application.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.android.VolatileResources;

public class YoutubeDialogActivity extends YouTubeBaseActivity
        implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener {

    /**
     * Milliseconds: it is passed to loadVideo, and the result sends getCurrentTimeMillis back
     * under the same extra key.
     */
    private int timestamp;
    private String videoId;
    private YouTubePlayer player;
    private Resources volatileResources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.youtube_dialog);
        overridePendingTransition(0, 0);

        Bundle bundle = getIntent().getExtras();
        videoId = bundle.getString("YOUTUBE_VIDEO_ID_DIALOG");
        // An absent timestamp extra reads as 0, so playback starts at the beginning.
        timestamp = bundle.getInt("YOUTUBE_TIMESTAMP_DIALOG");
        // Reads the field directly, so getResources must already have populated it by this point.
        String apiKey = volatileResources.getString(R.string.google_developer_api_key);
        YouTubePlayerView playerView = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        playerView.initialize(apiKey, this);
    }

    @Override
    public Resources getResources() {
        // The wrapper is created once per activity and shared through Application, so code such as
        // the content loader reads these resources.
        if (volatileResources == null) {
            Resources res = super.getResources();
            Application.setAppResources(res);
            volatileResources = new VolatileResources(this, res);
        }
        return volatileResources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Applies the new configuration to the wrapper using the framework's display metrics, then
        // republishes it app-wide.
        getResources().updateConfiguration(newConfig, super.getResources().getDisplayMetrics());
        Application.setAppResources(getResources());
    }

    @Override
    public void onBackPressed() {
        finishWithResult();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationTrackerHelper.getInstance().activityResumed(AbstractTracker.StartingMethods.Background);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationTrackerHelper.getInstance().activityPaused();
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors show the library's own dialog with request code 1; others show a long
        // toast naming the reason.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            String errorMessage = volatileResources.getString(R.string.session_livestream_error_init, errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        this.player = player;
        this.player.setFullscreen(true);
        this.player.setOnFullscreenListener(this);
        // A flag value of 0 turns off the player's automatic fullscreen behaviours.
        this.player.setFullscreenControlFlags(0);
        // With an empty id the player stays initialized but loads nothing.
        if (!TextUtils.isEmpty(videoId))
            this.player.loadVideo(videoId, timestamp);
    }

    @Override
    public void onFullscreen(boolean fullscreen) {
        // The activity only shows the video full screen, so leaving full screen closes it and
        // returns the result.
        if (!fullscreen) {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent intent = new Intent();
        // If initialization never succeeded, the result is still RESULT_OK but carries no extras.
        if (player != null) {
            intent.putExtra("YOUTUBE_TIMESTAMP_DIALOG", player.getCurrentTimeMillis());
            intent.putExtra("YOUTUBE_VIDEO_PLAYING_STATE", player.isPlaying());
            player.release();
        }
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
