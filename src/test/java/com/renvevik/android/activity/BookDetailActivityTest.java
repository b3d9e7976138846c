/*
 * Drives BookDetailActivity against the stub server. It covers the detail of each book type, the
 * offline error pane with retry and the cached detail when requests fail, downloading a book and
 * opening it from the same button, and the share dialog. Every test starts with storage granted
 * and an empty shelf. Loading finishes asynchronously, so activities are polled with waitFor until
 * their name field shows the expected title.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.download.DownloadInfo;
import com.renvevik.android.download.DownloadManager;
import com.renvevik.android.download.DownloadState;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.reader.Read;
import com.renvevik.android.utils.ApiPaths;
import com.renvevik.android.utils.SharedPrefs;
import com.renvevik.android.widget.MenuListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BookDetailActivityTest extends ServerTestBase {

    @Before
    public void setUp() throws Exception {
        storageReadyShelfEmpty();
    }

    /**
     * setup takes the activity through its lifecycle, but the detail is usually not loaded yet
     * when it returns, so callers wait.
     */
    private static BookDetailActivity detail(int bookId, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra(BookDetailActivity.EXTRA_BOOK_ID, bookId).putExtra(ModuleBFragment.EXTRA_BOOK_TYPE, type);
        return Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
    }

    private static String text(BookDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static BookDetailActivity loaded(int bookId, int type, String name) {
        BookDetailActivity activity = detail(bookId, type);
        // Waiting on the name keeps the assertions that follow from running against a half-loaded
        // screen.
        waitFor(() -> name.equals(text(activity, R.id.name)));
        return activity;
    }

    @Test
    public void eachTypeShowsItsDetail() {
        BookDetailActivity book = loaded(1, 0, "语文 一年级上册");
        assertEquals("识字、拼音和课文，点读每一页。", text(book, R.id.descript));
        assertEquals("一年级", text(book, R.id.grade));
        assertEquals(View.VISIBLE, book.findViewById(R.id.menu_layout).getVisibility());
        // MenuListView lays out all of its rows, so getChildAt(1) is the second unit's row and not
        // a recycled or missing one.
        MenuListView menu = book.findViewById(R.id.menu_listview);
        assertEquals(2, menu.getAdapter().getCount());
        assertEquals("第二单元 汉语拼音", ((TextView) menu.getChildAt(1).findViewById(R.id.menu_name)).getText().toString());

        BookDetailActivity picture = loaded(2, 1, "小熊过河");
        assertEquals("一本有声绘本，每页都能听。", text(picture, R.id.descript));
        // The picture book shows neither the download button nor the menu, unlike the type 0 book.
        assertEquals(View.GONE, picture.findViewById(R.id.down_confirm).getVisibility());
        assertEquals(View.GONE, picture.findViewById(R.id.menu_layout).getVisibility());

        BookDetailActivity text = loaded(3, 5, "西游记选读");
        assertEquals("名著选段，适合小学生阅读。", text(text, R.id.descript));
        // The text book hides the online reading button.
        assertEquals(View.GONE, text.findViewById(R.id.open_online).getVisibility());

        // An unknown id never fills the name field, so this waits on the toast instead.
        detail(9, 5);
        waitFor(() -> "没有这本书".equals(lastToast()));
    }

    @Test
    public void offlineShowsErrorThenRetryLoadsAndCacheShowsWhenRequestFails() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The active network is cleared before the activity is built, so it sees no connection
        // from the start; the original info is kept so it can be put back.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        BookDetailActivity activity = detail(1, 0);
        // Offline, the error pane replaces the scroll view right after setup, with no wait needed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scrollview).getVisibility());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network back, a tap on the error pane loads the detail again.
        click(activity.findViewById(R.id.error_layout));
        waitFor(() -> "语文 一年级上册".equals(text(activity, R.id.name)));
        assertEquals(View.GONE, activity.findViewById(R.id.error_layout).getVisibility());

        // With the server gone, a new detail of the same book still shows its title, so it comes
        // from what the first load cached.
        server.stop();
        loaded(1, 0, "语文 一年级上册");
    }

    @Test
    public void downloadFromDetailThenOpenLocally() {
        BookDetailActivity book = loaded(1, 0, "语文 一年级上册");
        click(book.findViewById(R.id.down_confirm));
        // Idling 300 ms runs main-looper work that the click scheduled up to that far ahead,
        // before polling begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        String openLocal = book.getString(R.string.open_local);
        // The button text becomes open_local once the download finishes, and the finished record
        // is then the only one on the shelf.
        waitFor(() -> openLocal.equals(text(book, R.id.down_confirm)));
        DownloadInfo info = DownloadManager.getInstance().getAll().get(0);
        assertEquals(DownloadState.FINISHED, info.getState());
        assertEquals(0, info.getType());
        // The second tap opens the local copy in BookActivity with the record's path, as BookView
        // does for every type other than 5.
        click(book.findViewById(R.id.down_confirm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent open = shadowOf(book).getNextStartedActivity();
        assertEquals(BookActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(info.getPath(), open.getStringExtra(BookActivity.EXTRA_PATH));

        // already on the shelf: its state, no second download
        assertEquals(openLocal, text(loaded(1, 0, "语文 一年级上册"), R.id.down_confirm));
        assertEquals(1, DownloadManager.getInstance().getAll().size());

        BookDetailActivity text = loaded(3, 5, "西游记选读");
        click(text.findViewById(R.id.down_confirm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A type 5 book finishes with the open text rather than open_local.
        String open5 = text.getString(R.string.open);
        waitFor(() -> open5.equals(text(text, R.id.down_confirm)));
        click(text.findViewById(R.id.down_confirm));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent read = shadowOf(text).getNextStartedActivity();
        assertEquals(Read.class.getName(), read.getComponent().getClassName());
        // Read gets a file inside the unzipped folder, the record path plus _suny100, that
        // FileUtils.getReadablePath resolved to xiyouji.txt.
        assertTrue(read.getStringExtra("path").endsWith("_suny100/xiyouji.txt"));
    }

    @Test
    public void shareListsPlatformsWithTheStoredCode() {
        // The stored share code is added to the download link, so SC0001 ends the dialog's text.
        SharedPrefs.put(RuntimeEnvironment.getApplication(), ApiPaths.sharedCodeKey, "SC0001");
        BookDetailActivity book = loaded(1, 0, "语文 一年级上册");
        click(book.findViewById(R.id.open_share));
        // Sharing opens an AlertDialog titled with the book name that lists the two share
        // platforms as items.
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("语文 一年级上册", dialog.getTitle().toString());
        assertEquals(Arrays.asList("QQ", "QZone"), Arrays.asList(dialog.getItems()));
        assertTrue(((TextView) dialog.getView()).getText().toString()
                .endsWith("http://app.eduapp.example/app/SUNY100/download?code=SC0001"));
    }
}
