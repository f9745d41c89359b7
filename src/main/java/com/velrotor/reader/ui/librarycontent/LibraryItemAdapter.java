/*
 * Feeds a RecyclerView with library catalog cards, choosing one of three layouts per row from the
 * shape of the catalog article's first image, and binding title, date, bookmark progress, download
 * state, lock toggle and selection highlight. Binding starts background work (front-page path
 * lookup, missing-page count, download start or pause, lock save) whose results are applied on the
 * main thread, and some of these check that the holder still carries the same catalog id and
 * version. Selection is a shared list of adapter positions used by the click handlers, selectAll,
 * flushSelections and deleteSelected, while selectionMode decides whether a click opens content or
 * toggles selection. Events leave through LibraryCallBackInterface, which must be set before any
 * click or deletion because callBack is used without a null check.
 */
package com.velrotor.reader.ui.librarycontent;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LibraryCoverImageCardHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LibraryItemAdapter extends RecyclerView.Adapter {
    private static final String logTag = LibraryItemAdapter.class.getSimpleName();
    /**
     * A private list filled from the constructor argument, so removals in deleteSelected change
     * this list and not the one the caller passed in.
     */
    protected ArrayList<Catalog> catalogs = new ArrayList<>();
    /**
     * Holds adapter positions, not catalog ids, so entries only stay meaningful while the catalog
     * order is unchanged.
     */
    protected ArrayList<Integer> selectedPositions = new ArrayList<>();
    /**
     * Keyed by catalog.getId(). It may be null or empty, in which case getItemViewType returns
     * only the front-page type and the cover-image branch of bindHolder, which reads this map, is
     * never reached.
     */
    protected final HashMap<Long, Article> articlesById;
    protected LibraryCallBackInterface callBack;
    protected Storage storage;
    /**
     * When true, plain clicks on a card toggle its selection instead of opening content.
     */
    private boolean selectionMode;
    /**
     * Written on a background thread by downloadCatalog when authentication fails, then read and
     * cleared in the download button's onPostExecute.
     */
    private String errorMessage;


    /**
     * The selected list is kept by reference, so toggles change the caller's list until
     * flushSelections or deleteSelected replace it. Selection mode starts on only when that list
     * is non-empty. Stable ids rely on getItemId below.
     */
    public LibraryItemAdapter(List<Catalog> catalogs, HashMap<Long, Article> articlesById, ArrayList<Integer> selected) {
        this.catalogs.addAll(catalogs);

        this.articlesById = articlesById;
        storage = Storage.getInstance();
        this.selectedPositions = selected;
        selectionMode = selected.size() > 0;
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Type 1 is the front-page card, used when there are no articles or this catalog's article has
     * no images. Otherwise the first image picks the layout: 1200x900 gives 1200 > 900*1.2 = 1080,
     * so type 2; 1000x900 gives type 3. These values must match inflateViewHolder.
     */
    @Override
    public int getItemViewType(int position) {
        if (articlesById == null || articlesById.size() == 0)
            return 1;

        Catalog catalog = catalogs.get(position);
        Article article = articlesById.get(catalog.getId());

        if (article == null || article.getImages().size() <= 0)
            return 1;

        Image heroImage = article.getImages().get(0);

        if (heroImage.getWidth() > heroImage.getHeight() * 1.2f)
            return 2;
        return 3;
    }

    /**
     * Switching off also clears and redraws the selected rows; switching on leaves the current
     * selection as it is.
     */
    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
        if (!this.selectionMode) {
            flushSelections();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int index) {
        bindHolder((LibraryViewHolder) holder, index);
    }

    public void setCallBack(LibraryCallBackInterface callBack) {
        this.callBack = callBack;
    }

    /**
     * The aspect ratio is set before loading so the card gets its size before the image arrives.
     * The file path is resolved on the thread pool, and the Glide load is posted to the image view
     * so it runs on the main thread.
     */
    void loadFrontPage(final LibraryFrontPageViewHolder holder, final Catalog catalog) {
        final int targetWidth = catalog.getWidth();
        final int targetHeight = catalog.getHeight();

        holder.frontPage.setAspectRatio(targetWidth, targetHeight);
        new AsyncTask<Void,Void,String>() {
            @Override
            protected String doInBackground(Void... params) {
                String fileName = catalog.getPageFileName(1);
                // The absolute path of page 1's stored file is wrapped with the file_absolute_path
                // string resource to form what Glide loads.
                return Application.getAppResources().getString(R.string.file_absolute_path,
                        storage.getFile(fileName).getAbsolutePath());
            }

            @Override
            protected void onPostExecute(final String absolutePath) {
                holder.frontPage.post(new Runnable() {
                    @Override
                    public void run() {
                        // A holder rebound meanwhile shows another catalog, whose own load follows.
                        if (holder.catalogId != catalog.getCatalogId() || holder.catalogVersion != catalog.getVersion()) return;
                        // The decode is sized to the catalog's own width and height; a failed load
                        // shows the front-page placeholder.
                        Glide.with(Application.getAppContext()).load(absolutePath)
                                .override(targetWidth, targetHeight)
                                .error(R.drawable.card_front_page_placeholder)
                                .into(holder.frontPage);
                    }
                });
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The maximum is set before the progress so the progress is not clamped to the old maximum.
     */
    private void setDownloadProgress(LibraryViewHolder holder, int progress, int max) {
        holder.downloadProgressBar.setMax(max);
        holder.downloadProgressBar.setProgress(progress);
    }

    private void setProgressBarVisible(LibraryViewHolder holder, boolean visible) {
        holder.downloadProgressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Outside selection mode a long click enters the plain deleting state and selects this card.
     * Inside selection mode it does nothing, and returning true still consumes it so no ordinary
     * click follows.
     */
    void setupLongClickListener(final LibraryViewHolder holder) {
        // Long click
        holder.frontPageOverlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!selectionMode) {
                    setDeleteState(false);
                    toggleSelection(holder);
                }
                return true;
            }
        });
    }

    /**
     * While downloadRunning the button shows the pause icon, so a click pauses. Otherwise it
     * starts or resumes the download. The flag flips only when the action succeeds. On failure, a
     * stored errorMessage is shown once and then cleared; an empty or null message falls back to
     * the generic download error.
     */
    private void setupDownloadButton(final LibraryViewHolder holder, final Catalog catalog) {
        holder.downloadToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pausing or starting a download runs on the thread pool; the result is handled on
                // the main thread in onPostExecute.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        if (holder.downloadRunning) {
                            new DownloadManager().pauseDownload(catalog);
                            return true;
                        } else {
                            return downloadCatalog(catalog);
                        }
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        if (success) {
                            holder.downloadRunning = !holder.downloadRunning;
                            holder.updateDownloadButton();
                        } else {
                            String error = !TextUtils.isEmpty(errorMessage) ? errorMessage : ResourcesUtilities.getString(R.string.error_downloading);
                            errorMessage = null;
                            Toast.makeText(holder.downloadToggleButton.getContext(), error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Runs on a background thread. A null authentication response stores an empty errorMessage, so
     * the generic download error is shown. An IOException is logged and leaves errorMessage
     * unchanged.
     */
    private Boolean downloadCatalog(Catalog catalog) {
        DownloadManager downloadManager = new DownloadManager();
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalogId());

        // Authenticate and start a new download unless an unfinished one exists
        if (downloadInfo == null || downloadInfo.status == DownloadManager.STATUS_SUCCESS) {
            try {
                AuthenticateResponse response = Authenticate.authenticate(catalog);
                if (response == null || response.getError() != null) {
                    errorMessage = response != null ? response.getErrorMessage() : "";
                    return false;
                }
                return downloadManager.startDownload(catalog, response, false, true);
            } catch (IOException e) {
                L.error(logTag, e.getMessage(), e);
                return false;
            }
        } else {
            // Any stored status other than success, whether running or stopped, resumes the
            // existing download instead of authenticating again.
            return downloadManager.resumeDownload(catalog);
        }

    }

    /**
     * Types 2 and 3 share LibraryCoverImageViewHolder with different layouts; every other value,
     * including 1, gets the front-page holder.
     */
    public LibraryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LibraryViewHolder vh;

        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_cover_image_overlay_cardview, parent, false);
            vh = new LibraryCoverImageViewHolder(v);
        } else if (viewType == 3) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_cover_image_top_bottom_cardview, parent, false);
            vh = new LibraryCoverImageViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_front_page_cardview, parent, false);
            vh = new LibraryFrontPageViewHolder(v);
        }

        return vh;
    }


    /**
     * catalogId and catalogVersion are written first because the asynchronous callbacks started
     * below compare them to detect that the holder has since been rebound to another catalog.
     */
    public void bindHolder(LibraryViewHolder holder, final int position) {
        final Catalog catalog = catalogs.get(position);
        holder.catalogId = catalog.getCatalogId();
        holder.catalogVersion = catalog.getVersion();

        // Hide the download progress.
        setProgressBarVisible(holder, false);
        // Called after the bar is hidden, so a holder reused from a downloading catalog shows
        // progress again only if this catalog has a download or missing pages.
        updateDownloadStatus(holder, catalog);

        // Conditionally enable auto delete.
        if (!"0".equals(ReaderPreferenceUtilities.getString("auto_delete", Application.getAppResources().getString(R.string.auto_delete_default_value)))) {
            // Any auto_delete preference value other than "0", with the default taken from
            // resources, shows the lock toggle.
            holder.autoDeleteButton.setVisibility(View.VISIBLE);
            updateLockIcon(holder, catalog);
        } else {
            holder.autoDeleteButton.setVisibility(View.GONE);
        }

        // Show progress bar
        if (holder.bookmarkProgressBar != null) {
            // The bar spans the catalog's page count. A bookmark of page 12 in a 40-page catalog
            // fills 12 of 40, and a bookmark of 0 or less shows an empty bar.
            holder.bookmarkProgressBar.setMax(catalog.getPageCount());
            int page = catalog.getBookmark(Catalog.Bookmark.Page);
            if (page > 0)
                holder.bookmarkProgressBar.setProgress(page);
            else
                holder.bookmarkProgressBar.setProgress(0);
        }

        holder.titleView.setText(catalog.getTitle());
        holder.dateView.setText(DateHelper.formatDate(catalog.getDate(), Application.getAppResources().getString(R.string.library_date), Application.getAppResources().getString(R.string.custom_locale)));
        // Listeners are set again on every bind because holders are reused, so each closure refers
        // to the catalog now shown.
        setupLongClickListener(holder);
        setupAutoDeleteButton(holder, catalog);

        // Change background of a image depending on if it is selected.

        if (selectedPositions.contains(position)) {
            // Same highlight as toggleSelection. bringToFront puts the overlay and then the icon
            // above the card content.
            holder.selectionOverlay.setForeground(new ColorDrawable(Application.getAppResources().getColor(R.color.light_grey_transparent)));
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.selectionOverlay.bringToFront();
            holder.selectedIcon.bringToFront();

        } else {
            // Clears any highlight left over from a reused holder.
            holder.selectionOverlay.setForeground(null);
            holder.selectedIcon.setVisibility(View.GONE);
        }

        if (holder instanceof LibraryFrontPageViewHolder) {
            final LibraryFrontPageViewHolder frontPageHolder = (LibraryFrontPageViewHolder) holder;
            loadFrontPage(frontPageHolder, catalog);
            holder.frontPageOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectionMode) {
                        // Outside selection mode the click goes to the callback with the catalog
                        // and its front-page image view.
                        callBack.onCatalogClicked(catalog, frontPageHolder.frontPage);
                    } else {
                        toggleSelection(frontPageHolder);
                    }
                }
            });
        } else if (holder instanceof LibraryCoverImageViewHolder) {
            final LibraryCoverImageViewHolder coverHolder = (LibraryCoverImageViewHolder) holder;

            LibraryCoverImageCardHelper libraryCoverImageCardHelper = new LibraryCoverImageCardHelper(catalog);

            // The article may be null. A plain click then does nothing, while a click in selection
            // mode still toggles.
            final Article article = articlesById.get(catalog.getId());

            libraryCoverImageCardHelper.bind(article, coverHolder);

            holder.frontPageOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!selectionMode) {
                        if (article != null) {
                            Intent intent = LibraryCoverImageCardHelper.createIntent(v.getContext(), article.getCustomer(), article.getCatalogId(), article.getArticleRef());
                            v.getContext().startActivity(intent);
                        }
                    } else {
                        toggleSelection(holder);
                    }
                }
            });
            // This view is present only in some cover layouts, so the lookup can return null.
            if (coverHolder.frontPageImage != null) {
                coverHolder.frontPageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (!selectionMode) {
                            Intent intent = new Intent(v.getContext(), SpreadActivity.class);
                            intent.putExtra("com.velrotor.reader.catalog", article.getCatalog());
                            intent.putExtra("com.velrotor.reader.class_name", LibraryActivity.class.toString());
                            v.getContext().startActivity(intent);
                        } else {
                            toggleSelection(holder);
                        }
                    }
                });

                // Unlike the overlay's long click, this one also toggles selection when selection
                // mode is already on.
                coverHolder.frontPageImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (!selectionMode) {

                            setDeleteState(false);

                        }
                        toggleSelection(holder);
                        return true;
                    }
                });
            }
        }
    }

    /**
     * Download status 192 marks the holder's download as running, so the pause icon is shown.
     * Any status other than 200 shows the stored progress. Without stored info, missing pages are
     * counted on the serial executor and shown only if the holder still carries the same catalog
     * and version. For example, 40 pages with 10 missing shows 30 of 40.
     */
    public void updateDownloadStatus(final LibraryViewHolder holder, final Catalog catalog) {
        DownloadManager downloadManager = new DownloadManager();
        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalogId());
        if (downloadInfo != null) {
            holder.downloadRunning = downloadInfo.status == DownloadManager.STATUS_RUNNING;
            // On success nothing is shown, so the progress bar stays hidden as set by bindHolder.
            if (downloadInfo.status != DownloadManager.STATUS_SUCCESS) {
                setDownloadProgress(holder, (int) downloadInfo.progress, (int) downloadInfo.total);
                setProgressBarVisible(holder, true);
                holder.updateDownloadButton();
            }
        } else {
            holder.downloadRunning = false;
            // Counting missing pages runs on the serial executor, so rows bound in quick
            // succession count one at a time.
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    return catalog.getMissingPages().size();
                }

                @Override
                protected void onPostExecute(Integer remainingPages) {
                    if (isCancelled()) return;
                    // A count of zero means every page is present, so the bar stays hidden.
                    if (holder.catalogId == catalog.getCatalogId() && holder.catalogVersion == catalog.getVersion() && remainingPages > 0) {
                        setDownloadProgress(holder, catalog.getPageCount() - remainingPages, catalog.getPageCount());
                        setProgressBarVisible(holder, true);
                        holder.updateDownloadButton();
                    }
                }
            }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
        }

        // The click listener is attached in every case, even when the button icon was not
        // refreshed above.
        setupDownloadButton(holder, catalog);
    }

    @Override
    public int getItemCount() {
        return catalogs.size();
    }

    @Override
    public long getItemId(int position) {
        Catalog catalog = catalogs.get(position);
        // Stable id built from the catalog id and customer, as the download receiver computes it
        String customer = catalog.getCustomer();
        // This is int arithmetic, so overflow wraps before the result is widened to long. For
        // example, catalog 3 gives 93 plus the customer's hash code.
        return catalog.getCatalogId()*31 + customer.hashCode();
    }

    /**
     * Catalogs are collected by their selected positions before any is removed, so each position
     * still points into the unchanged list. They are then removed by object, and the callback
     * receives them before the full refresh.
     */
    public void deleteSelected() {
        ArrayList<Catalog> catalogsToDelete = new ArrayList<>();
        Iterator<Integer> iterator = selectedPositions.iterator();

        // One by one delete selected positions and dequeue them
        while(iterator.hasNext()) {
            Integer index = iterator.next();
            catalogsToDelete.add(catalogs.get(index));
            iterator.remove();
            notifyItemRemoved(index);
        }

        for(Catalog catalog : catalogsToDelete) {
            catalogs.remove(catalog);
        }
        callBack.onCatalogsDeleted(catalogsToDelete);
        // Reset selected positions
        selectedPositions = new ArrayList<>();

        notifyDataSetChanged();
    }

    /**
     * A closed lock is shown for locked catalogs and an open one otherwise, then tinted for the
     * button's context.
     */
    void updateLockIcon(LibraryViewHolder holder, final Catalog catalog) {
        holder.autoDeleteButton.setImageResource(catalog.isLocked() ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_open_white_24dp);
        UIHelper.tintDrawable(holder.autoDeleteButton.getDrawable(), holder.autoDeleteButton.getContext());
    }

    void setupAutoDeleteButton(final LibraryViewHolder holder, final Catalog catalog) {
        holder.autoDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The flag is flipped in memory before saving on the thread pool. The icon and the
                // toast follow only a successful save, and the toast appears only when the catalog
                // has just become locked.
                catalog.setLocked(!catalog.isLocked());


                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return DatabaseHelper.getInstance().updateCatalog(catalog);
                    }

                    @Override
                    protected void onPostExecute(Boolean saved) {
                        super.onPostExecute(saved);
                        if (saved) {
                            updateLockIcon(holder, catalog);
                            if (catalog.isLocked()) {
                                Toast.makeText(v.getContext(), R.string.autoDeletePrevented, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
    }

    /**
     * Uses the holder's current adapter position. The cast to Object makes remove delete that
     * value rather than the element at that index. When the last selection is removed, the
     * callback is told and flushSelections replaces the empty list.
     */
    void toggleSelection(final LibraryViewHolder holder) {
        if (!selectedPositions.contains(holder.getAdapterPosition())) {
            holder.selectionOverlay.setForeground(new ColorDrawable(Application.getAppResources().getColor(R.color.light_grey_transparent)));
            holder.selectedIcon.setVisibility(View.VISIBLE);
            holder.selectionOverlay.bringToFront();
            holder.selectedIcon.bringToFront();
            selectedPositions.add(holder.getAdapterPosition());
        } else {
            holder.selectionOverlay.setForeground(null);
            holder.selectedIcon.setVisibility(View.GONE);
            selectedPositions.remove((Object) holder.getAdapterPosition());
        }

        if (selectedPositions.size() == 0) {
            callBack.onSelectionCleared();
            flushSelections();
        }

    }

    /**
     * Skips locked catalogs and positions already present, so no duplicates are added.
     * selectionMode is not changed here.
     */
    public void selectAll() {
        for (int i = 0; i < catalogs.size(); i++) {
            // Locked catalogs are never selected
            if (!selectedPositions.contains(i) && !catalogs.get(i).isLocked()) {
                selectedPositions.add(i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * This always turns selection mode on. locked chooses between the locked-deleting and
     * deleting library states.
     */
    public void setDeleteState(boolean locked) {

        selectionMode = true;
        callBack.setState(locked ? LibraryActivity.StateOfLibrary.LOCKED_DELETING : LibraryActivity.StateOfLibrary.DELETING);
    }

    /**
     * The list is swapped for an empty one before notifying, so each rebound row sees no selection
     * and clears its highlight.
     */
    public void flushSelections() {
        ArrayList<Integer> values = selectedPositions;
        selectedPositions = new ArrayList<>();
        for (Integer value : values) {
            notifyItemChanged(value);
        }
    }

    /**
     * Returns the live list, not a copy, so later toggles show through it until the list is
     * replaced.
     */
    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Implemented by the screen that owns the list. It receives state changes, catalog opens from
     * front-page cards, deletions, and the moment the selection becomes empty.
     */
    public interface LibraryCallBackInterface {
        void setState(LibraryActivity.StateOfLibrary state);
        void onCatalogClicked(Catalog catalog, ImageView v);
        void onCatalogsDeleted(ArrayList<Catalog> catalogs);
        void onSelectionCleared();
    }

    /**
     * Holder for view type 1; adds the front-page image that loadFrontPage fills.
     */
    public static class LibraryFrontPageViewHolder extends LibraryViewHolder {
        AspectImageView frontPage;

        public LibraryFrontPageViewHolder(View v) {
            super(v);
            frontPage = (AspectImageView) v.findViewById(R.id.library_item_frontpage);
        }
    }


    /**
     * Holder shared by view types 2 and 3. frontPageImage can be null when the layout lacks it,
     * and bindHolder checks for that.
     */
    public static class LibraryCoverImageViewHolder extends LibraryViewHolder {
        public final ImageView image;
        public final TextView headline;
        public final AspectImageView frontPageImage;

        public LibraryCoverImageViewHolder(View v) {
            super(v);
            image = (ImageView)v.findViewById(R.id.image);
            headline = (TextView)v.findViewById(R.id.headline);
            frontPageImage = (AspectImageView) v.findViewById(R.id.front_page_image);
        }
    }

}
