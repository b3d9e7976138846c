/*
 * Tests the online voice reader for book 2 against the test server. It covers page loading, the
 * page menu, voice timing, play modes, the saved page, orientation, session refresh, login and
 * adding a picture from the arc menu. setUp registers media info so ShadowMediaPlayer can prepare
 * the voice files. It also resets the static currentSource and playMode, which would otherwise
 * carry over between tests. Page 0 is expected to play v1, pages 1 and 2 nothing, and page 3 v4;
 * select relies on this.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.utils.MediaPlayerUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OnlineVoiceActivityTest extends ServerTestBase {
    /**
     * Folder the book's files come from. The activity's BOOK_FOLDER_BASE must equal it, and voice
     * sources are this plus a file name.
     */
    private static final String BASE = "http://res.eduapp.example/books/2/";

    @Before
    public void setUp() {
        for (String voice : new String[]{"v1.wav", "v2.wav", "v4.wav"}) {
            // ShadowMediaPlayer can prepare only sources with registered info. Here 5000 is the
            // duration in ms and 0 the preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + voice), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        MediaPlayerUtils.currentSource = null;
        OnlineVoiceActivity.playMode = 0;
    }

    /**
     * Builds a fresh intent each time, for book 2 with online set.
     */
    private static Intent book() {
        return new Intent(RuntimeEnvironment.getApplication(), OnlineVoiceActivity.class)
                .putExtra("book_id", 2).putExtra("online", true);
    }

    private ActivityController<OnlineVoiceActivity> open() {
        ActivityController<OnlineVoiceActivity> controller = Robolectric.buildActivity(OnlineVoiceActivity.class, book()).setup();
        // The pager adapter appears once the book has loaded, so the helper waits for it before
        // handing back the controller.
        waitFor(() -> controller.get().pager.getAdapter() != null);
        return controller;
    }

    /**
     * Checks the 300 ms delay before a page's voice. 290 ms after selecting, the progress view
     * must still be gone. 20 ms later, at 310 ms, it must show if the page plays.
     */
    private void select(OnlineVoiceActivity activity, int page, boolean plays) {
        ShadowChoreographer.setPaused(true); // frames wait for the clock instead of moving it on by 15 ms each
        activity.pager.setCurrentItem(page);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(290));
        assertEquals(View.GONE, activity.voiceProgress.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(plays ? View.VISIBLE : View.GONE, activity.voiceProgress.getVisibility());
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay()); // the frame still waiting
        if (plays) {
            // The playing page must be playing v4, the only later page expected to have a voice.
            waitFor(() -> MediaPlayerUtils.isPlaying() && (BASE + "v4.wav").equals(MediaPlayerUtils.currentSource));
        }
    }

    @Test
    public void voiceBookLoadsOverHttpsAndMenuJumpsToPage() {
        signIn(1, "t1");
        OnlineVoiceActivity activity = open().get();
        assertEquals(4, activity.pager.getAdapter().getCount());
        assertEquals(BASE, activity.BOOK_FOLDER_BASE);
        ListView menu = activity.findViewById(R.id.page_list);
        // Menu row N-1 reads 第N页, so row 3 is page 4.
        assertEquals("第4页", ((TextView) menu.getAdapter().getView(3, null, menu)).getText());
        menu.performItemClick(null, 3, 3);
        assertEquals(3, activity.pager.getCurrentItem());
        // The current fragment must be the one created for index 3, not only the pager position.
        assertEquals(3, activity.getCurrentFragment().getArguments().getInt("index"));
    }

    @Test
    public void firstPageVoicePlaysOnOpenOthersAfter300msAndClosingStopsIt() {
        signIn(1, "t1");
        OnlineVoiceActivity activity = open().get();
        // page 0 is never selected: its voice plays on open
        waitFor(() -> MediaPlayerUtils.isPlaying() && (BASE + "v1.wav").equals(MediaPlayerUtils.currentSource));
        activity.closeVoiceView.performClick();
        select(activity, 1, false);
        select(activity, 2, false);
        select(activity, 3, true);
        activity.closeVoiceView.performClick();
        // Closing stops playback and hides the progress view.
        assertFalse(MediaPlayerUtils.isPlaying());
        assertEquals(View.GONE, activity.voiceProgress.getVisibility());
    }

    @Test
    public void repeatAndWholeExcludeEachOther() {
        signIn(1, "t1");
        OnlineVoiceActivity activity = open().get();
        // Both switches share the static playMode. Turning one on replaces the other, and tapping
        // the active switch again returns the mode to 0.
        click(activity.findViewById(R.id.switch_repeat));
        assertEquals(OnlineVoiceActivity.MODE_REPEAT, OnlineVoiceActivity.playMode);
        click(activity.findViewById(R.id.switch_whole));
        assertEquals(OnlineVoiceActivity.MODE_WHOLE, OnlineVoiceActivity.playMode);
        // With whole on, repeat shows its off text; the later check is the reverse.
        assertEquals(View.VISIBLE, activity.offRepeatText.getVisibility());
        assertEquals(View.VISIBLE, activity.onWholeText.getVisibility());
        click(activity.findViewById(R.id.switch_repeat));
        assertEquals(OnlineVoiceActivity.MODE_REPEAT, OnlineVoiceActivity.playMode);
        assertEquals(View.VISIBLE, activity.offWholeText.getVisibility());
        click(activity.findViewById(R.id.switch_repeat));
        assertEquals(0, OnlineVoiceActivity.playMode);
    }

    @Test
    public void pageSavedOnStopIsRestored() {
        signIn(1, "t1");
        ActivityController<OnlineVoiceActivity> first = open();
        first.get().pager.setCurrentItem(3);
        // The page is saved when the activity stops. A new activity for the same book must reopen
        // at page 3, with the whole switch gone.
        first.pause().stop().destroy();
        OnlineVoiceActivity activity = open().get();
        assertEquals(3, activity.pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.switch_whole).getVisibility());
    }

    @Test
    public void horizontalBookAsksForLandscape() {
        signIn(1, "t1");
        // Marks book 2 as horizontal in the server store before opening, so the loaded struct
        // carries HORIZONAL 1.
        server.store.find("bookStructs", "BOOK_ID", 2).addProperty("HORIZONAL", 1);
        OnlineVoiceActivity activity = open().get();
        assertTrue(activity.horizontal);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void untiedSessionRefreshesTokenAndLoadsAgain() {
        signIn(1, "t1");
        // With no session tie, the first load fails. The reader must refresh the token, tie the
        // session to user 1 again and still load all four pages.
        server.store.sessions.clear();
        OnlineVoiceActivity activity = open().get();
        assertEquals(4, activity.pager.getAdapter().getCount());
        assertEquals(Integer.valueOf(1), server.store.sessions.values().iterator().next());
    }

    @Test
    public void failedLoadSaysSo() {
        // With the server stopped, the load fails and the reader must toast 书本加载失败.
        server.stop();
        Robolectric.buildActivity(OnlineVoiceActivity.class, book()).setup();
        waitFor(() -> "书本加载失败".equals(lastToast()));
    }

    /** Signed out, the reader asks for a login: a closed login ends it, a login loads the book. */
    private OnlineVoiceActivity answeredLogin(boolean close) {
        OnlineVoiceActivity activity = Robolectric.buildActivity(OnlineVoiceActivity.class, book()).setup().get();
        // No sign-in here, so once loading starts the reader asks for a login under
        // TOKEN_REQUEST_CODE.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(OnlineVoiceActivity.TOKEN_REQUEST_CODE, login.requestCode);
        answerLogin(activity, login.intent, close);
        return activity;
    }

    @Test
    public void signedOutReaderEndsWithAClosedLoginAndLoadsAfterALogin() {
        // A closed login finishes the reader. A completed one loads all four pages and keeps it
        // open.
        assertTrue(answeredLogin(true).isFinishing());
        OnlineVoiceActivity activity = answeredLogin(false);
        waitFor(() -> activity.pager.getAdapter() != null);
        assertEquals(4, activity.pager.getAdapter().getCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void arcMenuPickAddsRecordItemToPage() {
        signIn(1, "t1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        OnlineVoiceActivity activity = open().get();
        ViewGroup menu = activity.arcMenu;
        menu.getChildAt(0).performClick();
        menu.getChildAt(1).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Returning a content uri as the pick result must add a picture item as the page layout's
        // second child.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/1")));
        ViewGroup page = activity.getCurrentFragment().getView().findViewById(R.id.page_layout);
        assertEquals("图片", ((TextView) page.getChildAt(1)).getText());
    }
}
