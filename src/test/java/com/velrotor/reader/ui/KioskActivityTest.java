/*
 * Exercises KioskActivity and KioskPhoneActivity against the local content server. It covers
 * tabbed pages of cards, cover clicks that log in, download and open issues, region picking, the
 * archive and its date picker, dialogs, the refresh snackbar and the offline redirect. Every test
 * begins and ends with no stored catalogs, because setUp and the @After method both delete each
 * catalog the database lists. The helpers share one pattern: act, run Start.settle on the kiosk,
 * and only then read views or started intents. list, card and cover find a page's RecyclerView and
 * bring a card into layout, and click turns a click into the next started intent of an expected
 * class.
 */
package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.SpreadActivityTest;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.layout.NavDrawerItemKiosk;
import com.velrotor.reader.model.Bias;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.ui.kioskcontent.DemoCardViewHolder;
import com.velrotor.reader.ui.kioskcontent.FrontPageCardViewHolder;
import com.velrotor.reader.ui.kioskcontent.TeaserCardViewHolder;
import com.velrotor.reader.ui.kioskcontent.WebCardViewHolder;
import com.velrotor.reader.utilities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * A fixed screen size and density, so card layout and scroll distances are the same on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KioskActivityTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
        // Also cleans at the start, so each test begins with no catalogs regardless of what ran
        // before it.
        deleteIssues();
    }

    @After
    public void deleteIssues() {
        for (Catalog catalog : DatabaseHelper.getInstance().getCatalogs(null, null, null)) {
            // A fresh manager deletes each catalog the database returns.
            new DownloadManager().deleteCatalog(catalog);
        }
    }

    private static KioskActivity start(Class<? extends KioskActivity> type, Intent intent) throws Exception {
        // setup runs create, start and resume, and the kiosk is then settled before the test looks
        // at it.
        KioskActivity kiosk = Robolectric.buildActivity(type, intent).setup().get();
        Start.settle(kiosk);
        return kiosk;
    }

    private static void logIn() {
        // Adds the same account on the server and as the stored credentials, marked logged in, so
        // the kiosk's later network calls run as that user.
        ContentServer.addUser("reader", "secret", true);
        User.setCredentials("reader", "secret");
        User.setLoggedIn(true);
    }

    /** The list of the kiosk page at the position. */
    private static RecyclerView list(KioskActivity kiosk, int position) {
        // The pager adapter keeps the fragment it created for each position. Its view holds either
        // the kiosk card list or, on the archive page, the archive list.
        View page = ((Fragment) kiosk.pagerAdapter.getRegisteredFragment(position)).getView();
        View list = page.findViewById(R.id.kiosk_content_recycler_view);
        return (RecyclerView) (list != null ? list : page.findViewById(R.id.archive_recycler_view));
    }

    /** The list's cards by type: Front page, Demo, Teaser, Rss, Web, Youtube. */
    private static String cards(RecyclerView list) {
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each item's view type indexes the string, so type 0 yields '-' and the result has
            // one letter per item in list order.
            cards.append("-FTWYRRTDRF".charAt(list.getAdapter().getItemViewType(i)));
        }
        return cards.toString();
    }

    private static RecyclerView.ViewHolder card(RecyclerView list, int position) throws Exception {
        // A RecyclerView only has holders for laid-out items, so the list is scrolled and settled
        // first. The lookup still returns null if the item is not laid out.
        list.scrollToPosition(position);
        Start.settle((Activity) list.getContext());
        return list.findViewHolderForAdapterPosition(position);
    }

    private static View cover(KioskActivity kiosk, int page) throws Exception {
        return ((FrontPageCardViewHolder) card(list(kiosk, page), 0)).cardView;
    }

    /** Clicks the view and returns the activity started (of the type) once the kiosk settles. */
    private static Intent click(View view, KioskActivity kiosk, Class<?> type) throws Exception {
        view.performClick();
        Start.settle(kiosk);
        // Consumes the next started intent, so two clicks in a row each see their own. A click
        // that starts nothing leaves null here.
        Intent intent = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static int catalogId(Intent spread) {
        // The started SpreadActivity intent carries the whole Catalog as a serializable extra.
        return ((Catalog) spread.getSerializableExtra("com.velrotor.reader.catalog")).getCatalogId();
    }

    private static Catalog downloaded(KioskActivity kiosk, int catalogId) throws Exception {
        Catalog catalog = null;
        // Up to 60 settle rounds, reading the catalog again each round until the database marks it
        // downloaded.
        for (int i = 0; i < 60 && (catalog == null || !catalog.isDownloaded()); i++) {
            Start.settle(kiosk);
            catalog = DatabaseHelper.getInstance().getCatalog("north", catalogId);
        }
        assertTrue(catalog.isDownloaded());
        return catalog;
    }

    /** The texts of the views that are not hidden, offscreen ones included. */
    private static List<String> rows(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden view adds nothing, and a hidden group hides its whole subtree. Visible views
        // that are neither TextView nor ViewGroup add no text.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(rows(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static Calendar day(int days) {
        // Days are counted in that fixed time zone with the current time of day kept; for example,
        // day(-13) is thirteen days before today.
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("Europe/Copenhagen"));
        day.add(Calendar.DAY_OF_MONTH, days);
        return day;
    }

    @Test
    public void startShowsTheNewestIssuesInTabsUnderTheTopPhotoAndGoesOnWithoutPlayServices() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        // The plain kiosk has three tabs; page 1 is today's, and its first card is the cover.
        assertEquals(Arrays.asList("Tomorrow", "Today", "Archive"), Start.texts(kiosk.findViewById(R.id.kiosk_sliding_tabs)));
        assertNotNull(((ImageView) kiosk.findViewById(R.id.header_image)).getDrawable());
        assertEquals("Northby Daily", ((FrontPageCardViewHolder) card(list(kiosk, 1), 0)).headline.getText().toString());

        Intent drawerKiosk = ((NavDrawerItemKiosk) kiosk.findViewById(R.id.nav_drawer_item_start)).getKioskIntent();
        // The drawer's kiosk entry targets the phone kiosk, which adds a region tab before the
        // date tabs.
        assertEquals(KioskPhoneActivity.class.getName(), drawerKiosk.getComponent().getClassName());
        KioskActivity phone = start(KioskPhoneActivity.class, drawerKiosk);
        assertEquals(Arrays.asList("Region", "Tomorrow", "Today", "Archive"), Start.texts(phone.findViewById(R.id.kiosk_sliding_tabs)));
    }

    @Test
    public void anotherPageShowsTheHeaderAgainAndTheRegionPageASolidOne() throws Exception {
        // Started from a plain kiosk's drawer intent, so tab 0 is the region page and tab 1 the
        // first date page.
        KioskActivity kiosk = start(KioskPhoneActivity.class,
                ((NavDrawerItemKiosk) start(KioskActivity.class, null).findViewById(R.id.nav_drawer_item_start)).getKioskIntent());
        View header = kiosk.findViewById(R.id.kiosk_header_container);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) kiosk.findViewById(R.id.kiosk_sliding_tabs)).getChildAt(0);
        tabs.getChildAt(1).performClick();
        Start.settle(kiosk);
        // Scrolling page 1's list well down moves the header up out of view, seen as a negative
        // translation.
        list(kiosk, 1).scrollBy(0, 3000);
        Start.settle(kiosk);
        assertTrue(header.getTranslationY() < 0);

        // Today: the header and the top photo are back
        tabs.getChildAt(2).performClick();
        Start.settle(kiosk);
        assertEquals(0f, header.getTranslationY(), 0f);
        assertEquals(0f, kiosk.findViewById(R.id.header_image_container).getTranslationY(), 0f);

        // Region: a solid header under the white tab titles
        tabs.getChildAt(0).performClick();
        Start.settle(kiosk);
        // Alpha 255 is the full value, so the header background is opaque.
        assertEquals(255, header.getBackground().getAlpha());
    }

    @Test
    public void aDaysCardsFollowTheCardPrioritiesAndAWebCardLinkSelectsATab() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        // One letter per card on today's page, in list order; index 4 is the web card used next.
        assertEquals("FTRTWYRTRTT", cards(list(kiosk, 1)));

        WebView web = ((WebCardViewHolder) card(list(kiosk, 1), 4)).webView;
        // The shadow WebView loads no pages, so the client's page-finished callback is called by
        // hand with the last URL given to the view.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The client consumes the internal link, returning true, and its gototab value becomes the
        // pager's current item.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vlinternal://open?gototab=2"));
        assertEquals(2, ((ViewPager) kiosk.findViewById(R.id.kiosk_view_pager)).getCurrentItem());
    }

    @Test
    public void anIssueOpensFromItsCoverAfterTheLoginItAskedForAndANewerVersionAsksFirst() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        // Without a login, tapping today's cover starts LoginBuyActivity first.
        Intent login = click(cover(kiosk, 1), kiosk, LoginBuyActivity.class);
        logIn();
        // The login result returns the extras of the intent that started the login, and the kiosk
        // goes on to open the issue from them.
        shadowOf(kiosk).receiveResult(login, Activity.RESULT_OK, new Intent().putExtras(login));
        Start.settle(kiosk);
        assertEquals(1100, catalogId(shadowOf(kiosk).getNextStartedActivity()));

        // The issue downloads after being opened; a second cover tap then starts SpreadActivity
        // directly.
        Catalog catalog = downloaded(kiosk, 1100);
        assertEquals(1100, catalogId(click(cover(kiosk, 1), kiosk, SpreadActivity.class)));

        // Rewrites the stored row under the same _id with version 1, so the issue on the device is
        // an older version.
        ContentValues older = catalog.getContentValues();
        older.put("_id", catalog.getId());
        older.put("version", 1);
        DatabaseHelper.getInstance().updateCatalog(new Catalog(older));
        cover(kiosk, 1).performClick();
        Start.settle(kiosk);
        assertEquals("New version", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // While the dialog is shown, no activity has been started.
        assertNull(shadowOf(kiosk).getNextStartedActivity());
        // Keep opens the issue on the device as it is.
        Intent kept = click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE), kiosk, SpreadActivity.class);
        // Both the opened catalog and the database row keep version 1, so keeping leaves the
        // stored issue as it was.
        assertEquals(1, ((Catalog) kept.getSerializableExtra("com.velrotor.reader.catalog")).getVersion());
        assertEquals(1, DatabaseHelper.getInstance().getCatalog("north", 1100).getVersion());
    }

    @Test
    public void aDownloadedIssueOpensItsArticleListASectionPageAndATeasersArticle() throws Exception {
        logIn();
        KioskActivity kiosk = start(KioskActivity.class, new Intent(RuntimeEnvironment.getApplication(), KioskActivity.class)
                .putExtra("com.velrotor.areader.kiosk.ui.sections_under_cover_card", true));
        Provisional today = kiosk.provisionals.get(1);
        // Today's issue is downloaded with the manager directly, not through a cover tap, and the
        // test then waits until it is stored.
        assertTrue(new DownloadManager().startDownload(today, Authenticate.authenticate(today), false, true));
        downloaded(kiosk, 1100);

        FrontPageCardViewHolder cover = (FrontPageCardViewHolder) card(list(kiosk, 1), 0);
        assertEquals(1100, click(cover.articlesButton, kiosk, ArticlesActivity.class).getIntExtra("extra_catalog_id", 0));
        View section = cover.sectionsRecyclerView.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(2, click(section, kiosk, SpreadActivity.class).getIntExtra(SpreadActivity.PAGE_TO_OPEN_ON_START, 0));
        View teaser = card(list(kiosk, 1), 1).itemView;
        assertEquals("1100-1", click(teaser, kiosk, DynamicArticleActivity.class).getStringExtra("extra_article_ref"));

        // Scrolled away and back, the cover's sections strip is set up again with one divider
        card(list(kiosk, 1), list(kiosk, 1).getAdapter().getItemCount() - 1);
        // After the cover is scrolled away and bound again, its sections list must still have
        // exactly one item decoration.
        assertEquals(1, ((FrontPageCardViewHolder) card(list(kiosk, 1), 0)).sectionsRecyclerView.getItemDecorationCount());
    }

    @Test
    public void aTeaserCardBoundAgainShowsItsOwnTeasersBodyWhateverParseEndsLast() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        RecyclerView list = list(kiosk, 1);
        TeaserCardViewHolder teaser = (TeaserCardViewHolder) card(list, 1);
        // The body shown for the card at position 1 after its normal bind; it must show this again
        // at the end.
        String body = teaser.bodyView.getText().toString();
        // Recycled for another teaser and bound back before the two body parses end, the older last
        List<Runnable> parses = new ArrayList<>();
        // AsyncTasks started while the override is set are collected as runnables instead of run,
        // so the parses from both binds stay pending.
        ShadowPausedAsyncTask.overrideExecutor(parses::add);
        // lastIndexOf('T') in the letter string gives the adapter position of the last teaser
        // card, a teaser other than position 1.
        list.getAdapter().bindViewHolder(teaser, cards(list).lastIndexOf('T'));
        list.getAdapter().bindViewHolder(teaser, 1);
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Running the captured parses newest first makes the parse for the other teaser finish
        // last; the card must still show its own teaser's body.
        for (int i = parses.size() - 1; i >= 0; i--) {
            parses.get(i).run();
        }
        Start.settle(kiosk);
        assertEquals(body, teaser.bodyView.getText().toString());
    }

    @Test
    public void theDemoCardClosesAndOpensTheFreeDemoIssue() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        // On page 0 of the plain kiosk, the cover card is followed by the demo card.
        assertTrue(cards(list(kiosk, 0)).startsWith("FD"));
        ((DemoCardViewHolder) card(list(kiosk, 0), 1)).closeButton.performClick();
        Start.settle(kiosk);
        assertEquals(-1, cards(list(kiosk, 0)).indexOf('D'));

        // As on a new installation
        ReaderPreferenceUtilities.setBooleanPreference("has_demo_catalog_been_downloaded", false);
        kiosk = start(KioskActivity.class, null);
        // A fresh kiosk shows the demo card again. Its open button starts SpreadActivity for the
        // demo issue at page 1, and the card is gone afterwards.
        Intent spread = click(((DemoCardViewHolder) card(list(kiosk, 0), 1)).openButton, kiosk, SpreadActivity.class);
        assertEquals(9001, catalogId(spread));
        assertEquals(1, spread.getIntExtra(SpreadActivity.PAGE_TO_OPEN_ON_START, 0));
        assertEquals(-1, cards(list(kiosk, 0)).indexOf('D'));
    }

    @Test
    public void pickingAnotherRegionReloadsTheKioskAndListsItUnderRecent() throws Exception {
        Intent drawerKiosk = ((NavDrawerItemKiosk) start(KioskActivity.class, null).findViewById(R.id.nav_drawer_item_start)).getKioskIntent();
        KioskActivity kiosk = start(KioskPhoneActivity.class, drawerKiosk);
        // On the region page, the fragment's view is the regions list itself.
        RecyclerView regions = (RecyclerView) ((Fragment) kiosk.pagerAdapter.getRegisteredFragment(0)).getView();
        // Before any pick, only the two region names are listed.
        assertEquals(Arrays.asList("Northby", "Southport"), rows(regions));
        ((RegionAdapter.RegionViewHolder) regions.findViewHolderForAdapterPosition(1)).overlay.performClick();
        Start.settle(kiosk);
        // The kiosk for the picked region has no tomorrow tab and shows that region's cover.
        assertEquals(Arrays.asList("Region", "Today", "Archive"), Start.texts(kiosk.findViewById(R.id.kiosk_sliding_tabs)));
        assertEquals("Southport", kiosk.getSupportActionBar().getTitle());
        assertEquals("Southport Post", ((FrontPageCardViewHolder) card(list(kiosk, 1), 0)).headline.getText().toString());
        // The fragment is fetched again because the reload replaces it. The list now opens with a
        // recent section holding the picked region, followed by all regions.
        regions = (RecyclerView) ((Fragment) kiosk.pagerAdapter.getRegisteredFragment(0)).getView();
        assertEquals(Arrays.asList("Recent", "Southport", "All", "Northby", "Southport"), rows(regions));
    }

    @Test
    public void aRecentRegionNoLongerListedShowsNoOtherEdition() throws Exception {
        // Stores two recently used regions, each with customer, folder and time; the kiosk no
        // longer lists one of them.
        ReaderPreferenceUtilities.putString("com.velrotor.reader.recent_used_regions.nav_drawer_item_start",
                "{\"south.daily\":{\"customer\":\"south\",\"folder\":\"daily\",\"time\":1},\"west.daily\":{\"customer\":\"west\",\"folder\":\"daily\",\"time\":2}}");
        Intent drawerKiosk = ((NavDrawerItemKiosk) start(KioskActivity.class, null).findViewById(R.id.nav_drawer_item_start)).getKioskIntent();
        KioskActivity kiosk = start(KioskPhoneActivity.class, drawerKiosk);
        RecyclerView regions = (RecyclerView) ((Fragment) kiosk.pagerAdapter.getRegisteredFragment(0)).getView();
        // The Southport row's holder, reused for the row of the region no longer listed
        RegionAdapter.RegionViewHolder row = (RegionAdapter.RegionViewHolder) regions.findViewHolderForAdapterPosition(2);
        assertEquals("Southport", row.textView.getText().toString());
        // Rebinding the Southport holder to position 1, the unlisted region's row, must clear the
        // text left by the earlier bind.
        regions.getAdapter().bindViewHolder(row, 1);
        assertEquals("", row.textView.getText().toString());
        CharSequence region = kiosk.getSupportActionBar().getTitle();
        row.overlay.performClick();
        Start.settle(kiosk);
        // Tapping that row changes nothing: the title stays the region in use.
        assertEquals(region, kiosk.getSupportActionBar().getTitle());
    }

    @Test
    public void theArchiveScrollsToOlderIssuesAndItsDatePickerJumpsToADate() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        // Uses the app's cover-card date format, so dates compare in the form the cards show them.
        SimpleDateFormat coverDate = new SimpleDateFormat(kiosk.getString(R.string.cover_card_date));
        ((ViewPager) kiosk.findViewById(R.id.kiosk_view_pager)).setCurrentItem(2);
        Start.settle(kiosk);
        RecyclerView archive = list(kiosk, 2);
        int count = archive.getAdapter().getItemCount();
        archive.scrollToPosition(count - 1);
        Start.settle(kiosk);
        // Scrolling to the end loads older issues: the count grows by exactly one, and the item at
        // the old last position shows the date 13 days back.
        assertEquals(count + 1, archive.getAdapter().getItemCount());
        assertEquals(coverDate.format(day(-13).getTime()), ((FrontPageCardViewHolder) card(archive, count - 1)).date.getText().toString());

        kiosk.findViewById(R.id.archive_fab).performClick();
        // The button opens a DatePickerDialog, and the test calls its date-set listener directly
        // with chosen dates.
        DatePickerDialog.OnDateSetListener picker = shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback();
        Calendar day = day(30);
        // Calendar months are zero-based, as the listener expects, so the fields pass straight
        // through.
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // A date thirty days ahead has no issue and shows a toast.
        assertEquals("No issues on that date", ShadowToast.getTextOfLatestToast());
        // The last date there is, tomorrow's
        day = day(1);
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Tomorrow is the last date with an issue, so picking it raises no second toast.
        assertEquals(1, ShadowToast.shownToastCount());
        Start.settle(kiosk);
        day = day(-9);
        // Picking a date 9 days back loads and scrolls the archive there; its cover must be among
        // the cards whose top lies inside the list.
        picker.onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        Start.settle(kiosk);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < archive.getChildCount(); i++) {
            View card = archive.getChildAt(i);
            if (card.getTop() >= 0 && card.getTop() < archive.getHeight() && archive.getChildViewHolder(card) instanceof FrontPageCardViewHolder) {
                shown.add(((FrontPageCardViewHolder) archive.getChildViewHolder(card)).date.getText().toString());
            }
        }
        assertTrue(shown.toString(), shown.contains(coverDate.format(day.getTime())));
    }

    @Test
    public void aFailedArchiveLoadEndsItsProgress() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        ((ViewPager) kiosk.findViewById(R.id.kiosk_view_pager)).setCurrentItem(2);
        Start.settle(kiosk);
        RecyclerView archive = list(kiosk, 2);
        // With the server stopped, scrolling to the last card starts an archive load that cannot
        // reach it; its progress view must still end hidden.
        ContentServer.stop();
        card(archive, archive.getAdapter().getItemCount() - 1);
        assertEquals(View.GONE, ((View) archive.getParent()).findViewById(R.id.progress).getVisibility());

        kiosk.findViewById(R.id.archive_fab).performClick();
        Calendar day = day(-9);
        shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog()).getOnDateSetListenerCallback()
                .onDateSet(null, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        Start.settle(kiosk);
        // A date pick that cannot load must likewise leave the kiosk's download progress bar
        // hidden.
        assertEquals(View.GONE, kiosk.findViewById(R.id.kiosk_download_progress_bar).getVisibility());
    }

    @Test
    public void anIssueOpensAfterTheLoginItAskedForWhenTheKioskComesBackBeforeItsDataHasLoaded() throws Exception {
        KioskActivity first = start(KioskActivity.class, null);
        Intent login = click(cover(first, 1), first, LoginBuyActivity.class);
        logIn();
        // Android started the kiosk again while the login was shown; the result comes before its data
        ActivityController<KioskActivity> kiosk = Robolectric.buildActivity(KioskActivity.class).create().start();
        // Delivers the result directly, carrying the first kiosk's login extras; the new kiosk
        // must open the issue once it is resumed and settled.
        kiosk.get().onActivityResult(9001, Activity.RESULT_OK, new Intent().putExtras(login));
        kiosk.resume();
        Start.settle(kiosk.get());
        assertEquals(1100, catalogId(shadowOf(kiosk.get()).getNextStartedActivity()));
    }

    @Test
    public void newContentShowsTheRefreshSnackbar() throws Exception {
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
        KioskActivity kiosk = controller.get();
        Start.settle(kiosk);
        // The feed had one item less when the kiosk loaded
        kiosk.rssItems = kiosk.rssItems.subList(1, kiosk.rssItems.size());
        // Pausing and then resuming the kiosk is what leads it to notice the extra feed item and
        // show the snackbar.
        controller.pause().resume();
        Start.settle(kiosk);
        assertTrue(kiosk.refreshSnackbar.isShown());
        kiosk.findViewById(android.support.design.R.id.snackbar_action).performClick();
        Start.settle(kiosk);
        // Using the snackbar's action clears the field that held it.
        assertNull(kiosk.refreshSnackbar);
    }

    @Test
    public void aPushedMessageAndAPullNotificationShowTheirDialogs() throws Exception {
        // Sets a fixed device id in secure settings before the kiosk starts.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        KioskActivity kiosk = start(KioskActivity.class, new Intent(RuntimeEnvironment.getApplication(), KioskActivity.class)
                .putExtra("com.velrotor.reader.push_notification_title", "Breaking")
                .putExtra("com.velrotor.reader.push_notification_message", "The bridge is open again"));
        // Both dialogs are DialogFragments found by their tags in the framework fragment manager;
        // the push dialog shows the message extra.
        AlertDialog push = (AlertDialog) ((DialogFragment) kiosk.getFragmentManager().findFragmentByTag("PUSH_NOTIFICATION")).getDialog();
        assertEquals("The bridge is open again", shadowOf(push).getMessage().toString());
        AlertDialog pull = (AlertDialog) ((DialogFragment) kiosk.getFragmentManager().findFragmentByTag("PULL_NOTIFICATION")).getDialog();
        assertTrue(shadowOf(pull).getMessage().toString().startsWith("Welcome to the Reader"));
    }

    @Test
    public void theAutoDeleteSuggestionFollowsTheEleventhDownloadAndLeadsToSettings() throws Exception {
        logIn();
        List<Provisional> issues = Provisional.getProvisionals("north", "", "", Bias.EMPTY);
        issues.addAll(Provisional.getProvisionals("demo", "", "", Bias.EMPTY));
        for (Provisional issue : issues) {
            // Every north issue and the demo issue are downloaded with false as the final
            // argument. The test then waits until no download is active before starting the kiosk.
            assertTrue(new DownloadManager().startDownload(issue, Authenticate.authenticate(issue), false, false));
        }
        SpreadActivityTest.waitFor(() -> !new DownloadManager().hasActiveDownloads());
        KioskActivity kiosk = start(KioskActivity.class, null);
        // The suggestion dialog's positive button opens settings with the auto-delete section
        // requested.
        Intent settings = click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE), kiosk, SettingsActivity.class);
        assertTrue(settings.getBooleanExtra("extra_open_auto_delete", false));
    }

    @Test
    public void offlineTheAppGoesToTheLibrary() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the device appears offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        // Built straight through setup, the kiosk starts LibraryActivity and finishes itself.
        assertEquals(LibraryActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        assertTrue(kiosk.isFinishing());
    }
}
