/*
 * Robolectric tests of the library screen, run against a local content server on port 8080 and a
 * database kept between tests. Each test clears stored issues, downloads two issues, builds
 * LibraryActivity and waits until its grid shows two cards, then clicks card views and checks the
 * database, Storage, started intents, dialogs and toasts. The fields activity and grid are set by
 * showLibrary and read by card and imageRes, so showLibrary must run before either is used. Some
 * tests hold an open SQLite transaction on the shared database to stall a background download or
 * catalog load at a known point, then end it to let that work go on.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.DynamicArticleActivityTest;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.SpreadActivityTest;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {
    /**
     * Set by showLibrary; after a recreate it points at the new instance, not the one first built.
     */
    private LibraryActivity activity;
    /**
     * Looked up again on every waitFor check so it always belongs to the current activity and is
     * null until the layout holds the list.
     */
    private RecyclerView grid;

    @Before
    public void setUp() throws Exception {
        // Every test downloads, fetches and checks content from this local server.
        ContentServer.start(8080);
        // The database outlives a test: issues other tests downloaded are removed.
        for (Catalog catalog : DatabaseHelper.getInstance().getCatalogs(null, null, null)) {
            new DownloadManager().deleteCatalog(catalog);
        }
    }

    /** Downloads the two free issues and opens the library once it shows them. */
    private void openLibrary(Intent intent) throws Exception {
        // Both downloads finish before the activity is built, so its first catalog load already
        // finds two issues.
        SpreadActivityTest.downloadIssue("demo", 9001);
        SpreadActivityTest.downloadIssue("north", 1093);
        // setup() takes the activity through create, start and resume before the wait begins.
        showLibrary(Robolectric.buildActivity(LibraryActivity.class, intent).setup().get());
    }

    /** Waits until the library shows the two issues. */
    private void showLibrary(LibraryActivity library) throws Exception {
        activity = library;
        waitFor(() -> {
            grid = (RecyclerView) activity.findViewById(R.id.library_recycler_view);
            // All three checks are needed because the list, its adapter and its laid-out children
            // appear at different times; getChildCount counts only views laid out on screen.
            return grid != null && grid.getAdapter() != null && grid.getChildCount() == 2;
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        SpreadActivityTest.waitFor(condition);
    }

    /** The card's view; cards are newest first: 0 the demo, 1 north 1093. */
    private View card(int position, int id) {
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, so
        // asking for a card off screen throws a NullPointerException.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private int imageRes(int position, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was created from, so
        // icons are compared by resource id; the cast means this only works on ImageButton views.
        return shadowOf(((ImageButton) card(position, id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsDownloadedIssuesAsCardsAndTheOfflineMessage() throws Exception {
        // KioskActivity sends the library this message when the network goes.
        String offline = RuntimeEnvironment.getApplication().getString(R.string.no_network);
        // This extra makes the library show the given text in an info dialog after it opens.
        openLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class)
                .putExtra("com.velrotor.areader.info.message.to.display.in.kiosk", offline));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.info), shadowOf(dialog).getTitle().toString());
        assertEquals(offline, shadowOf(dialog).getMessage().toString());

        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("Reader Demo", ((TextView) card(0, R.id.library_item_title)).getText().toString());
        assertEquals("Welcome to the Reader", ((TextView) card(0, R.id.headline)).getText().toString());
        assertEquals("Northby Daily", ((TextView) card(1, R.id.library_item_title)).getText().toString());
        assertEquals("Cruise ship season begins", ((TextView) card(1, R.id.headline)).getText().toString());
        // A fully downloaded issue hides its download progress.
        assertEquals(View.GONE, card(1, R.id.library_download_progress_container).getVisibility());
        // The article's picture stored with the issue (photo.png, 80 wide), not its fallback.
        waitFor(() -> ((ImageView) card(1, R.id.image)).getDrawable() != null
                && ((ImageView) card(1, R.id.image)).getDrawable().getIntrinsicWidth() == 80);
    }

    @Test
    public void opensAnIssueAndItsCoverArticle() throws Exception {
        openLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
        // The front page image opens the paged reader for the issue; the overlay further down
        // opens the cover article instead.
        card(1, R.id.front_page_image).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpreadActivity.class.getName(), intent.getComponent().getClassName());
        // Building the started intent checks that SpreadActivity accepts it and titles itself with
        // the issue name.
        SpreadActivity spread = Robolectric.buildActivity(SpreadActivity.class, intent).setup().get();
        assertEquals("Northby Daily", spread.getTitle().toString());

        card(1, R.id.library_item_frontpage_feedback_overlay).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        // The article reference is passed as a string extra and the article screen renders that
        // article's page.
        assertEquals("1093-1", intent.getStringExtra("extra_article_ref"));
        DynamicArticleActivity article = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        String html = DynamicArticleActivityTest.pageHtml(article, "1093-1");
        assertTrue(html, html.contains("Cruise ship season begins"));
    }

    @Test
    public void pausesAndResumesARunningDownloadWithProgress() throws Exception {
        openLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
        Catalog catalog = DatabaseHelper.getInstance().getCatalog("north", 1093);
        // Removing two stored pages leaves issue 1093 incomplete, so the download below has pages
        // to fetch.
        Storage.getInstance().delete(catalog.getPageFileName(3));
        Storage.getInstance().delete(catalog.getPageFileName(4));

        // The issue is fetched again; the open transaction holds its download before it stores page 1.
        Provisional issue = null;
        for (Provisional provisional : Provisional.getProvisionals("north", "", "", Bias.EMPTY)) {
            // Keeps the last offered issue whose catalog id is 1093; issue stays null when none
            // matches.
            issue = provisional.getCatalogId() == 1093 ? provisional : issue;
        }
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        db.beginTransaction();
        // startDownload returns true when it accepts the download; the held transaction then keeps
        // it running but unfinished.
        assertTrue(new DownloadManager().startDownload(issue, Authenticate.authenticate(issue), false, false));
        // The pause icon shows while the download is running, which is the state the pause click
        // needs.
        waitFor(() -> imageRes(1, R.id.library_toggle_download_status) == R.drawable.ic_pause_library);
        assertEquals(View.VISIBLE, card(1, R.id.library_download_progress_container).getVisibility());
        // Tapping while running asks to pause; the icon turns to resume before the download has
        // really stopped.
        card(1, R.id.library_toggle_download_status).performClick();
        waitFor(() -> imageRes(1, R.id.library_toggle_download_status) == R.drawable.ic_resume_library);
        // Committing releases the held download so it can store what it has and then take the
        // paused state.
        db.setTransactionSuccessful();
        db.endTransaction();
        // Waits for both the stored paused status and a non-zero progress bar, as the two are
        // updated separately.
        waitFor(() -> new DownloadManager().getDownloadInfo("north", 1093).status == DownloadManager.STATUS_PAUSED
                && ((ProgressBar) card(1, R.id.library_download_progress_bar)).getProgress() > 0);
        ProgressBar progress = (ProgressBar) card(1, R.id.library_download_progress_bar);
        assertTrue(progress.getProgress() < progress.getMax());
        assertFalse(DatabaseHelper.getInstance().getCatalog("north", 1093).isDownloaded());
        // Exactly the two deleted pages, 3 and 4, are still missing, so the paused download
        // fetched none of them.
        assertEquals(2, catalog.getMissingPages().size());

        // Tapping again resumes; the wait ends when the issue is marked downloaded and the card no
        // longer has a progress container.
        card(1, R.id.library_toggle_download_status).performClick();
        waitFor(() -> DatabaseHelper.getInstance().getCatalog("north", 1093).isDownloaded()
                && card(1, R.id.library_download_progress_container) == null);
        assertTrue(catalog.getMissingPages().isEmpty());
    }

    @Test
    public void locksAnIssueAgainstAutoDelete() throws Exception {
        openLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
        // An unlocked issue shows the open lock.
        assertEquals(R.drawable.ic_lock_open_white_24dp, imageRes(1, R.id.library_auto_delete_prevention));
        card(1, R.id.library_auto_delete_prevention).performClick();
        // The icon changes asynchronously, so the test waits before checking the stored flag and
        // toast.
        waitFor(() -> imageRes(1, R.id.library_auto_delete_prevention) == R.drawable.ic_lock_white_24dp);
        assertTrue(DatabaseHelper.getInstance().getCatalog("north", 1093).isLocked());
        assertEquals(activity.getString(R.string.autoDeletePrevented), ShadowToast.getTextOfLatestToast());

        // A second tap unlocks it again.
        card(1, R.id.library_auto_delete_prevention).performClick();
        waitFor(() -> imageRes(1, R.id.library_auto_delete_prevention) == R.drawable.ic_lock_open_white_24dp);
        assertFalse(DatabaseHelper.getInstance().getCatalog("north", 1093).isLocked());
    }

    @Test
    public void deletesBySelectAllKeepingLockedOnesAndByLongPress() throws Exception {
        openLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
        // Locking the demo issue first shows that select-all deletion skips locked issues.
        card(0, R.id.library_auto_delete_prevention).performClick();
        waitFor(() -> DatabaseHelper.getInstance().getCatalog("demo", 9001).isLocked());
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar_actionbar);
        toolbar.getMenu().performIdentifierAction(R.id.library_select_all, 0);
        // Selecting shows the delete toolbar.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_library_delete).getVisibility());
        activity.findViewById(R.id.library_delete_icon).performClick();
        // After deletion the library returns to NORMAL state with only the locked demo issue left;
        // north 1093 is gone from the database.
        waitFor(() -> activity.getState() == LibraryActivity.StateOfLibrary.NORMAL && grid.getChildCount() == 1);
        assertNull(DatabaseHelper.getInstance().getCatalog("north", 1093));
        assertEquals("Reader Demo", ((TextView) card(0, R.id.library_item_title)).getText().toString());

        // A long press selects a single card, locked or not, and the demo issue is then deleted
        // despite its lock.
        card(0, R.id.library_item_frontpage_feedback_overlay).performLongClick();
        assertEquals(View.VISIBLE, card(0, R.id.library_selected_drawable_for_delete).getVisibility());
        activity.findViewById(R.id.library_delete_icon).performClick();
        waitFor(() -> activity.findViewById(R.id.library_empty_state_layout).getVisibility() == View.VISIBLE);
        assertNull(DatabaseHelper.getInstance().getCatalog("demo", 9001));
        // Deletion also removes the issue's stored page files, not only its database row.
        assertFalse(Storage.getInstance().fileExists("demo_9001_page_1.jpg"));
    }

    @Test
    public void keepsItsIssuesWhenRotatedWhileLoadingAndAfter() throws Exception {
        SpreadActivityTest.downloadIssue("demo", 9001);
        SpreadActivityTest.downloadIssue("north", 1093);
        // The open transaction holds the first catalog load until the device has been rotated.
        SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
        // The open transaction stalls the first catalog load so the recreate below happens while
        // it is still pending.
        db.beginTransaction();
        ActivityController<LibraryActivity> controller = Robolectric.buildActivity(LibraryActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class)).setup();
        controller.recreate();
        // Ending it releases the held load; it is not marked successful, as the test makes no
        // writes of its own inside it.
        db.endTransaction();
        // The recreated instance, not the first one, must show the two issues.
        showLibrary(controller.get());

        // Rotated with the library shown: deleting one issue leaves the other, and its text is found.
        showLibrary(controller.recreate().get());
        // Card 1 is north 1093, so the demo issue is the one left.
        card(1, R.id.library_item_frontpage_feedback_overlay).performLongClick();
        activity.findViewById(R.id.library_delete_icon).performClick();
        waitFor(() -> activity.getState() == LibraryActivity.StateOfLibrary.NORMAL && grid.getChildCount() == 1);
        // With one issue left the empty state stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.library_empty_state_layout).getVisibility());
        SearchView search = (SearchView) activity.findViewById(R.id.search_button_library);
        assertEquals(View.VISIBLE, search.getVisibility());
        // Tapping the SearchView's own search button expands it; only then does the search results
        // list appear.
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        // Only the remaining demo issue is searched, giving one result.
        search.setQuery("Three", false);
        waitFor(() -> activity.findViewById(R.id.library_search_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.library_search_recycler_view)).getChildCount() == 1);
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void searchesTheIssuesTextUnderIssueHeaders() throws Exception {
        openLibrary(new Intent(RuntimeEnvironment.getApplication(), LibraryActivity.class));
        SearchView search = (SearchView) activity.findViewById(R.id.search_button_library);
        search.findViewById(android.support.v7.appcompat.R.id.search_button).performClick();
        waitFor(() -> activity.findViewById(R.id.library_search_recycler_view) != null);
        RecyclerView results = (RecyclerView) activity.findViewById(R.id.library_search_recycler_view);
        TextView empty = (TextView) activity.findViewById(R.id.no_search_items_text);

        search.setQuery("Three", false);
        // Three results, two from one issue and one from the other, in the order listed next.
        waitFor(() -> results.getChildCount() == 3);
        String[] headlines = {"Search the archive", "Road works on Harbour Street", "Author reads from her new novel"};
        for (int i = 0; i < 3; i++) {
            View card = results.getChildAt(i);
            assertEquals(headlines[i], ((TextView) card.findViewById(R.id.library_search_headline)).getText().toString());
            // A header above the first result of each issue.
            assertEquals(i < 2, results.getLayoutManager().getTopDecorationHeight(card) > 0);
        }
        StickyRecyclerHeadersAdapter adapter = (StickyRecyclerHeadersAdapter) results.getAdapter();
        RecyclerView.ViewHolder header = adapter.onCreateHeaderViewHolder(results);
        // Binding the header for position 1 gives the second issue's name, so results 1 and 2
        // belong to Northby Daily.
        adapter.onBindHeaderViewHolder(header, 1);
        assertEquals("Northby Daily", ((TextView) header.itemView).getText().toString());

        // A hit's picture is the one stored with the issue.
        search.setQuery("Lighthouse", false);
        waitFor(() -> results.getChildCount() == 1
                && ((ImageView) results.getChildAt(0).findViewById(R.id.library_search_image)).getDrawable() != null);
        // After the picture loads, the test waits for queued serial tasks to finish before
        // checking the text view.
        SpreadActivityTest.waitForSerialTasks();
        assertEquals(View.VISIBLE, results.getChildAt(0).findViewById(R.id.library_content_text).getVisibility());
        // The same hit again: its card keeps showing the text.
        search.setQuery("lighthouse", false);
        // Waits until searching has finished and the list has no pending layout before the serial
        // tasks are drained.
        waitFor(() -> activity.findViewById(R.id.library_progress_bar).getVisibility() == View.GONE
                && !results.isLayoutRequested());
        SpreadActivityTest.waitForSerialTasks();
        assertEquals(View.VISIBLE, results.getChildAt(0).findViewById(R.id.library_content_text).getVisibility());
        // As the list's prefetch does, a new card is bound before it is laid out.
        LibraryCardSearchAdapter.LibrarySearchViewHolder card = ((LibraryCardSearchAdapter) results.getAdapter()).onCreateViewHolder(results, 0);
        results.getAdapter().bindViewHolder(card, 0);
        SpreadActivityTest.waitForSerialTasks();
        card.itemView.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.itemView.layout(0, 0, 480, card.itemView.getMeasuredHeight());
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.library_content_text).getVisibility());

        // Fewer than three letters: nothing is searched, the results go.
        search.setQuery("Th", false);
        assertEquals(0, results.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.library_progress_bar).getVisibility());
        assertEquals(activity.getString(R.string.empty_search_watermark_text), empty.getText().toString());
    }
}
