/*
 * Stand-in for the YouTube Android Player API (no registry serves it): the members the app calls,
 * no video decoded. The activity a YouTubePlayerView lives in.
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
