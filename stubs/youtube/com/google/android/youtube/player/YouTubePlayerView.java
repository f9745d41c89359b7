/*
 * Stand-in for the YouTube Android Player API (no registry serves it). No video is decoded:
 * initialize reports success at once with a player that records the video it is asked to load,
 * its position (where loading started) and whether it plays; the fields below show that state.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public String videoId;
    public int timeMillis;
    public boolean playing;
    public boolean fullscreen;
    public boolean released;
    private YouTubePlayer.OnFullscreenListener fullscreenListener;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void setFullscreen(boolean on) {
                fullscreen = on;
                if (fullscreenListener != null) {
                    fullscreenListener.onFullscreen(on);
                }
            }

            @Override
            public void setOnFullscreenListener(OnFullscreenListener listener) {
                fullscreenListener = listener;
            }

            @Override
            public void setFullscreenControlFlags(int flags) {
            }

            @Override
            public void loadVideo(String id, int millis) {
                videoId = id;
                timeMillis = millis;
                playing = true;
            }

            @Override
            public int getCurrentTimeMillis() {
                return timeMillis;
            }

            @Override
            public boolean isPlaying() {
                return playing;
            }

            @Override
            public void release() {
                playing = false;
                released = true;
            }
        }, false);
    }
}
