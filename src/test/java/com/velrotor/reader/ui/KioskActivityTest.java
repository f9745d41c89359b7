package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.layout.NavDrawerItemKiosk;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.ui.kioskcontent.FrontPageCardViewHolder;
import com.velrotor.reader.ui.kioskcontent.WebCardViewHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class KioskActivityTest {

    @Before
    public void setUp() throws Exception {
        ContentServer.start(8080);
    }

    private static KioskActivity start(Class<? extends KioskActivity> type, Intent intent) throws Exception {
        KioskActivity kiosk = Robolectric.buildActivity(type, intent).setup().get();
        Start.settle(kiosk);
        return kiosk;
    }

    /** The list of the kiosk page at the position. */
    private static RecyclerView list(KioskActivity kiosk, int position) {
        View page = ((Fragment) kiosk.pagerAdapter.getRegisteredFragment(position)).getView();
        View list = page.findViewById(R.id.kiosk_content_recycler_view);
        return (RecyclerView) (list != null ? list : page.findViewById(R.id.archive_recycler_view));
    }

    /** The list's cards by type: Front page, Demo, Teaser, Rss, Web, Youtube. */
    private static String cards(RecyclerView list) {
        StringBuilder cards = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            cards.append("-FTWYRRTDRF".charAt(list.getAdapter().getItemViewType(i)));
        }
        return cards.toString();
    }

    private static RecyclerView.ViewHolder card(RecyclerView list, int position) throws Exception {
        list.scrollToPosition(position);
        Start.settle((android.app.Activity) list.getContext());
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void startShowsTheNewestIssuesInTabsUnderTheTopPhotoAndGoesOnWithoutPlayServices() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        assertEquals(Arrays.asList("Tomorrow", "Today", "Archive"), Start.texts(kiosk.findViewById(R.id.kiosk_sliding_tabs)));
        assertNotNull(((ImageView) kiosk.findViewById(R.id.header_image)).getDrawable());
        assertEquals("Northby Daily", ((FrontPageCardViewHolder) card(list(kiosk, 1), 0)).headline.getText().toString());
        assertTrue(ShadowLog.getLogsForTag("BaseActivity").get(0).msg.contains("connection failed"));

        Intent intent = ((NavDrawerItemKiosk) kiosk.findViewById(R.id.nav_drawer_item_start)).getKioskIntent();
        assertEquals(KioskPhoneActivity.class.getName(), intent.getComponent().getClassName());
        KioskActivity phone = start(KioskPhoneActivity.class, intent);
        assertEquals(Arrays.asList("Tomorrow", "Today", "Archive"), Start.texts(phone.findViewById(R.id.kiosk_sliding_tabs)));
    }

    @Test
    public void aDaysCardsFollowTheCardPrioritiesAndAWebCardLinkSelectsATab() throws Exception {
        KioskActivity kiosk = start(KioskActivity.class, null);
        RecyclerView today = list(kiosk, 1);
        assertEquals("FTRTWYRTRTT", cards(today));

        WebView web = ((WebCardViewHolder) card(today, 4)).webView;
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "vlinternal://open?gototab=2"));
        assertEquals(2, ((android.support.v4.view.ViewPager) kiosk.findViewById(R.id.kiosk_view_pager)).getCurrentItem());
    }

    @Test
    public void newContentShowsTheRefreshSnackbar() throws Exception {
        org.robolectric.android.controller.ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
        KioskActivity kiosk = controller.get();
        Start.settle(kiosk);
        // The feed had one item less when the kiosk loaded
        kiosk.rssItems = kiosk.rssItems.subList(1, kiosk.rssItems.size());
        controller.pause().resume();
        Start.settle(kiosk);
        assertTrue(kiosk.refreshSnackbar.isShown());
        ((TextView) kiosk.findViewById(android.support.design.R.id.snackbar_action)).performClick();
        Start.settle(kiosk);
        assertEquals(null, kiosk.refreshSnackbar);
    }

    @Test
    public void aPushedMessageAndAPullNotificationShowTheirDialogs() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KioskActivity.class)
                .putExtra("com.velrotor.reader.push_notification_title", "Breaking")
                .putExtra("com.velrotor.reader.push_notification_message", "The bridge is open again");
        KioskActivity kiosk = start(KioskActivity.class, intent);
        AlertDialog push = (AlertDialog) ((DialogFragment) kiosk.getFragmentManager().findFragmentByTag("PUSH_NOTIFICATION")).getDialog();
        assertEquals("The bridge is open again", shadowOf(push).getMessage().toString());
        AlertDialog pull = (AlertDialog) ((DialogFragment) kiosk.getFragmentManager().findFragmentByTag("PULL_NOTIFICATION")).getDialog();
        assertTrue(shadowOf(pull).getMessage().toString().startsWith("Welcome to the Reader"));
    }

    @Test
    public void theAutoDeleteSuggestionLeadsToSettings() throws Exception {
        ReaderPreferenceUtilities.setBooleanPreference("auto_delete_suggestion_display_message", true);
        KioskActivity kiosk = start(KioskActivity.class, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(kiosk).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("extra_open_auto_delete", false));
    }

    @Test
    public void offlineTheAppGoesToTheLibrary() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        assertEquals(LibraryActivity.class.getName(), shadowOf(kiosk).getNextStartedActivity().getComponent().getClassName());
        assertTrue(kiosk.isFinishing());
    }
}
