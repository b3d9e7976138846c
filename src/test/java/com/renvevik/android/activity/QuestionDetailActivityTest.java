/*
 * Tests the question detail screen against the test server. It covers loading the question and its
 * answers, answering with pictures, refusing an empty answer, adopting and deleting answers,
 * retrying after a failed or offline load, and sharing. Row 0 of the answer list is the question
 * and later rows are answers. Rows are read through the adapter's getView, so they need not be on
 * screen. device fixes the screen width, mounts storage, grants camera and write permissions, and
 * clears the static status maps that the activity fills on back.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.fragment.MyQuestionFragment;
import com.renvevik.android.fragment.QuestionFragment;
import com.renvevik.android.utils.BinaryCodec;
import com.renvevik.android.utils.SharedPrefs;
import com.taobao.openimui.entity.CustomAnswer;
import com.taobao.openimui.entity.CustomQuestion;
import com.taobao.openimui.sample.SendChoiceActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.xutils.x;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import server.AnswerApi;
import server.Response;

@RunWith(RobolectricTestRunner.class)
public class QuestionDetailActivityTest extends ServerTestBase {
    /**
     * Route of the detail request. The retry test replaces it to fail with 500 and then to answer
     * error 10.
     */
    private static final String DETAIL_PATH = "applicationuser/v3/loadStudentQuestionDetail";

    @Before
    public void device() {
        // MainActivity is not started here, so its static screenWidth is set directly.
        MainActivity.screenWidth = 480;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        QuestionFragment.questionStatusMap.clear();
        MyQuestionFragment.answerStatusMap.clear();
    }

    /**
     * Builds and resumes the screen for one question id; loading starts at once and finishes
     * later.
     */
    private QuestionDetailActivity open(int questionId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailActivity.class);
        return Robolectric.buildActivity(QuestionDetailActivity.class, intent.putExtra("questionId", questionId)).setup().get();
    }

    private static ListView list(Activity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.answer_list)).getRefreshableView();
    }

    /**
     * Waits until the list holds the given number of rows, question row included, then returns the
     * activity for chaining.
     */
    private static QuestionDetailActivity loaded(QuestionDetailActivity a, int items) {
        waitFor(() -> list(a).getAdapter().getCount() == items);
        return a;
    }

    /**
     * Builds a fresh row from the adapter each call, so it shows the current data whether or not
     * the row is on screen.
     */
    private static View row(Activity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Accepts the latest alert dialog by pressing its positive button.
     */
    private static void confirm() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void questionAndAnswersLoad() {
        // Question 1 loads as the question row plus two answers, matching its reply count of 2.
        QuestionDetailActivity a = loaded(open(1), 3);
        assertEquals(View.GONE, a.findViewById(R.id.loading_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_view).getVisibility());
        assertEquals("2", text(row(a, 0), R.id.reply_count));
        assertEquals("这道数学题怎么做?", text(row(a, 0), R.id.emoj_question_title));
        // The server stores question content in binary form; the row must show the decoded text.
        assertEquals(BinaryCodec.binaryToText(server.store.find("questions", "ID", 1).get("Q_CONTENT").getAsString()),
                text(row(a, 0), R.id.emoj_content_text));
        View newest = row(a, 1);
        assertEquals("王老师", text(newest, R.id.user_name));
        assertEquals("@小明用乘法分配律", text(newest, R.id.content_text));
        assertEquals(1, ((GridView) newest.findViewById(R.id.answer_pic_grid)).getAdapter().getCount());
        assertEquals("小明", text(row(a, 2), R.id.user_name));

        // Question 3 has no answers, so the list holds only its row, and its title must still
        // show.
        View titleOnly = row(loaded(open(3), 1), 0);
        assertEquals("大家最喜欢哪首古诗?", text(titleOnly, R.id.emoj_question_title));
        assertEquals(View.VISIBLE, titleOnly.findViewById(R.id.emoj_question_title).getVisibility());
    }

    @Test
    public void answerWithTwoPicturesUploadsBothThenShowsFirst() throws Exception {
        signIn(1, "tok1");
        QuestionDetailActivity a = loaded(open(1), 3);
        // The picture button opens the answer panel. Tapping the grid's first cell must start
        // ImageSelectorActivity.
        click(a.findViewById(R.id.btn_pic));
        assertEquals(View.VISIBLE, a.findViewById(R.id.answer_layout).getVisibility());
        GridView picGrid = a.findViewById(R.id.reply_pic_grid);
        picGrid.getAdapter().getView(0, null, picGrid).findViewById(R.id.pic_imageview).performClick();
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());
        ArrayList<LocalMedia> chosen = new ArrayList<>();
        // Each file holds its own name as bytes, so the upload store shows which picture went
        // under which generated name.
        for (String name : new String[]{"a.png", "b.png"}) {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            Files.write(file.toPath(), name.getBytes());
            chosen.add(new LocalMedia(file.getPath()));
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("outputList", chosen));
        // Two pictures plus the add cell make three, and the add cell stays last.
        assertEquals(3, picGrid.getAdapter().getCount());
        assertEquals(View.VISIBLE, picGrid.getAdapter().getView(2, null, picGrid).findViewById(R.id.pic_add_text).getVisibility());
        ((EditText) a.findViewById(R.id.edit_content)).setText("看图");
        server.store.sessions.clear(); // error 10: the answer is sent again after the token refresh, with its pictures
        click(a.findViewById(R.id.btn_reply_submit));
        // A fourth row means the posted answer came back in the list.
        loaded(a, 4);

        // The new answer sits at row 1, right after the question.
        CustomAnswer mine = (CustomAnswer) list(a).getAdapter().getItem(1);
        assertEquals("看图", BinaryCodec.binaryToText(mine.getA_CONTENT()).trim());
        // IMAGES_LARGE holds the uploaded names joined by | in the order picked. The bar is
        // escaped because split takes a regex.
        String[] names = mine.getIMAGES_LARGE().split("\\|");
        assertEquals(2, names.length);
        assertEquals("a.png", new String(server.store.uploads.get("questions/" + names[0])));
        assertEquals("b.png", new String(server.store.uploads.get("questions/" + names[1])));
        assertEquals(View.GONE, a.findViewById(R.id.answer_layout).getVisibility());
        // The question row's reply count rises from 2 to 3.
        assertEquals("3", text(row(a, 0), R.id.reply_count));

        click(a.findViewById(R.id.back1));
        assertTrue(a.isFinishing());
        // Going back must store {1, 0} for question 1 in both static maps and set both refresh
        // flags.
        assertArrayEquals(new Integer[]{1, 0}, QuestionFragment.questionStatusMap.get(1));
        assertTrue(QuestionFragment.shouldRefresh);
        assertArrayEquals(new Integer[]{1, 0}, MyQuestionFragment.answerStatusMap.get(1));
        assertTrue(MyQuestionFragment.dataChanged);
    }

    @Test
    public void emptyAnswerIsRefusedAndAnExpiredSessionIsRenewed() {
        signIn(1, "tok1");
        QuestionDetailActivity a = loaded(open(1), 3);
        click(a.findViewById(R.id.btn_pic));
        // Submit with an empty field is refused locally, so the server still has 3 answers.
        click(a.findViewById(R.id.btn_reply_submit));
        assertEquals("答案文本不能为空", lastToast());
        assertEquals(3, server.store.list("answers").size());

        server.store.sessions.clear(); // error 10: the token is refreshed and the answer sent again
        ((EditText) a.findViewById(R.id.edit_content)).setText("谢谢");
        click(a.findViewById(R.id.btn_reply_submit));
        loaded(a, 4);
        assertEquals(4, server.store.list("answers").size());
        // After the refresh, the session id must be tied to user 1 again.
        assertEquals(Integer.valueOf(1), server.store.sessions.get(AppContext.sessionId));
    }

    @Test
    public void askerAdoptsAnAnswer() {
        // Signed in as user 2, the reply bar is hidden and answers show 采纳.
        signIn(2, "tok2");
        QuestionDetailActivity a = loaded(open(1), 3);
        assertEquals(View.GONE, a.findViewById(R.id.bottom_view).getVisibility());
        TextView adopt = row(a, 1).findViewById(R.id.adopt);
        assertEquals("采纳", adopt.getText().toString());
        row(a, 2).findViewById(R.id.adopt).performClick();
        // Cancelling the dialog for row 2 must change nothing on either row.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals("采纳", text(row(a, 2), R.id.adopt));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.adopt).getVisibility());
        // A one-element array lets the anonymous observer set the flag. Any adapter change after
        // confirming ends the wait.
        boolean[] answered = {false};
        list(a).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                answered[0] = true;
            }
        });
        // adopt is row 1's view, built earlier, and row 1 holds answer 2, as the store checks
        // below show.
        adopt.performClick();
        confirm();
        waitFor(() -> answered[0]);
        // Adopting moves question 1 to status 2 and answer 2 to status 1. The other answer loses
        // its adopt link.
        assertEquals(2, server.store.find("questions", "ID", 1).get("Q_STATUS").getAsInt());
        assertEquals(1, server.store.find("answers", "ID", 2).get("A_STATUS").getAsInt());
        assertEquals("已采纳", text(row(a, 1), R.id.adopt));
        assertEquals(View.GONE, row(a, 2).findViewById(R.id.adopt).getVisibility());
        click(a.findViewById(R.id.back1));
        // After adoption, the second slot of question 1's status entry must hold 1.
        assertEquals(Integer.valueOf(1), QuestionFragment.questionStatusMap.get(1)[1]);
    }

    @Test
    public void failedQuestionLoadOffersRetryAndAnEndedSessionLoadsTheAnswersOnce() {
        signIn(1, "tok1");
        // Every detail call fails with HTTP 500. The loading box must show 加载失败 and make visible
        // its third child, the retry view.
        server.route(DETAIL_PATH, r -> Response.status(500));
        QuestionDetailActivity a = open(1);
        ViewGroup box = (ViewGroup) ((ViewGroup) a.findViewById(R.id.loading_layout)).getChildAt(0);
        waitFor(() -> box.getChildAt(2).isShown());
        assertEquals("加载失败", ((TextView) box.getChildAt(1)).getText().toString());

        server.route(DETAIL_PATH, r -> { // error 10 once, then the question as usual
            // Registering the normal answer routes inside the handler replaces this route. Only
            // the first call answers error 10, and the call after the token refresh gets the real
            // question.
            AnswerApi.register(server);
            return Response.error(10, "未登录");
        });
        box.getChildAt(2).performClick();
        // Three rows, not more, show the answers were added only once after the refresh.
        loaded(a, 3);
        assertTrue(list(a).getAdapter().getItem(0) instanceof CustomQuestion);
        assertEquals("王老师", text(row(a, 1), R.id.user_name));
    }

    @Test
    public void deletingMyAnswerRemovesIt() {
        signIn(1, "tok1");
        QuestionDetailActivity a = loaded(open(1), 3);
        // Only row 2, user 1's own answer, shows the menu.
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.menu).getVisibility());
        View menu = row(a, 2).findViewById(R.id.menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        menu.performClick();
        // The popup's content view is tapped as the delete entry, then the dialog is confirmed.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        confirm();
        loaded(a, 2);
        assertEquals("王老师", text(row(a, 1), R.id.user_name));
        assertEquals(null, server.store.find("answers", "ID", 1));
        // Deleting answer 1 removes it from the store and lowers the reply count from 2 to 1.
        assertEquals(1, server.store.find("questions", "ID", 1).get("REPLY_COUNT").getAsInt());
    }

    @Test
    public void shareWithoutLoginOpensLoginElseTheSendChoice() {
        QuestionDetailActivity a = loaded(open(1), 3);
        click(a.findViewById(R.id.share2));
        // Signed out, share opens LoginActivity.
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        signIn(1, "tok1");
        // With a user and an IM id, share must start SendChoiceActivity with a card message naming
        // question 1.
        SharedPrefs.put(x.app(), AppContext.KEY_IM_ID, "im_student1");
        click(a.findViewById(R.id.share2));
        Intent send = shadowOf(a).getNextStartedActivity();
        assertEquals(SendChoiceActivity.class.getName(), send.getComponent().getClassName());
        String card = ((YWMessage) send.getSerializableExtra("send_message")).getMessageBody().getContent();
        // The card text is passed as the failure message, so a mismatch shows what was sent.
        assertTrue(card, card.contains("\"questId\":1") && card.contains("card_question"));
    }

    @Test
    public void noNetworkShowsStateTwoAndRetryLoads() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored for the retry.
        android.net.NetworkInfo connected = cm.getActiveNetworkInfo();
        // With no active network the screen shows state two: the loading box with 暂无内容或网络不可用 and
        // an empty list.
        shadowOf(cm).setActiveNetworkInfo(null);
        QuestionDetailActivity a = open(1);
        ViewGroup box = (ViewGroup) ((ViewGroup) a.findViewById(R.id.loading_layout)).getChildAt(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_layout).getVisibility());
        assertEquals("暂无内容或网络不可用", ((TextView) box.getChildAt(1)).getText().toString());
        assertEquals(0, list(a).getAdapter().getCount());

        shadowOf(cm).setActiveNetworkInfo(connected);
        // Retry with the network back must load the usual three rows and hide the box.
        box.getChildAt(2).performClick();
        loaded(a, 3);
        assertEquals(View.GONE, a.findViewById(R.id.loading_layout).getVisibility());
    }
}
