/*
 * Binds a video card: the title, an optional description, a thumbnail loaded with Glide from the
 * item's URL, and a click that opens YoutubeDialogActivity with the item's video id. From API 21
 * on, the card is passed to the dialog activity as a shared element of a scene transition.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.ActivityOptions;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.ui.YoutubeDialogActivity;
import com.velrotor.reader.view.AspectImageView;

public class YouTubeCardHelper {

  private static final String TAG = YouTubeCardHelper.class.getSimpleName();
  private BaseActivity activity;

  public YouTubeCardHelper(BaseActivity activity) {
    this.activity = activity;
  }

  public void bindVideoCard(final YoutubeContentItem item, final VideoCardViewHolder holder) {
    holder.title.setText(item.getTitle());
    // A layout without a description view is allowed. A null or empty description hides the view,
    // and a recycled holder gets it shown again when the next item has text.
    if (holder.description != null) {
      String description = item.getDescription();
      if (description != null && description.length()>0) {
        holder.description.setText(description);
        holder.description.setVisibility(View.VISIBLE);
      } else {
        holder.description.setVisibility(View.GONE);
      }
    }
    // Only AspectImageView thumbnails get the fixed 16:9 ratio. A plain ImageView keeps the size
    // its layout gives it.
    if (holder.thumbnail instanceof AspectImageView) {
      ((AspectImageView) holder.thumbnail).setAspectRatio(16, 9);
    }
    Glide.with(Application.getAppContext()).load(item.getUrl()).into(holder.thumbnail);

    holder.card.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent dialogIntent = new Intent();
        dialogIntent.setClass(activity, YoutubeDialogActivity.class);
        // The video id travels under the YOUTUBE_VIDEO_ID_DIALOG extra key.
        dialogIntent.putExtra("YOUTUBE_VIDEO_ID_DIALOG", item.getVideoId());

        // The transition name is set on the card right before makeSceneTransitionAnimation, which
        // takes it as the shared element's name. Older versions start the activity without
        // options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          holder.card.setTransitionName(Application.getAppResources().getString(R.string.youtube_transition_name));
          ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(activity, holder.card, holder.card.getTransitionName());
          activity.startActivity(dialogIntent, options.toBundle());
        } else {
          activity.startActivity(dialogIntent);
        }

      }
    });

  }

}
