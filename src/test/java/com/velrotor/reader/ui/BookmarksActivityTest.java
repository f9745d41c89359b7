/*
 * Drives BookmarksActivity for a user logged in against the local content server. open registers
 * the user, logs in, reaches the screen through LibraryActivity's drawer item, and waits until the
 * synced bookmarks are all laid out. The tests cover ordering and opening, rebinding of a reused
 * card, removal with undo and commit on leaving, and the empty state. The list field is set by
 * each open call and read by headline, so headline only works after open.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.DynamicArticleActivityTest;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivityTest;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h720dp")
public class BookmarksActivityTest {

    /**
     * Replaced by each open call with the list of the screen it just opened.
     */
    private RecyclerView list;

    @Before
    public void startServer() throws Exception {
        ContentServer.start(8080);
    }

    /** Forgets the bookmark changes a test made on the server. */
    @After
    public void stopServer() {
        ContentServer.stop();
    }

    /**
     * Opens the screen from the drawer for a logged-in user and waits until the synced bookmarks
     * show.
     */
    private ActivityController<BookmarksActivity> open(String user) throws Exception {
        // The user is added on the server and the same credentials are stored locally, so the
        // following sync runs as that user.
        ContentServer.addUser(user, "secret", false);
        User.setCredentials(user, "secret");
        User.setLoggedIn(true);
        final LibraryActivity host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The screen is reached through the drawer; the test checks that this click starts
        // BookmarksActivity and builds the activity from that very intent.
        host.findViewById(R.id.nav_drawer_item_bookmarks).performClick();
        SpreadActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(host).peekNextStartedActivity() != null;
            }
        });
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(BookmarksActivity.class.getName(), intent.getComponent().getClassName());
        final ActivityController<BookmarksActivity> controller = Robolectric.buildActivity(BookmarksActivity.class, intent).setup();
        list = (RecyclerView) controller.get().findViewById(R.id.bookmarks_recycler_view);
        SpreadActivityTest.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the progress bar hides when loading ends, and equal
                // counts mean every item has a laid-out child for headline and the click lookups.
                return controller.get().findViewById(R.id.bookmarks_progress_bar).getVisibility() == View.GONE
                        && list.getChildCount() == list.getAdapter().getItemCount();
            }
        });
        return controller;
    }

    private String headline(int position) {
        // Looks up by child index, which matches the adapter position only while the list is
        // unscrolled.
        return ((TextView) list.getChildAt(position).findViewById(R.id.bookmark_headline)).getText().toString();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void showsNewestIssueFirstAndOpensArticleWithTheList() throws Exception {
        // This user has two bookmarks, listed with the newest issue first.
        BookmarksActivity activity = open("anna").get();
        assertEquals(2, list.getChildCount());
        assertEquals("Rowing club wins regional title", headline(0));
        assertEquals("Fish market moves to the harbour front", headline(1));

        list.getChildAt(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), intent.getComponent().getClassName());
        // The intent carries every bookmarked article, not just the tapped one, so the article
        // pager can page through both.
        assertEquals(2, ((List<Article>) intent.getSerializableExtra("extra_articles")).size());
        DynamicArticleActivity article = Robolectric.buildActivity(DynamicArticleActivity.class, intent).setup().get();
        DynamicArticleActivityTest.pageHtml(article, "1100-4");
        assertEquals(2, ((ViewPager) article.findViewById(R.id.article_pager)).getAdapter().getCount());
    }

    @Test
    public void aCardBoundBeforeItsLayoutShowsItsIngressAndBody() throws Exception {
        open("anna");
        BookmarksContentAdapter adapter = (BookmarksContentAdapter) list.getAdapter();
        // As the list's prefetch does, a new card is bound before it is laid out; here it first
        // showed an article without ingress.
        BookmarksContentAdapter.ViewHolder card = adapter.createViewHolder(list, 0);
        // The throwaway article is attached to a catalog that really has a bookmark.
        Catalog catalog = DatabaseHelper.getInstance().getBookmarks().get(0).getCatalog();
        // First binds a headline-only article through the helper, as a card's earlier content. The
        // adapter's bind for position 1 must then replace that card's subtitle and body.
        new BookmarkCardHelper().bind(new Article(0, 0, catalog, new JSONObject().put("headline", "Notice")), card, null, null);
        // Binding work runs on the serial executor, so each bind is drained before the next step.
        SpreadActivityTest.waitForSerialTasks();
        adapter.bindViewHolder(card, 1);
        SpreadActivityTest.waitForSerialTasks();
        // Measured at an exact width of 720 pixels with unbounded height, then laid out at the
        // measured height, as a list would do after binding.
        card.itemView.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.itemView.layout(0, 0, 720, card.itemView.getMeasuredHeight());
        assertEquals(View.VISIBLE, card.subtitle.getVisibility());
        assertEquals(View.VISIBLE, card.contentText.getVisibility());
        assertTrue(card.contentText.getText().toString().startsWith("After two years of planning"));
    }

    @Test
    public void removesWithUndoAndCommitsOnLeaving() throws Exception {
        ActivityController<BookmarksActivity> controller = open("anna");
        View footer = controller.get().findViewById(R.id.footerbar);
        // The tap removes the card at once but keeps the removal pending. idleFor runs main-looper
        // work due within the next 500 ms, so the list and footer updates finish.
        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("1 bookmark deleted", ((TextView) controller.get().findViewById(R.id.bookmark_footer_deleted_text)).getText().toString());
        // Alpha 1 means the footer offering undo is fully shown; after undo it is back at 0.
        assertEquals(1f, footer.getAlpha(), 0f);

        controller.get().findViewById(R.id.undo_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(0f, footer.getAlpha(), 0f);

        // Leaving commits the removal; the commit runs on the serial executor.
        list.getChildAt(0).findViewById(R.id.bookmark_button).performClick();
        // Pausing, stopping and destroying the activity is what triggers the commit here.
        // waitForSerialTasks lets the commit finish before the screen is opened again.
        controller.pause().stop().destroy();
        SpreadActivityTest.waitForSerialTasks();

        // Opening again syncs from the server, so only the untapped bookmark remains.
        open("anna");
        assertEquals(1, list.getChildCount());
        assertEquals("Fish market moves to the harbour front", headline(0));
    }

    @Test
    public void showsEmptyStateWithoutBookmarks() throws Exception {
        // A user who exists on the server but has no bookmarks.
        BookmarksActivity activity = open("ben").get();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bookmarks_empty_state_layout).getVisibility());
    }
}
