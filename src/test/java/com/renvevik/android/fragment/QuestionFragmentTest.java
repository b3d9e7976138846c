/*
 * Exercises the question board that MainActivity shows under its community tab, with Robolectric
 * running the UI and the ServerTestBase server answering its requests. Each test builds a fresh
 * MainActivity through start(), which finds the QuestionFragment among ModuleCFragment's child
 * fragments and keeps the board's inner ListView, whose adapter rows() and row() read. Server
 * replies and posted UI work arrive later, so assertions follow waitFor conditions or frame()
 * advances of the main looper. The tests cover paging on a pull-up, opening a question, the error
 * view with retry and the kept list, deleting one's own question after the session ended, and
 * publishing behind a login.
 */
package com.renvevik.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.activity.PublishQuestionActivity;
import com.renvevik.android.activity.QuestionDetailActivity;
import com.renvevik.android.utils.BinaryCodec;
import com.taobao.openimui.entity.CustomQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import server.QuestionApi;
import server.Response;

/** The question board inside the community module of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class QuestionFragmentTest extends ServerTestBase {
    /**
     * Route of the question list; tests put a 500 handler on it to make loading fail.
     */
    private static final String LIST_PATH = "applicationuser/v3/loadStudentQuestionList";
    private MainActivity main;
    private QuestionFragment board;
    private ListView list;

    /**
     * The board is only reachable once the community tab is checked and ModuleCFragment has child
     * fragments, hence the waitFor before the search. A second call replaces main, board and list
     * with those of a new activity.
     */
    private void start() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((RadioButton) main.findViewById(R.id.tab_community)).setChecked(true);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModuleCFragment) {
                waitFor(() -> !f.getChildFragmentManager().getFragments().isEmpty());
                for (Fragment child : f.getChildFragmentManager().getFragments()) {
                    if (child instanceof QuestionFragment) {
                        board = (QuestionFragment) child;
                    }
                }
            }
        }
        // getRefreshableView gives the ListView inside the pull-to-refresh view; the outer view is
        // the one that receives the drag in the paging test.
        list = ((PullToRefreshListView) board.getView().findViewById(R.id.question_listview)).getRefreshableView();
    }

    private int rows() {
        return list.getAdapter().getCount();
    }

    private CustomQuestion row(int position) {
        return (CustomQuestion) list.getAdapter().getItem(position);
    }

    /**
     * Runs main-looper work due within the next 100 ms of Robolectric's fake clock, so layout and
     * posted runnables finish before views are read.
     */
    private static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void firstPageThenNextPageOnPullUpAndOpensQuestion() {
        // Twenty copies of question 3 get IDs 100 to 119, so the store holds 23 questions: the
        // first page is 20 rows led by the highest ID, 119, and the pull-up must fetch the other
        // 3, ending with question 1 at row 22.
        for (int i = 0; i < 20; i++) {
            // deepCopy keeps the ID change from altering the stored question 3 itself.
            JsonObject q = server.store.find("questions", "ID", 3).deepCopy();
            q.addProperty("ID", 100 + i);
            server.store.list("questions").add(q);
        }
        start();
        waitFor(() -> rows() == 20);
        assertEquals(119, row(0).getID());
        // Selecting row 19, the last of the first page, puts the list at its bottom, where an
        // upward drag is a pull-up rather than a scroll.
        list.setSelection(19);
        frame();
        View pullView = board.getView().findViewById(R.id.question_listview);
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y=300 and moves to 250 then 50, a 250-pixel drag upward; all
        // events share time t and go to the outer pull-to-refresh view.
        int[] ys = {300, 250, 50};
        pullView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int y : ys) {
            pullView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        pullView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50, 0));
        waitFor(() -> rows() == 23);
        assertEquals(1, row(22).getID());
        // IMAGES_SMALL holds '|'-separated names and question 1 has two; the pipe is escaped
        // because split takes a regex.
        assertEquals(2, row(22).getIMAGES_SMALL().split("\\|").length);

        // The click goes to a row view newly made by the adapter, not through the list's item
        // click, so the row's own listener must open the detail screen for question 1.
        list.getAdapter().getView(22, null, list).performClick();
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra("questionId", 0));
    }

    @Test
    public void failedLoadShowsErrorWhoseRetryLoadsThenUsesCache() {
        // Every list request answers 500, so the first load fails and the board shows its error
        // view.
        server.route(LIST_PATH, r -> Response.status(500));
        start();
        View error = board.getView().findViewById(R.id.empty_error);
        waitFor(error::isShown);
        // Registering QuestionApi again is what lets the retry below get the 3 stored questions.
        QuestionApi.register(server);
        click(board.getView().findViewById(R.id.empty_retry));
        waitFor(() -> rows() == 3);
        assertFalse(error.isShown());

        // With the list failing again, a new MainActivity still shows the 3 questions, titles
        // included, so the last loaded list must be kept and used when loading fails.
        server.route(LIST_PATH, r -> Response.status(500));
        start();
        waitFor(() -> rows() == 3);
        assertEquals("大家最喜欢哪首古诗?", row(0).getQ_TITLE());
    }

    @Test
    public void deletingMyQuestionRefreshesTheEndedSessionThenRemovesTheRow() {
        signIn(2, "token2");
        start();
        waitFor(() -> rows() == 3);
        frame();
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.menu).getVisibility());
        // ListView children cover only laid-out rows, so position 2 is child 2 minus the first
        // visible position; that row is question 1, the only one of the three showing its menu.
        list.setSelection(2);
        frame();
        View menu = list.getChildAt(2 - list.getFirstVisiblePosition()).findViewById(R.id.menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Emptying the server's sessions ends the signed-in session, so the delete first meets a
        // dead one; the last assertion checks the session id maps to user 2 again.
        server.store.sessions.clear();
        menu.performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows() == 2);
        assertEquals(2, row(1).getID());
        assertNull(server.store.find("questions", "ID", 1));
        assertEquals(Integer.valueOf(2), server.store.sessions.get(AppContext.sessionId));
    }

    @Test
    public void publishingAsksLoginFirstAndTheNewQuestionShowsOnTop() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        start();
        waitFor(() -> rows() == 3);
        // No one is signed in, so publishing opens LoginActivity first and the publish screen only
        // after answerLogin.
        click(board.getView().findViewById(R.id.publish_button));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        answerLogin(main, login, false);

        Intent publish = shadowOf(main).getNextStartedActivity();
        assertEquals(PublishQuestionActivity.class.getName(), publish.getComponent().getClassName());
        // Robolectric starts no activity by itself, so the publish screen is built from the
        // recorded intent and its result is handed back below.
        PublishQuestionActivity publisher = Robolectric.buildActivity(PublishQuestionActivity.class, publish).setup().get();
        ((EditText) publisher.findViewById(R.id.publish_content)).setText("想写得生动一点");
        // Content alone is refused; the title is required first.
        click(publisher.findViewById(R.id.publish_submit));
        assertEquals("请输入问题标题", lastToast());
        ((EditText) publisher.findViewById(R.id.publish_title)).setText("作文怎么写?");
        click(publisher.findViewById(R.id.publish_submit));
        waitFor(publisher::isFinishing);
        shadowOf(main).receiveResult(publish, shadowOf(publisher).getResultCode(), shadowOf(publisher).getResultIntent());
        // No waitFor here: the fourth row is expected as soon as the result is delivered, with the
        // content decoding from BinaryCodec form to the typed text.
        assertEquals(4, rows());
        assertEquals("作文怎么写?", row(0).getQ_TITLE());
        assertEquals("想写得生动一点", BinaryCodec.binaryToText(row(0).getQ_CONTENT()));
        assertEquals(1, row(0).getUSER_ID());
    }
}
