/*
 * Robolectric tests of the archive search screen, each against the local content server on port
 * 8080 with a connected Wi-Fi network faked. A query is typed into the search view and submitted,
 * then the main looper is run until the result count matches and the spinner is gone. The list is
 * then measured and laid out at a fixed size so that rows exist to read. The tests cover result
 * counts, paging after the screen is recreated, a page that fails to load, limiting by date range,
 * and opening hits from free and paid issues.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.ui.LoginBuyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchActivityTest {
    private ActivityController<ArchiveSearchActivity> controller;
    private ArchiveSearchActivity activity;
    private RecyclerView results;

    @Before
    public void setUp() throws Exception {
        // The server and a reported Wi-Fi connection are in place before the activity is built, so
        // whatever it requests while starting finds both.
        ContentServer.start(8080);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views can be looked up at once.
        controller = Robolectric.buildActivity(ArchiveSearchActivity.class).setup();
        activity = controller.get();
        results = (RecyclerView) activity.findViewById(R.id.archive_recycler_view);
    }

    /** Runs the main looper until the check holds (at most five seconds). */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // Up to 100 rounds of a 50 ms sleep and then a looper idle, about five seconds: background
        // threads post their results to the main looper, and the test looper runs them only when
        // idled. The final assert fails the test if the condition never held.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    private int count() {
        // Before the first results arrive the list may have no adapter, which counts as zero rows.
        return results.getAdapter() == null ? 0 : results.getAdapter().getItemCount();
    }

    private void search(String query, final int expectedCount) throws Exception {
        ((SearchView) activity.findViewById(R.id.archive_search_view)).setQuery(query, true);
        showResults(expectedCount);
    }

    private void showResults(final int expectedCount) throws Exception {
        // Both must hold, so a count that is reached while loading still runs is not taken as the
        // end of the search.
        runUntil(() -> count() == expectedCount && activity.findViewById(R.id.archive_search_spinner).getVisibility() == View.GONE);
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null; at 800 px tall only the rows that
        // fit are bound.
        results.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        results.layout(0, 0, 480, 800);
    }

    private String text(int position, int id) {
        // Only works for positions laid out by showResults; any other position gives a null holder
        // and a NullPointerException.
        return ((TextView) results.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void findsAWordInThreeArticles() throws Exception {
        search("Lighthouse", 3);
        // The count is shown in a snackbar, whose text view carries the design library's id.
        assertEquals("3 results", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        assertEquals("Lighthouse keeper retires after forty years", text(0, R.id.archive_search_headline));
        assertTrue(text(2, R.id.archive_search_issue).startsWith("Northby Daily, "));
    }

    @Test
    public void loadsTheNextPageWhenScrolledAfterTheScreenWasRecreatedTwice() throws Exception {
        // The first page of "harbour" holds 10 hits. After each recreate the new activity and list
        // are looked up again, and they must still show the same 10.
        search("harbour", 10);
        for (int i = 0; i < 2; i++) {
            controller.recreate();
            activity = controller.get();
            results = (RecyclerView) activity.findViewById(R.id.archive_recycler_view);
            showResults(10);
        }
        // Scrolling 5000 px, far past the 800 px laid out, reaches the end of the list and must
        // load a next page that brings the total to 15.
        results.scrollBy(0, 5000);
        runUntil(() -> count() == 15);
    }

    @Test
    public void aNextPageThatFailsToLoadAddsNothing() throws Exception {
        search("harbour", 10);
        // With the server stopped the next-page request fails. The loop idles the looper 20 times,
        // about one second, without a condition, because nothing should change. The finally block
        // starts the server again.
        ContentServer.stop();
        try {
            results.scrollBy(0, 5000);
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(10, count());
        } finally {
            ContentServer.start(8080);
        }
    }

    @Test
    public void limitsTheSearchToARangeOfDaysOnADeviceWestOfCopenhagen() throws Exception {
        TimeZone deviceZone = TimeZone.getDefault();
        // UTC lies west of Copenhagen, so near midnight the device's day and Copenhagen's day
        // differ; the previous default zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            ((SearchView) activity.findViewById(R.id.archive_search_view)).setQuery("ab", true);
            // The spinner staying hidden shows that submitting "ab" started no search.
            assertEquals(View.GONE, activity.findViewById(R.id.archive_search_spinner).getVisibility());

            activity.findViewById(R.id.archive_search_calendar_button).performClick();
            // The calendar button reveals the hidden layout with the from and to fields.
            runUntil(() -> activity.findViewById(R.id.archive_search_hidden_layout).getVisibility() == View.VISIBLE);
            TextView from = (TextView) activity.findViewById(R.id.archive_date_from);
            TextView to = (TextView) activity.findViewById(R.id.archive_date_to);
            from.performClick();
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // The first day offered is the archive's first, as the device shows days.
            SimpleDateFormat shown = new SimpleDateFormat(activity.getString(R.string.archive_datepicker_date_format));
            // The picker's lowest selectable date, formatted in the device's zone, must equal the
            // hint of the from field.
            assertEquals(from.getHint().toString(), shown.format(new Date(dialog.getDatePicker().getMinDate())));
            // Month 0 is January, so this picks 1 January 2000. It is rejected with a toast and
            // leaves the field empty.
            shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(dialog.getDatePicker(), 2000, 0, 1);
            assertEquals(activity.getString(R.string.invalid_date_selected), ShadowToast.getTextOfLatestToast());
            assertEquals("", from.getText().toString());

            // One day, two days ago in Copenhagen: from and to alike
            Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));
            // Two days back as counted by the Copenhagen calendar. The formatter takes the same
            // zone, so the expected text is that Copenhagen day even though the device runs in
            // UTC.
            day.add(Calendar.DAY_OF_MONTH, -2);
            shown.setTimeZone(day.getTimeZone());
            shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(dialog.getDatePicker(), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            assertEquals(shown.format(day.getTime()), from.getText().toString());
            to.performClick();
            dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            shadowOf(dialog).getOnDateSetListenerCallback().onDateSet(dialog.getDatePicker(), day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
            assertEquals(shown.format(day.getTime()), to.getText().toString());

            // lighthouse is in the issues of today, two and seven days ago
            search("lighthouse", 1);
            // With from and to on the same day, only that day's issue matches, which gives the
            // single hit.
            assertEquals("Volunteers repaint the lighthouse", text(0, R.id.archive_search_headline));
            assertEquals(View.GONE, activity.findViewById(R.id.archive_search_tooltip_layout).getVisibility());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void opensAHitOfAFreeIssueAtItsArticle() throws Exception {
        search("lighthouse", 3);
        // Position 2 is a hit in issue 1093, opened here as a free issue.
        results.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.archive_search_card).performClick();
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DynamicArticleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1093, intent.getIntExtra("extra_catalog_id", 0));
        assertEquals("1093-2", intent.getStringExtra("extra_article_ref"));
        // Opening the hit also downloads the issue; the test waits until the database marks
        // catalog 1093 as downloaded.
        runUntil(() -> DatabaseHelper.getInstance().getCatalog("north", 1093).isDownloaded());
    }

    @Test
    public void asksForALoginForAPaidIssue() throws Exception {
        // Other tests may have downloaded issue 1100 (the newest but one), which then opens without a check
        DatabaseHelper.getInstance().deleteCatalog(Provisional.getProvisionals("north", "daily", "", Bias.EMPTY).get(1));
        // With the second provisional (issue 1100) deleted from the database, its hit at position
        // 0 must go through the login screen.
        search("lighthouse", 3);
        results.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.archive_search_card).performClick();
        runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginBuyActivity.class.getName(), login.intent.getComponent().getClassName());
        // The login screen is started for a result with request code 9001, and the issue is still
        // not stored while it waits for a login.
        assertEquals(9001, login.requestCode);
        assertEquals(1100, ((Provisional) login.intent.getSerializableExtra("catalog_id_key")).getCatalogId());
        assertEquals("1100-2", login.intent.getStringExtra("refid"));
        assertNull(DatabaseHelper.getInstance().getCatalog("north", 1100));
    }
}
