/*
 * Opens each reader directly: a type 0 book online from its detail into DianXActivity, a
 * downloaded type 1 book in BookActivity with its page pictures and voices, and a type 5 book in
 * Read. Downloads are made without the download screen: the server's zip for a book is written to
 * the files directory and unzipped beside itself, the same layout that BookView and the detail
 * use.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.reader.Read;
import com.renvevik.android.utils.FileUtils;
import com.renvevik.android.utils.MediaPlayerUtils;
import com.renvevik.android.utils.ZipUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import server.BookApi;

@RunWith(RobolectricTestRunner.class)
public class BookReadersTest extends ServerTestBase {

    /** The book's zip as the server serves it, unzipped as the shelves and the detail do. */
    private String download(int bookId) throws Exception {
        // The zip is named after the book id, such as 2.zip, and is unzipped into 2.zip_suny100.
        File zip = new File(RuntimeEnvironment.getApplication().getFilesDir(), bookId + ".zip");
        Files.write(zip.toPath(), BookApi.zip(server.store, bookId));
        ZipUtils.unzip(zip, zip.getPath() + "_suny100");
        // The zip's own path is returned, not the folder's, because the readers add the suffix
        // themselves, as the record path is used in BookView.
        return zip.getPath();
    }

    @Test
    public void typeZeroBookOpensOnlineFromItsDetail() {
        signIn(1, "t1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookDetailActivity.class)
                .putExtra(BookDetailActivity.EXTRA_BOOK_ID, 1).putExtra(ModuleBFragment.EXTRA_BOOK_TYPE, 0);
        BookDetailActivity detail = Robolectric.buildActivity(BookDetailActivity.class, intent).setup().get();
        waitFor(() -> "语文 一年级上册".equals(((TextView) detail.findViewById(R.id.name)).getText().toString()));
        click(detail.findViewById(R.id.open_online));
        // The online button starts DianXActivity rather than BookActivity, and its intent is then
        // used to build that activity.
        Intent online = shadowOf(detail).getNextStartedActivity();
        assertEquals(DianXActivity.class.getName(), online.getComponent().getClassName());
        DianXActivity book = Robolectric.buildActivity(DianXActivity.class, online).setup().get();
        // Pages arrive asynchronously, so the test waits for a shown fragment before counting
        // them.
        waitFor(() -> book.getCurrentFragment() != null);
        assertEquals(2, book.pages.size());
        // Online, the folder base is the book's remote folder rather than a local path.
        assertEquals("http://res.eduapp.example/books/1/", book.BOOK_FOLDER_BASE);
        book.jumpToPage(1);
        // jumpToPage takes a zero-based index, which reaches the fragment as its index argument.
        assertEquals(1, book.getCurrentFragment().getArguments().getInt("index"));
    }

    /**
     * Native graphics mode decodes bitmaps at their real pixel size, which the page picture check
     * below depends on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadedBookOpensInBookActivityAndPlaysItsVoice() throws Exception {
        String path = download(2);
        String folder = path + "_suny100" + File.separator;
        for (String voice : new String[]{"v1.wav", "v2.wav"}) {
            // Each voice is registered at the exact path the book will play, as 5000 ms long with
            // no preparation delay, so the media player shadow can play it.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(folder + voice), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BookActivity.class)
                .putExtra(BookActivity.EXTRA_PATH, path).putExtra(BookActivity.EXTRA_BOOK_TYPE, 1);
        BookActivity book = Robolectric.buildActivity(BookActivity.class, intent).setup().get();
        // The type 1 book has four pages, and its folder base is the unzipped folder with a
        // trailing separator.
        assertEquals(4, book.pages.size());
        assertEquals(folder, book.BOOK_FOLDER_BASE);
        // The first page's voice is already the current source once setup returns.
        assertEquals(folder + "v1.wav", MediaPlayerUtils.currentSource);
        // The page's picture, p1.png, is decoded from its file at its real size, 32x48.
        ImageView page = book.getCurrentFragment().getView().findViewById(R.id.page_image);
        waitFor(() -> page.getDrawable() != null && page.getDrawable().getIntrinsicWidth() == 32);
        assertEquals(48, page.getDrawable().getIntrinsicHeight());
        book.jumpToPage(1);
        // Moving to page index 1 switches the voice to v2.wav.
        assertEquals(folder + "v2.wav", MediaPlayerUtils.currentSource);
    }

    @Test
    public void textBookOpensInRead() throws Exception {
        String path = download(3);
        // Built with the same extras that BookView passes for a type 5 book, so the path goes
        // through getReadablePath in the same way.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Read.class).putExtra("title", "西游记选读")
                .putExtra("path", FileUtils.getReadablePath(path + "_suny100"));
        Read read = Robolectric.buildActivity(Read.class, intent).setup().get();
        assertEquals("西游记选读", ((TextView) read.findViewById(R.id.read_title)).getText().toString());
        // Read shows the book's text from the start of its first chapter.
        assertTrue(((TextView) read.findViewById(R.id.read_content)).getText().toString().startsWith("第一回 花果山"));
    }
}
