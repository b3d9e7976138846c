/*
 * Drives LoginActivity against the test server from ServerTestBase by filling the account and
 * password fields and tapping the login button. An empty field must be refused locally, before any
 * session exists on the server. A wrong password must leave no token saved. A right one must save
 * token, user id and account and finish with RESULT_LOGIN. Closing must finish with result code
 * 222.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.utils.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.xutils.x;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends ServerTestBase {
    /**
     * Builds a fresh resumed activity, types both fields and taps login. Any request this starts
     * completes later, so callers wait for its effect before checking.
     */
    private LoginActivity enter(String account, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.login_account)).setText(account);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        click(activity.findViewById(R.id.login_button));
        return activity;
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        // The password is empty, so the check runs before any network call and the server's
        // session map stays empty.
        LoginActivity activity = enter("student1", "");
        assertEquals("请输入账号和密码", lastToast());
        assertFalse(activity.isFinishing());
        assertTrue(server.store.sessions.isEmpty());
    }

    @Test
    public void wrongPasswordShowsErrorInfo() {
        final LoginActivity activity = enter("student1", "000000");
        // The error toast arrives only after the asynchronous reply, so the test waits until some
        // toast has been shown.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals("账号或密码错误", lastToast());
        assertFalse(activity.isFinishing());
        // Reading the token key must still give back the default passed in, meaning the failed
        // login saved nothing.
        assertEquals("", SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, ""));
    }

    @Test
    public void rightPasswordStoresUserAndFinishes() {
        final LoginActivity activity = enter("student1", "123456");
        // Finishing marks the end of the asynchronous login, and every check below depends on it.
        waitFor(activity::isFinishing);
        assertEquals(LoginActivity.RESULT_LOGIN, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent());
        String token = SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, "").toString();
        // The saved token must be one the server issued for user 1. The server must also tie the
        // app's current session id to that user.
        assertEquals(Integer.valueOf(1), server.store.tokens.get(token));
        assertEquals("1", SharedPrefs.get(x.app(), AppContext.KEY_USER_ID, ""));
        assertEquals("student1", SharedPrefs.get(x.app(), AppContext.KEY_ACCOUNT, ""));
        assertEquals(Integer.valueOf(1), server.store.sessions.get(AppContext.sessionId));
    }

    @Test
    public void closeReturnsCancelled() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(activity.findViewById(R.id.login_close));
        assertTrue(activity.isFinishing());
        // Close finishes with 222 and still attaches a result intent.
        assertEquals(222, shadowOf(activity).getResultCode());
        assertNotNull(shadowOf(activity).getResultIntent());
    }
}
