/*
 * Holds the views of one library card, looked up once from its layout, together with the catalog
 * id, version and download-running flag that the adapter writes on each bind. The adapter's
 * callbacks and download progress updates read these fields to choose the download button icon and
 * progress display. Comparing the id and version tells an async result whether the holder still
 * shows the same catalog.
 */
package com.velrotor.reader.ui.librarycontent;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

public class LibraryViewHolder extends RecyclerView.ViewHolder {
    private static final String logTag = LibraryViewHolder.class.getSimpleName();
    /**
     * Each view comes from findViewById and is null when the inflated layout lacks that id;
     * downloadProgressBar and bookmarkProgressBar are checked for this before use.
     */
    protected ImageButton autoDeleteButton;
    protected ImageButton downloadToggleButton;
    protected ProgressBar bookmarkProgressBar;
    protected ProgressBar downloadProgressBar;
    protected RelativeLayout downloadProgressContainer;
    protected TextView titleView;
    protected TextView dateView;
    /**
     * catalogVersion and catalogId are written by the adapter's bindHolder and compared by its
     * asynchronous callbacks.
     */
    protected int catalogVersion;
    /**
     * True means a download is running, so the button shows pause and a click pauses.
     */
    protected boolean downloadRunning = false;
    protected int catalogId;
    public FrameLayout frontPageOverlay;

    protected FrameLayout selectionOverlay;
    protected ImageView selectedIcon;

    protected LinearLayout buttonContainer;

    public LibraryViewHolder(View childView) {
        super(childView);
        autoDeleteButton = (ImageButton)childView.findViewById(R.id.library_auto_delete_prevention);
        downloadToggleButton = (ImageButton)childView.findViewById(R.id.library_toggle_download_status);
        downloadProgressBar = (ProgressBar)childView.findViewById(R.id.library_download_progress_bar);
        downloadProgressContainer = (RelativeLayout)childView.findViewById(R.id.library_download_progress_container);
        buttonContainer = (LinearLayout)childView.findViewById(R.id.library_image_button_container);
        selectedIcon = (ImageView)childView.findViewById(R.id.library_selected_drawable_for_delete);
        titleView = (TextView)childView.findViewById(R.id.library_item_title);
        bookmarkProgressBar = (ProgressBar)childView.findViewById(R.id.library_bookmark_progress_bar);
        dateView = (TextView)childView.findViewById(R.id.library_item_date);
        frontPageOverlay = (FrameLayout)childView.findViewById(R.id.library_item_frontpage_feedback_overlay);
        selectionOverlay = (FrameLayout)childView.findViewById(R.id.overlay_for_displaying_selected_to_delete);

    }



    public int getCatalogVersion() {
        return catalogVersion;
    }

    /**
     * Must be called after downloadRunning changes, since setting the flag alone does not change
     * the icon.
     */
    public void updateDownloadButton() {
        if (downloadRunning) {
            downloadToggleButton.setImageResource(R.drawable.ic_pause_library);
        } else {
            downloadToggleButton.setImageResource(R.drawable.ic_resume_library);
        }
    }

    public void updateDownloadProgress(int progress, int total) {
        if(downloadProgressBar != null) {
            L.debug(logTag, "Setting progress " + progress + " with total " + total + " for catalog" + getCatalogVersion());
            // Set the maximum first so the progress is not clamped to the old maximum
            downloadProgressBar.setMax(total);
            downloadProgressBar.setProgress(progress);
            // When progress reaches total, for example 40 of 40, the container is removed from the
            // button container rather than hidden.
            if(progress == total) {
                L.debug(logTag, "Removing download progress bar");
                buttonContainer.removeView(downloadProgressContainer);
            }
        }
    }

    /**
     * Sets only the flag; call updateDownloadButton to show the matching icon.
     */
    public void setDownloadRunning(boolean downloadRunning) {
        this.downloadRunning = downloadRunning;
    }

    public void setDownloadProgressVisible(boolean show) {
        downloadProgressContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }


}
