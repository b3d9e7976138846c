/*
 * Checks TokenHelper.refreshToken against the server from ServerTestBase. A stored token the
 * server knows is swapped for a new one, which is saved in SharedPrefs along with the user id and
 * a session. An unknown token reports invalid, a stopped server reports failure, and no stored
 * token opens LoginActivity for result. Listener callbacks are recorded as strings and each test
 * polls until one arrives, since the request completes in the background.
 */
package com.renvevik.android.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.renvevik.android.AppContext;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.utils.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TokenHelperTest extends ServerTestBase {
    /**
     * Each callback appends one entry, so comparing toString checks which callback fired, its type
     * argument and that it fired only once.
     */
    private final List<String> events = new ArrayList<>();

    private TokenHelper helper() {
        TokenHelper helper = TokenHelper.create();
        helper.setOnTokenListener(new TokenHelper.TokenListener() {
            public void onTokenSuccess(int type) {
                events.add("success " + type);
            }

            public void onTokenFailed() {
                events.add("failed");
            }

            public void onTokenInvalid(int type) {
                events.add("invalid " + type);
            }
        });
        return helper;
    }

    @Test
    public void knownTokenIsRenewedAndStored() {
        // The server maps "old-token" to user 2, so renewal must keep that user.
        server.store.tokens.put("old-token", 2);
        SharedPrefs.put(x.app(), AppContext.KEY_TOKEN, "old-token");
        helper().refreshToken(5, null);
        waitFor(() -> !events.isEmpty());
        assertEquals("[success 5]", events.toString());
        String token = SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, "").toString();
        // The saved token must be new, yet still map to user 2 on the server, with "2" stored as
        // the user id and a session opened for user 2.
        assertNotEquals("old-token", token);
        assertEquals(Integer.valueOf(2), server.store.tokens.get(token));
        assertEquals("2", SharedPrefs.get(x.app(), AppContext.KEY_USER_ID, ""));
        assertEquals(Integer.valueOf(2), server.store.sessions.get(AppContext.sessionId));
    }

    @Test
    public void unknownTokenIsInvalid() {
        SharedPrefs.put(x.app(), AppContext.KEY_TOKEN, "nobody");
        helper().refreshToken(3, null);
        waitFor(() -> !events.isEmpty());
        assertEquals("[invalid 3]", events.toString());
    }

    @Test
    public void noServerFails() {
        SharedPrefs.put(x.app(), AppContext.KEY_TOKEN, "nobody");
        server.stop();
        helper().refreshToken(3, null);
        waitFor(() -> !events.isEmpty());
        assertEquals("[failed]", events.toString());
    }

    @Test
    public void noStoredTokenOpensLogin() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // With nothing under KEY_TOKEN, type 7 becomes the login request code and no request
        // reaches the server, so no session exists.
        helper().refreshToken(7, activity);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(7, started.requestCode);
        assertEquals(0, server.store.sessions.size());
    }
}
