package com.velrotor.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.server.ContentServer;
import com.velrotor.reader.utilities.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LoginBuyActivityTest {
    private LoginBuyActivity activity;

    @Before
    public void setUp() throws IOException {
        ContentServer.start(8080);
        ContentServer.addUser("reader@example.com", "secret", false);
        activity = Robolectric.buildActivity(LoginBuyActivity.class).setup().get();
    }

    /** Runs the main looper until the check holds (at most five seconds). */
    private void runUntil(Callable<Boolean> done) throws Exception {
        // At most 100 rounds of 50 ms, about five seconds; if the check never holds it returns
        // anyway and the following asserts fail.
        for (int i = 0; i < 100 && !done.call(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void logIn(String password) throws Exception {
        ((TextView) activity.findViewById(R.id.login_username)).setText("reader@example.com");
        ((TextView) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        runUntil(() -> activity.findViewById(R.id.login_progress).getVisibility() == View.GONE);
        // One more idle runs work posted after the progress indicator was hidden.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void logsInAndIsRefusedWithAWrongPassword() throws Exception {
        logIn("wrong");
        // A refused login shows the error dialog and leaves the stored username empty.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("ERROR_LOGIN_DIALOG"));
        assertEquals("", User.getUsername());

        logIn("secret");
        assertEquals("reader@example.com", User.getUsername());
        assertTrue(User.isLoggedIn());
        // A successful login finishes the screen with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void anAnswerThatComesAfterTheScreenWasLeftIsDropped() throws Exception {
        ActivityController<LoginBuyActivity> leaving = Robolectric.buildActivity(LoginBuyActivity.class).setup();
        activity = leaving.get();
        ((TextView) activity.findViewById(R.id.login_username)).setText("reader@example.com");
        ((TextView) activity.findViewById(R.id.login_password)).setText("wrong");
        activity.findViewById(R.id.sign_in_button).performClick();
        // The screen is destroyed before the server can answer; after a second's wait and an idle,
        // the answer must change nothing.
        leaving.pause().stop().destroy();
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", User.getUsername());
    }

    @Test
    public void resetsThePassword() throws Exception {
        // A failed login first leaves the address in the username field, which the reset request
        // and its toast use.
        logIn("wrong");
        activity.findViewById(R.id.reset_password_button).performClick();
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("A link to reset the password of reader@example.com has been sent.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signsUp() {
        activity.findViewById(R.id.loginbuy_sign_up_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        // The sign-up page is served by the same local server and opened in WebActivity.
        assertEquals("http://localhost:8080/web/signup.html", intent.getStringExtra("extra_web_url"));
    }
}
