package com.velrotor.reader.ui;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.ui.kioskcontent.VideoCardViewHolder;
import com.velrotor.reader.ui.kioskcontent.YouTubeCardHelper;

import java.util.List;

/**
 * The playlist as video cards in the loader's order (newest first): the first video as a wide card
 * with its description (view type 0), the others as single-column cards (view type 1).
 */
public class YoutubeContentAdapter extends RecyclerView.Adapter<VideoCardViewHolder> {

    private final YouTubeCardHelper cardHelper;
    private final List<YoutubeContentItem> items;

    public YoutubeContentAdapter(BaseActivity activity, List<YoutubeContentItem> items) {
        this.cardHelper = new YouTubeCardHelper(activity);
        this.items = items;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public VideoCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == 0 ? R.layout.youtube_content_card_wide : R.layout.youtube_content_card;
        return new VideoCardViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoCardViewHolder holder, int position) {
        cardHelper.bindVideoCard(items.get(position), holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
