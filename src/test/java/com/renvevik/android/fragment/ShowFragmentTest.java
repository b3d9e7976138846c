/*
 * Exercises ShowFragment, the picture wall reached by checking MainActivity's community tab and
 * then its show tab, against the ServerTestBase server. open() builds the activity and uses the
 * static start() to reach the wall once its five-entry menu grid and the latest shows 4,3,2,1 are
 * loaded; ids() turns the list into a comma-separated ID string compared with expected orders. The
 * tests cover choosing types and sort orders with empty and failing results, the menu's fold
 * animation settling, and publishing a show with a picture and login, then deleting it.
 */
package com.renvevik.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.activity.ImageSelectorActivity;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.activity.MainActivity;
import com.renvevik.android.entry.LocalMedia;
import com.renvevik.android.entry.ShowInfo;
import com.renvevik.android.utils.BinaryCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import server.Response;
import server.ShowApi;

/** The picture wall in the 秀一秀 tab of the community module of MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ShowFragmentTest extends ServerTestBase {
    private MainActivity main;
    private ShowFragment wall;
    private ListView list;
    /**
     * Grid of three show types followed by two sort entries: 绘画 0, 手工 1, 书法 2, 最新发布 3 and 最多点赞 4,
     * as the tests choose them.
     */
    private GridView types;

    /** MainActivity on the wall, once the types and the latest shows are in. */
    public static ShowFragment start(MainActivity main) {
        ((RadioButton) main.findViewById(R.id.tab_community)).setChecked(true);
        ((RadioButton) main.findViewById(R.id.tab_show)).setChecked(true);
        Fragment community = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModuleCFragment) community = f;
        }
        // The wall is taken from ModuleCFragment's getShowFragment, not from a fragment manager.
        ShowFragment wall = ((ModuleCFragment) community).getShowFragment();
        // Five entries are the three types plus two sort entries; 4,3,2,1 is the default latest
        // order, newest ID first.
        waitFor(() -> ((GridView) wall.getView().findViewById(R.id.show_menu_grade)).getCount() == 5
                && ids(wall).equals("4,3,2,1"));
        return wall;
    }

    public static ListView list(ShowFragment wall) {
        return ((PullToRefreshListView) wall.getView().findViewById(R.id.show_listview)).getRefreshableView();
    }

    public static String ids(ShowFragment wall) {
        ListView list = list(wall);
        StringBuilder ids = new StringBuilder();
        // With no rows the result is the empty string, which the empty-type check tests for.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(i > 0 ? "," : "").append(((ShowInfo) list.getAdapter().getItem(i)).getID());
        }
        return ids.toString();
    }

    public static void frame() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void open() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        wall = start(main);
        list = list(wall);
        types = wall.getView().findViewById(R.id.show_menu_grade);
    }

    private String text(int position, int id) {
        // Builds a fresh row view through the adapter, so any position can be read whether or not
        // it is on screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void chooseType(int position) {
        // getChildAt only sees laid-out children, so the looper runs first to lay the grid out.
        frame();
        types.getChildAt(position).performClick();
    }

    @Test
    public void typesThenLatestThenMostLikedThenOneTypeWithPublish() {
        open();
        assertEquals("绘画", ((TextView) types.getChildAt(0)).getText().toString());
        assertEquals("最多点赞", ((TextView) types.getChildAt(4)).getText().toString());
        // Row 2 of 4,3,2,1 is show 2, a 手工 show with 5 likes; on the mixed latest list the publish
        // button stays hidden.
        assertEquals("我折的纸飞机", text(2, R.id.content_text));
        assertEquals("5", text(2, R.id.fav_text));
        assertEquals("手工", text(2, R.id.type_name));
        assertEquals(View.GONE, wall.getView().findViewById(R.id.publish).getVisibility());

        chooseType(4);
        // 最多点赞 orders the shows by likes, giving 2,3,1,4; 绘画 then holds shows 1 and 4, and with
        // one type chosen the publish button appears.
        waitFor(() -> ids(wall).equals("2,3,1,4"));
        chooseType(0);
        waitFor(() -> ids(wall).equals("1,4"));
        frame();
        assertEquals(View.VISIBLE, wall.getView().findViewById(R.id.publish).getVisibility());

        // Show 3 is the only 书法 show, so after its removal choosing 书法 must bring up the empty
        // view's text.
        server.store.list("shows").remove(server.store.find("shows", "ID", 3));
        chooseType(2); // 书法, now without shows
        waitFor(() -> ids(wall).isEmpty() && list.getEmptyView().findViewById(R.id.empty_text).isShown());

        server.route("applicationuser/v3/loadNewerShowList", r -> Response.status(500));
        chooseType(3); // 最新发布 of 书法 fails
        View retry = list.getEmptyView().findViewById(R.id.empty_retry);
        waitFor(retry::isShown);
        ShowApi.register(server);
        server.store.list("showTypes").remove(0); // 绘画 is gone by the retry
        retry.performClick();
        // The types change before the retry, and the grid dropping from 5 to 4 entries shows the
        // retry reloads the types as well as the shows.
        waitFor(() -> types.getCount() != 5);
        assertEquals(4, types.getCount());
    }

    @Test
    public void typesMenuFoldsAndUnfoldsWithoutLoopsFightingOn() {
        open();
        list.scrollListBy(100);
        frame();
        list.scrollListBy(-100); // back at the top the menu unfolds, then folds again at once
        list.scrollListBy(100);
        // Scrolling down, up and down again leaves messages 0 and 1 queued on animHandler; tasks
        // run one at a time while either is pending, capped at 300 so the test ends even if they
        // keep coming, and the assertion then demands both are gone.
        for (int i = 0; i < 300 && (wall.animHandler.hasMessages(0) || wall.animHandler.hasMessages(1)); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertFalse(wall.animHandler.hasMessages(0) || wall.animHandler.hasMessages(1));
    }

    @Test
    public void publishChecksAndLogsInThenUploadsShowOnTopThenDeletesItAfterTokenRefresh() throws Exception {
        // Both permissions are granted up front so no runtime permission request gets in the way
        // of picking a picture.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        // 手工 holds only show 2, so the new show should end up as 1001,2.
        chooseType(1);
        waitFor(() -> ids(wall).equals("2"));
        // The publish form opens inside the wall, titled with the chosen type; submitting with no
        // picture gives the first toast.
        click(wall.getView().findViewById(R.id.publish));
        View submit = wall.getView().findViewById(R.id.btn_reply_submit);
        assertEquals("手工", ((TextView) wall.getView().findViewById(R.id.show_title)).getText().toString());
        click(submit);
        assertEquals("请选择图片", lastToast());

        frame();
        GridView pics = wall.getView().findViewById(R.id.show_pic_grid);
        // The first picture cell opens ImageSelectorActivity for a result, which the test answers
        // itself with one LocalMedia in outputList.
        pics.getChildAt(0).findViewById(R.id.pic_imageview).performClick();
        ShadowActivity.IntentForResult selector = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ImageSelectorActivity.class.getName(), selector.intent.getComponent().getClassName());
        // A real three-byte file, so the stored upload's length of 3 shows its bytes reached the
        // server.
        File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "plane.png");
        try (FileOutputStream out = new FileOutputStream(pic)) {
            out.write(new byte[]{1, 2, 3});
        }
        ArrayList<LocalMedia> picked = new ArrayList<>();
        picked.add(new LocalMedia(pic.getPath()));
        shadowOf(main).receiveResult(selector.intent, Activity.RESULT_OK, new Intent().putExtra("outputList", picked));
        frame();
        // With one picture chosen, cell 1 becomes the add cell.
        assertEquals(View.VISIBLE, pics.getAdapter().getView(1, null, pics).findViewById(R.id.pic_add_text).getVisibility());
        click(submit);
        assertEquals("文字描述不能为空", lastToast());

        ((EditText) wall.getView().findViewById(R.id.edit_content)).setText("我的新作品");
        click(submit);
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        answerLogin(main, login, true);
        click(submit);// a closed login leaves publishing possible
        answerLogin(main, shadowOf(main).getNextStartedActivity(), false);
        // The server gives the new show ID 1001 and the wall puts it above show 2; the form's
        // answer_layout is hidden after the upload.
        waitFor(() -> ids(wall).equals("1001,2"));
        ShowInfo show = (ShowInfo) list.getAdapter().getItem(0);
        assertEquals("我的新作品", BinaryCodec.binaryToText(show.getSHOW_CONTENT()));
        assertEquals("手工", show.getSHOW_TYPE_NAME());
        assertTrue(show.getIMAGES().endsWith("plane.png"));
        // The uploaded picture is stored under questions/ followed by the IMAGES path.
        assertEquals(3, server.store.file("questions/" + show.getIMAGES()).length);
        assertEquals(View.GONE, wall.getView().findViewById(R.id.answer_layout).getVisibility());

        // Removing this session makes the delete below need a renewed session first; only then is
        // show 1001 gone and the list back to 2.
        server.store.sessions.remove(AppContext.sessionId);
        list.setSelection(0);
        frame();
        list.getChildAt(0).findViewById(R.id.menu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ids(wall).equals("2"));
        assertNull(server.store.find("shows", "ID", 1001));
    }
}
