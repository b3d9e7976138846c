/*
 * Gives Robolectric tests a fresh stub server per test through JUnit's @Before and @After, so the
 * server field holds a running server only during a test. It also offers helpers that drive the
 * main looper until a condition holds, click past xUtils' double-tap guard, seed a signed-in
 * session both in the server store and in the app's prefs, clear the shelf, and answer a login
 * screen started by another activity.
 */
package com.renvevik.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.renvevik.android.activity.LoginActivity;

import com.renvevik.android.download.DownloadInfo;
import com.renvevik.android.download.DownloadManager;
import com.renvevik.android.utils.SharedPrefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * Starts the server stand-in on a free port for each test, with the JVM's proxy settings pointing
 * every host at it.
 */
public abstract class ServerTestBase {
    protected StubServer server;

    @Before
    public void startServer() {
        // Port 0 lets the system pick a free port, so tests never collide on a fixed one.
        server = StubServer.start(0);
        server.useAsProxy();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Idling the main looper runs work that was posted to it, such as request callbacks,
            // before the condition is checked; the 20 ms sleep then gives background threads time
            // to progress.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // Reached only when ten seconds of wall-clock time pass without the condition holding;
        // fail throws an AssertionError.
        fail("condition not reached");
    }

    /**
     * Clicks a view. xUtils drops an @Event click that comes within 300 ms of the one before, as a
     * double tap, so this waits that long first.
     */
    public static void click(View view) {
        try {
            // 310 ms leaves 10 ms beyond the 300 ms window; two clicks in a row therefore take at
            // least 620 ms.
            Thread.sleep(310);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        view.performClick();
    }

    /** Signs this app session in as the seeded user, as LoginActivity does, without its screen. */
    protected void signIn(int userId, String token) {
        // The server maps both the app's session id and the token to userId, while the prefs get
        // the same token, the id as a string, and an account name such as student1 for user 1.
        server.store.sessions.put(AppContext.sessionId, userId);
        server.store.tokens.put(token, userId);
        SharedPrefs.put(x.app(), AppContext.KEY_TOKEN, token);
        SharedPrefs.put(x.app(), AppContext.KEY_USER_ID, "" + userId);
        SharedPrefs.put(x.app(), AppContext.KEY_ACCOUNT, "student" + userId);
    }

    /** Storage granted and mounted, and no download records left from an earlier test. */
    protected static void storageReadyShelfEmpty() throws Exception {
        // Both permissions are granted on the application shadow, so code that checks either one
        // passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (DownloadInfo info : DownloadManager.getInstance().getAll()) {
            DownloadManager.getInstance().deleteInfo(info);
        }
    }

    /**
     * Answers the LoginActivity that the host started: logs student1 in, or closes it. Its result
     * goes back to the host.
     */
    public static void answerLogin(Activity host, Intent login, boolean close) {
        // setup takes the login activity through its lifecycle with the intent the host sent, so
        // it sees the same extras.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.login_account)).setText("student1");
        ((EditText) activity.findViewById(R.id.login_password)).setText("123456");
        // Either button has to finish the activity, or waitFor fails after ten seconds.
        click(activity.findViewById(close ? R.id.login_close : R.id.login_button));
        waitFor(activity::isFinishing);
        // Activities built separately are not linked, so the login's result code and data are
        // handed to the host by hand.
        shadowOf(host).receiveResult(login, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
    }

    public static String lastToast() {
        // Returns the latest toast text, or null when no toast has been shown.
        return ShadowToast.getTextOfLatestToast();
    }
}
