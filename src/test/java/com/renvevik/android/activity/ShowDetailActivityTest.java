/*
 * Drives a show's detail screen end to end under Robolectric against the server run by
 * ServerTestBase. The first test signs in and opens the wall row at position 3 from MainActivity.
 * It then checks the share intent, likes the show, posts a comment with a picked picture after the
 * session is dropped, deletes that comment through its menu and a confirm dialog, and goes back to
 * the wall. The second test covers an offline start with retry, a missing show, a failing
 * pull-down refresh and a load error. Both poll background requests with waitFor and call
 * ShowFragmentTest.frame to lay views out before reading children.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.ShowComment;
import com.renvevik.android.fragment.ShowFragment;
import com.renvevik.android.fragment.ShowFragmentTest;
import com.renvevik.android.utils.BinaryCodec;
import com.taobao.openimui.sample.SendChoiceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** A show opened from the wall: share, like, comment with a picture, delete it, back to the wall. */
@RunWith(RobolectricTestRunner.class)
public class ShowDetailActivityTest extends ServerTestBase {

    /**
     * Reads the text of the TextView with the given id inside a row; the id must name a TextView
     * or the cast throws.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void shareLikeOnceCommentWithPictureFirstDeleteItBackCarriesCounts() throws Exception {
        // Camera and storage permissions are granted and the card mounted before any activity
        // starts, so the picture flow later in the test runs with them in place.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Signs in as user 1 so the like, share and comment requests carry a session.
        signIn(1, "token-e2");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShowFragment wall = ShowFragmentTest.start(main);
        ListView wallList = ShowFragmentTest.list(wall);
        // Clicking the wall row starts the detail for result; checking the request code ties the
        // later receiveResult back to the wall.
        wallList.getAdapter().getView(3, null, wallList).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ShowFragment.REQUEST_SHOW_DETAIL, opened.requestCode);
        // The detail is built from the exact intent the wall started, so it gets the same extras.
        ShowDetailActivity detail = Robolectric.buildActivity(ShowDetailActivity.class, opened.intent).setup().get();
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.answer_list)).getRefreshableView();
        // The list is filled in the background, so the test polls until the loaded show brings the
        // count to 3.
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Lays the list out so getChildAt(0) returns the header row.
        ShowFragmentTest.frame();
        View header = list.getChildAt(0);
        assertEquals("我画的小猫", text(header, R.id.content_text));
        assertEquals("2", text(header, R.id.offer_score));
        // Tapping the share text starts SendChoiceActivity with a serialized message whose body
        // JSON names the show as questId 1.
        click(detail.findViewById(R.id.ask_question_text));
        Intent send = shadowOf(detail).getNextStartedActivity();
        assertEquals(SendChoiceActivity.class.getName(), send.getComponent().getClassName());
        assertTrue(((YWMessage) send.getSerializableExtra("send_message")).getMessageBody().getContent().contains("\"questId\":1"));
        header.findViewById(R.id.fav_icon).performClick();
        // The like count is read back from the header once the server's answer has been shown.
        waitFor(() -> text(header, R.id.fav_text).equals("2"));
        // A second tap is made on purpose: later checks expect the count to stay at 2 and the icon
        // to lose its click listener.
        header.findViewById(R.id.fav_icon).performClick();

        // Opens the reply panel; the frame lays out the picture grid so its first cell exists to
        // be clicked.
        click(detail.findViewById(R.id.reply_text));
        ShowFragmentTest.frame();
        GridView pics = detail.findViewById(R.id.reply_pic_grid);
        pics.getChildAt(0).findViewById(R.id.pic_imageview).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), selector.intent.getComponent().getClassName());
        // A two-byte file is enough, because the test later checks that exactly those 2 bytes were
        // stored on the server under the comment's image name.
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "star.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(new byte[]{7, 7});
        }
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(new LocalMedia(pic.getPath()));
        // The picked pictures come back as a LocalMedia list under "outputList", which the detail
        // reads from the selector's result.
        shadowOf(detail).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putExtra("outputList", picked));
        ShowFragmentTest.frame();
        // With one picture picked, the grid's next cell (position 1) shows the add slot again.
        assertEquals(View.VISIBLE, pics.getAdapter().getView(1, null, pics).findViewById(R.id.pic_add_text).getVisibility());
        ((EditText) detail.findViewById(R.id.edit_content)).setText("画得真好");
        server.store.sessions.remove(AppContext.sessionId); // the comment meets 10 and goes again after the token
        click(detail.findViewById(R.id.btn_reply_submit));
        // Posting succeeds only if the retried comment lands, which grows the list from 3 to 4.
        waitFor(() -> list.getAdapter().getCount() == 4);
        ShowFragmentTest.frame();
        assertEquals("2", text(list.getChildAt(0), R.id.fav_text)); // the like outlives the redraw
        ImageView favIcon = list.getChildAt(0).findViewById(R.id.fav_icon);
        assertEquals(R.mipmap.fav_click, shadowOf(favIcon.getDrawable()).getCreatedFromResId());
        assertFalse(favIcon.hasOnClickListeners()); // a like is sent once
        // Item 1 is the new comment; its content is held in binary-encoded form, so it is decoded
        // with BinaryCodec before comparing.
        ShowComment added = (ShowComment) list.getAdapter().getItem(1);
        assertEquals("画得真好", BinaryCodec.binaryToText(added.getCOMMENT_CONTENT()));
        assertEquals(2, server.store.file("questions/" + added.getIMAGES()).length);
        // The reply panel is hidden once the comment has posted.
        assertEquals(View.GONE, detail.findViewById(R.id.answer_layout).getVisibility());
        // The server's FAV_COUNT of 2 confirms that the two taps counted as one like.
        assertEquals(2, server.store.find("shows", "ID", 1).get("FAV_COUNT").getAsInt());

        // ListView keeps only visible children, so after scrolling the row is found at its
        // position minus the first visible position.
        list.setSelection(1);
        ShowFragmentTest.frame();
        list.getChildAt(1 - list.getFirstVisiblePosition()).findViewById(R.id.menu).performClick();
        // The popup's content view is clicked to pick delete, and the confirm dialog's positive
        // button then sends the request.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        // The server no longer holds a showComments row with the deleted comment's ID.
        assertNull(server.store.find("showComments", "ID", added.getID()));

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
        // The wall gets RESULT_CANCELED with no data. needsRefresh stays false, yet row 3 shows 2,
        // so the like reached the wall without a reload.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        assertFalse(ShowFragment.needsRefresh);
        assertEquals("2", text(wallList.getAdapter().getView(3, null, wallList), R.id.fav_text));
    }

    @Test
    public void offlineWaitsForRetryAndDeletedShowShowsNothing() {
        // The connected NetworkInfo is kept so it can be restored before the retry.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = cm.getActiveNetworkInfo();
        // A null active network makes the detail start offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        ShowDetailActivity detail = open(1);
        // The loading layout's first child holds the message at index 1 and the retry control at
        // index 2.
        ViewGroup box = (ViewGroup) ((ViewGroup) detail.findViewById(R.id.loading_layout)).getChildAt(0);
        ListView list = ((PullToRefreshListView) detail.findViewById(R.id.answer_list)).getRefreshableView();
        // Offline, the message shows at once and the list stays empty.
        assertEquals("暂无内容或网络不可用", ((TextView) box.getChildAt(1)).getText().toString());
        assertEquals(0, list.getAdapter().getCount());
        shadowOf(cm).setActiveNetworkInfo(connected);
        // Retrying after the network is restored loads the show and hides the loading layout.
        box.getChildAt(2).performClick();
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(View.GONE, detail.findViewById(R.id.loading_layout).getVisibility());

        // Show 99 is absent on the server, so once the answer arrives the same empty message
        // appears as for the offline case.
        ViewGroup gone = (ViewGroup) ((ViewGroup) open(99).findViewById(R.id.loading_layout)).getChildAt(0);
        waitFor(() -> ((TextView) gone.getChildAt(1)).getText().toString().equals("暂无内容或网络不可用"));

        server.stop(); // a pull-down refresh that fails keeps each comment once and ends
        View pull = detail.findViewById(R.id.answer_list);
        long t = SystemClock.uptimeMillis();
        // Down at y 50, moves to 100 and 300, then up: a 250-pixel downward drag that starts the
        // pull-down refresh.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y : new int[]{50, 100, 300}) {
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 300, 0));
        // frame runs inside the poll so the list keeps laying out until the refresh header has
        // scrolled back to 0.
        waitFor(() -> {
            ShowFragmentTest.frame();
            return pull.getScrollY() == 0;
        });
        // The count stays at 3, so the failed refresh added no duplicate rows.
        assertEquals(3, list.getAdapter().getCount());
        // With the server stopped, opening show 2 ends on the failure message rather than the
        // empty one.
        ViewGroup failed = (ViewGroup) ((ViewGroup) open(2).findViewById(R.id.loading_layout)).getChildAt(0);
        waitFor(() -> ((TextView) failed.getChildAt(1)).getText().toString().equals("加载失败"));
    }

    /**
     * Opens the detail straight from an intent carrying "show_id", without going through the wall.
     */
    private static ShowDetailActivity open(int showId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowDetailActivity.class).putExtra("show_id", showId);
        return Robolectric.buildActivity(ShowDetailActivity.class, intent).setup().get();
    }
}
