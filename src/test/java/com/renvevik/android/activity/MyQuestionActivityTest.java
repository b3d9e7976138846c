package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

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

/** My questions and my answered questions, opened from the community module. */
@RunWith(RobolectricTestRunner.class)
public class MyQuestionActivityTest extends ServerTestBase {
    private MyQuestionActivity open(MainActivity main, int entry) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModuleCFragment) {
                click(f.getView().findViewById(entry));
            }
        }
        return Robolectric.buildActivity(MyQuestionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static ListView list(MyQuestionActivity activity) {
        return ((PullToRefreshListView) activity.findViewById(R.id.question_listview)).getRefreshableView();
    }

    @Test
    public void answeredListHidesPublishAndMyListKeepsIt() {
        signIn(1, "token1");
        server.store.sessions.clear();// the first list call answers 10: the token refresh ties the session again
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyQuestionActivity answered = open(main, R.id.my_answers);
        waitFor(() -> list(answered).getAdapter().getCount() == 1);
        assertEquals(1, ((CustomQuestion) list(answered).getAdapter().getItem(0)).getID());
        assertEquals(View.GONE, answered.findViewById(R.id.publish).getVisibility());
        assertEquals(Integer.valueOf(1), server.store.sessions.get(AppContext.sessionId));

        MyQuestionActivity mine = open(main, R.id.my_questions);
        waitFor(() -> list(mine).getAdapter().getCount() == 1);
        assertEquals(2, ((CustomQuestion) list(mine).getAdapter().getItem(0)).getID());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.publish).getVisibility());
    }

    @Test
    public void signedOutListAsksLoginThenLoads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyQuestionActivity mine = open(main, R.id.my_questions);
        waitFor(() -> shadowOf(mine).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(mine).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        answerLogin(mine, login.intent, false);
        waitFor(() -> list(mine).getAdapter().getCount() == 1);
        assertEquals(2, ((CustomQuestion) list(mine).getAdapter().getItem(0)).getID());
    }
}
