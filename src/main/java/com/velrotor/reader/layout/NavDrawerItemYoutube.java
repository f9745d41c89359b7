/*
 * A drawer entry that opens the YouTube overview screen for a playlist id read from the item's
 * layout attributes.
 */
package com.velrotor.reader.layout;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeOverviewActivity;

public class NavDrawerItemYoutube extends NavDrawerItemLayout {
    /**
     * Null when the attribute is missing; it is put into the intent anyway.
     */
    private final String playlistId;

    public NavDrawerItemYoutube(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray navdrawerItemArguments = context.obtainStyledAttributes(attrs,R.styleable.NavDrawerArguments, 0, 0);

        playlistId = navdrawerItemArguments.getString(R.styleable.NavDrawerArguments_nav_drawer_item_youtube_playlist_id);

        navdrawerItemArguments.recycle();
    }

    @Override
    public void launch() {
        // Started from the view's context with plain startActivity, so neither the stored activity
        // nor the request code is used.
        Intent intent = new Intent(getContext(), YoutubeOverviewActivity.class);
        intent.putExtra("com.velrotor.areader.youtube.playlist.id", playlistId);
        getContext().startActivity(intent);
    }
}
