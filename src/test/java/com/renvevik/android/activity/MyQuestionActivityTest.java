/*
 * Opens MyQuestionActivity the way a user does: it taps an entry in MainActivity's community
 * fragment and builds the activity from the intent that tap started. The tests check which
 * question each entry lists and whether publish shows. They also check that pulling up past the
 * last page asks for page 1 again, and that a signed-out user is sent to login before the list
 * loads. Lists load asynchronously, so every check first waits on the adapter's count.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.fragment.ModuleCFragment;
import com.taobao.openimui.entity.CustomQuestion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import server.Response;

/** My questions and my answered questions, opened from the community module. */
@RunWith(RobolectricTestRunner.class)
public class MyQuestionActivityTest extends ServerTestBase {
    /**
     * Taps the entry with the given id in every ModuleCFragment, then builds the activity from the
     * next started intent. It assumes the tap started exactly one activity.
     */
    private MyQuestionActivity open(MainActivity main, int entry) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModuleCFragment) {
                click(f.getView().findViewById(entry));
            }
        }
        return Robolectric.buildActivity(MyQuestionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * The pull-to-refresh widget wraps the real ListView, whose adapter holds the loaded
     * questions.
     */
    private static ListView list(MyQuestionActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.question_listview)).getRefreshableView();
    }

    @Test
    public void answeredListHidesPublishAndMyListKeepsIt() {
        signIn(1, "token1");
        server.store.sessions.clear();// the first list call answers 10: the token refresh ties the session again
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // For user 1, my_answers must list question 1 and hide publish. my_questions must list
        // question 2 and show it.
        MyQuestionActivity answered = open(main, R.id.my_answers);
        waitFor(() -> list(answered).getAdapter().getCount() == 1);
        assertEquals(1, ((CustomQuestion) list(answered).getAdapter().getItem(0)).getID());
        assertEquals(View.GONE, answered.findViewById(R.id.publish).getVisibility());
        // After the token refresh, the session id must be tied to user 1 again.
        assertEquals(Integer.valueOf(1), server.store.sessions.get(AppContext.sessionId));

        MyQuestionActivity mine = open(main, R.id.my_questions);
        waitFor(() -> list(mine).getAdapter().getCount() == 1);
        assertEquals(2, ((CustomQuestion) list(mine).getAdapter().getItem(0)).getID());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.publish).getVisibility());
    }

    @Test
    public void pullingUpPastTheLastPageAsksThatPageAgain() {
        // User 2's first page holds one question. After it the route is replaced, so every later
        // page returns an empty qList and its page number is recorded.
        signIn(2, "token2");
        MyQuestionActivity mine = open(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.my_questions);
        waitFor(() -> list(mine).getAdapter().getCount() == 1);
        List<String> pages = new ArrayList<>();
        server.route("applicationuser/v2/loadMyQuestionList", r -> {
            pages.add(r.param("page"));
            return Response.ok("qList", new JsonArray());
        });
        PullToRefreshListView pull = mine.findViewById(R.id.question_listview);
        // The pull view's third child is taken as the footer layout, whose first child is the
        // label that returns to 上拉加载 when loading ends.
        TextView footer = (TextView) ((ViewGroup) pull.getChildAt(2)).getChildAt(0);
        for (int i = 1; i <= 2; i++) { // nothing more comes: the next pull-up asks page 1 again
            // Advances the main looper 300 ms before each gesture, so delayed work from the
            // previous pull runs first.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            long t = SystemClock.uptimeMillis();
            // One gesture: down at y 300, moves to 300, 250 and 50, up at 50. That is a 250-pixel
            // drag upward, read as a pull-up.
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
            for (int y : new int[]{300, 250, 50}) {
                pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
            }
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 50, 0));
            // Copied into an effectively final local so the lambda can read this round's value.
            int asked = i;
            waitFor(() -> pages.size() == asked && footer.getText().toString().equals("上拉加载"));
        }
        assertEquals(Arrays.asList("1", "1"), pages);
    }

    @Test
    public void signedOutListAsksLoginThenLoads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyQuestionActivity mine = open(main, R.id.my_questions);
        // The login is started asynchronously, so the test waits until a started-for-result intent
        // appears.
        waitFor(() -> shadowOf(mine).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // false completes the login instead of closing it. The list must then load question 2.
        answerLogin(mine, login.intent, false);
        waitFor(() -> list(mine).getAdapter().getCount() == 1);
        assertEquals(2, ((CustomQuestion) list(mine).getAdapter().getItem(0)).getID());
    }
}
