/*
 * Robolectric tests of the navigation drawer, driven through the library screen against the local
 * content server. Drawer items are refused with a toast when offline. Help opens a web screen, and
 * bookmarks need a login, so without one the login screen opens. While the login is validated
 * against a server that never answers, the screen stays free. The user line in the drawer picks up
 * a login made elsewhere when the library resumes. setOnline is public so that other tests can
 * switch the faked network too.
 */
package com.velrotor.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.ui.BookmarksActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.ui.WebActivity;
import com.velrotor.reader.utilities.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Setting no active network info is how the offline state is faked; online means a connected
     * Wi-Fi network.
     */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    @Before
    public void setUp() throws IOException {
        ContentServer.start(8080);
    }

    @Test
    public void opensItemsAndRefusesOfflineOnes() throws Exception {
        // The library as KioskActivity opens it (new Intent(this, LibraryActivity.class))
        LibraryActivity host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Offline, neither item starts a screen, and the last toast is the no-network message.
        setOnline(false);
        host.findViewById(R.id.nav_drawer_item_help).performClick();
        host.findViewById(R.id.nav_drawer_item_bookmarks).performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
        assertEquals(host.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());

        setOnline(true);
        host.findViewById(R.id.nav_drawer_item_help).performClick();
        assertEquals(WebActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Bookmarks need a login: the server knows none, so the login dialog leads to the login screen
        host.findViewById(R.id.nav_drawer_item_bookmarks).performClick();
        // The login dialog appears only after the looper has run, so SpreadActivityTest.waitFor
        // idles it until then.
        SpreadActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The negative button is the one that leads on to the login screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(LoginBuyActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anItemThatValidatesLeavesTheScreenFreeWhileTheServerAnswers() throws Exception {
        // The server knows this user and the app holds the same credentials as logged in, so the
        // bookmarks item has to be validated with the server.
        ContentServer.addUser("reader", "secret", false);
        User.setCredentials("reader", "secret");
        User.setLoggedIn(true);
        LibraryActivity host = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        setOnline(true);
        ContentServer.stop();
        // A server that takes the request and does not answer
        try (ServerSocket silent = new ServerSocket(8080)) {
            // A plain socket bound to port 8080 accepts the connection and never replies. The
            // click must return in under two seconds without finishing the screen, so the request
            // does not block the main thread.
            long start = System.currentTimeMillis();
            host.findViewById(R.id.nav_drawer_item_bookmarks).performClick();
            assertTrue(System.currentTimeMillis() - start < 2000);
            assertFalse(host.isFinishing());
        }
        // Once the try block has closed the silent socket, the request ends with the network-error
        // toast and nothing is started.
        SpreadActivityTest.waitFor(() -> host.getString(R.string.network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(host).getNextStartedActivity());

        // On the restarted server the user is added again. Validation then succeeds, bookmarks
        // opens, and the library finishes.
        ContentServer.start(8080);
        ContentServer.addUser("reader", "secret", false);
        host.findViewById(R.id.nav_drawer_item_bookmarks).performClick();
        SpreadActivityTest.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(BookmarksActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        assertTrue(host.isFinishing());
    }

    @Test
    public void theUserLineShowsALoginMadeOnAnotherScreen() {
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        TextView user = (TextView) library.get().findViewById(R.id.navdrawer_user);
        assertEquals(library.get().getString(R.string.not_logged_in), user.getText().toString());
        // The login screen that the drawer opened logs in; then the library comes back.
        library.pause();
        // Between pause and resume the login happens as if on another screen; resume must refresh
        // the user line from it.
        User.setCredentials("reader", "secret");
        User.setLoggedIn(true);
        library.resume();
        assertEquals("reader", user.getText().toString());
    }
}
