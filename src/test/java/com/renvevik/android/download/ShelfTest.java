/*
 * Exercises both bookshelves against book 3, of type 5, downloaded from the server run by
 * ServerTestBase through DownloadManager. startHeld starts the download inside a block
 * synchronized on server.store, so shelves can be opened and buttons pressed while the download is
 * STARTED but unanswered. The tests cover unzipping into a "_suny100" folder, showing the book on
 * both shelves, opening Read, dropping the record when the folder is deleted, the edit button,
 * denied storage, pausing and resuming from a partial ".tmp" file, and a confirmed delete.
 */
package com.renvevik.android.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.activity.BookShelfActivity;
import com.renvevik.android.activity.ClassifyBookShelfActivity;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.reader.Read;
import com.renvevik.android.utils.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import server.BookApi;

/**
 * Both shelves against book 3 (type 5) downloaded from the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends ServerTestBase {

    @Before
    public void emptyShelf() throws Exception {
        // Each test starts with storage ready and both shelves empty.
        storageReadyShelfEmpty();
    }

    /** Book 3's download, STARTED while the caller holds the server, so no byte has come yet. */
    private static DownloadInfo startHeld(String path) throws Exception {
        // The download is queued for book id 3 and type 5, saved at path; its callback is bound to
        // a throwaway View.
        DownloadManager.getInstance().download(3, "http://res.eduapp.example/books/3.zip", "http://res.eduapp.example/books/3/book_cover.png",
                path, "西游记选读", true, true, new DownloadCallback(new View(RuntimeEnvironment.getApplication()), null) {
                }, 5);
        // The shelf starts empty, so the first record is this download.
        DownloadInfo info = DownloadManager.getInstance().getAll().get(0);
        waitFor(() -> info.getState() == DownloadState.STARTED);
        return info;
    }

    /**
     * Each call builds a new type 5 shelf, so its grid reflects the files and records at that
     * moment.
     */
    private static GridView classifyShelf() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifyBookShelfActivity.class)
                .putExtra(ModuleBFragment.EXTRA_BOOK_TYPE, 5);
        return Robolectric.buildActivity(ClassifyBookShelfActivity.class, intent).setup().get().findViewById(R.id.online_book_grid);
    }

    /** The records in the database, read by a new manager. */
    private static List<DownloadInfo> savedRecords() throws Exception {
        // Clearing the private static instance makes getInstance build a new manager, so records
        // come back from the database rather than from memory.
        Field instance = DownloadManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return DownloadManager.getInstance().getAll();
    }

    @Test
    public void downloadUnzipsOnMyShelfAndShowsOnBothThenDropsWithoutFolder() throws Exception {
        // The zip is saved at path and unzipped beside it into path plus "_suny100".
        String path = StoragePaths.getAppDirectory() + "b3";
        DownloadInfo info;
        BookShelfActivity myShelf;
        synchronized (server.store) {
            info = startHeld(path);
            // the running row takes the download over
            myShelf = Robolectric.buildActivity(BookShelfActivity.class).setup().get();
        }
        // FINISHED alone is not enough: the poll also waits for the unzipped text and for the
        // zip's removal.
        waitFor(() -> info.getState() == DownloadState.FINISHED && new File(path + "_suny100/xiyouji.txt").exists()
                && !new File(path).exists());
        RadioGroup tabs = myShelf.findViewById(R.id.radioGroup);
        assertEquals("全部", ((Button) tabs.getChildAt(0)).getText().toString());
        assertEquals("名著阅读", ((Button) tabs.getChildAt(1)).getText().toString());
        ViewPager pager = myShelf.findViewById(R.id.pager);
        // The first tab's page holds a grid with the one downloaded book.
        assertEquals(1, ((GridView) ((ViewGroup) pager.getChildAt(0)).getChildAt(0)).getAdapter().getCount());

        GridView grid = classifyShelf();
        assertEquals(2, grid.getAdapter().getCount()); // the book and the add entry
        ImageView cover = grid.getChildAt(0).findViewById(R.id.book_image);
        String coverFile = new File(path + "_suny100/book_cover.png").getPath();
        // The cover loads in the background; its created-from path proves it was read from the
        // unzipped book_cover.png.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable
                && coverFile.equals(shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromPath()));

        grid.getChildAt(0).findViewById(R.id.bookview).performClick();
        // Read is started through the application, so the application's shadow records the intent,
        // whose "path" extra is the unzipped text.
        Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Read.class.getName(), read.getComponent().getClassName());
        assertEquals(path + "_suny100/xiyouji.txt", read.getStringExtra("path"));

        // Deleting the unzipped folder makes a new shelf drop the book, leaving only the add
        // entry, and removes its saved record.
        for (File f : new File(path + "_suny100").listFiles()) {
            f.delete();
        }
        new File(path + "_suny100").delete();
        assertEquals(1, classifyShelf().getAdapter().getCount());
        assertTrue(savedRecords().isEmpty());
    }

    @Test
    public void editShowsWhenBooksComeToAnEmptyShelf() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClassifyBookShelfActivity.class)
                .putExtra(ModuleBFragment.EXTRA_BOOK_TYPE, 5);
        // The controller is kept so the shelf's lifecycle can be stepped later.
        ActivityController<ClassifyBookShelfActivity> shelf = Robolectric.buildActivity(ClassifyBookShelfActivity.class, intent).setup();
        View edit = shelf.get().findViewById(R.id.edit_book);
        // On an empty shelf the edit button is hidden.
        assertEquals(View.GONE, edit.getVisibility());
        String path = StoragePaths.getAppDirectory() + "b3e";
        DownloadInfo info;
        synchronized (server.store) {
            info = startHeld(path);
            ClassifyBookShelfActivity.needRefresh = true; // as a download from the book's detail sets it
            // With needRefresh set, the stop-restart-resume cycle reloads the shelf while the
            // download is still held, so edit shows at once.
            shelf.pause().stop().restart().start().resume();
        }
        assertEquals(View.VISIBLE, edit.getVisibility());
        waitFor(() -> info.getState() == DownloadState.FINISHED && new File(path + "_suny100/xiyouji.txt").exists()
                && !new File(path).exists()); // unzipped by the shelf
    }

    @Test
    public void deniedStorageHidesEdit() {
        // Storage reading is denied and the denial is passed back by hand through
        // onRequestPermissionsResult.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ClassifyBookShelfActivity shelf = Robolectric.buildActivity(ClassifyBookShelfActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(shelf).getLastRequestedPermission();
        shelf.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(View.GONE, shelf.findViewById(R.id.edit_book).getVisibility()); // no shelf to edit
    }

    @Test
    public void pauseResumeThenDeleteAfterConfirming() throws Exception {
        String path = StoragePaths.getAppDirectory() + "b3p";
        // The zip bytes are built from the server's store for book 3, so the partial file matches
        // what the server would send.
        byte[] zip = BookApi.zip(server.store, 3);
        // an earlier run stopped after 1000 bytes: xUtils resumes from its ".tmp" file with a Range request
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path + ".tmp"), Arrays.copyOf(zip, 1000));
        DownloadInfo info;
        GridView grid;
        synchronized (server.store) {
            info = startHeld(path);
            grid = classifyShelf();
            // Clicking the progress bar while the download is held stops it.
            click(grid.getChildAt(0).findViewById(R.id.download_pb));
            assertEquals(DownloadState.STOPPED, info.getState());
        }
        // A second click restarts it; finishing from the partial file must still give the server's
        // exact text bytes.
        click(grid.getChildAt(0).findViewById(R.id.download_pb));
        waitFor(() -> info.getState() == DownloadState.FINISHED && !new File(path).exists());
        assertArrayEquals(Files.readAllBytes(server.store.filesDir.resolve("books/3/xiyouji.txt")),
                Files.readAllBytes(Paths.get(path + "_suny100/xiyouji.txt")));

        // The edit button sits outside the grid, so it is found from the root view.
        click(grid.getRootView().findViewById(R.id.edit_book));
        waitFor(() -> grid.getChildAt(0).findViewById(R.id.delete).getVisibility() == View.VISIBLE);
        grid.getChildAt(0).findViewById(R.id.delete).performClick();
        // Delete asks first, so both entries remain until the dialog is confirmed.
        assertEquals(2, grid.getAdapter().getCount()); // asks first
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, only the add entry is left, and both the manager and the database hold
        // no record.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertTrue(DownloadManager.getInstance().getAll().isEmpty());
        assertTrue(savedRecords().isEmpty());
    }
}
