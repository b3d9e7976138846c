/*
 * Follows a book from module B to its detail screen. It checks the four entry buttons and their
 * titles, then the second entry opening the shelf with book type 0. The shelf's last cell must
 * open the online list, and a tap on the first online book must open BookDetailActivity with book
 * id 1 and the type carried along. Each step builds the next activity from the intent the previous
 * one started, so extras must pass through unchanged.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.fragment.ModuleBFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OnlineBookActivityTest extends ServerTestBase {

    /** Module B's entry for type 0, the shelf's add entry, the online list and a tap on a book. */
    @Test
    public void entryShelfOnlineListThenDetail() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup entries = main.findViewById(R.id.module_b_entries);
        String[] titles = {"我的书架", "互动课本", "有声绘本", "名著阅读"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((Button) entries.getChildAt(i)).getText().toString());
        }
        // Type 0 belongs to the second button, 互动课本, so button index and book type differ by one.
        entries.getChildAt(1).performClick();
        Intent shelfIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClassifyBookShelfActivity.class.getName(), shelfIntent.getComponent().getClassName());
        assertEquals(0, shelfIntent.getIntExtra(ModuleBFragment.EXTRA_BOOK_TYPE, -1));

        ClassifyBookShelfActivity shelf = Robolectric.buildActivity(ClassifyBookShelfActivity.class, shelfIntent).setup().get();
        assertEquals("互动课本", ((TextView) shelf.findViewById(R.id.title_tv)).getText().toString());
        GridView shelfGrid = shelf.findViewById(R.id.online_book_grid);
        // The shelf's last grid cell is its add entry. The click goes to that cell's book image,
        // not to the cell.
        shelfGrid.getChildAt(shelfGrid.getChildCount() - 1).findViewById(R.id.book_image).performClick();
        Intent listIntent = shadowOf(shelf).getNextStartedActivity();
        assertEquals(OnlineBookActivity.class.getName(), listIntent.getComponent().getClassName());

        OnlineBookActivity list = Robolectric.buildActivity(OnlineBookActivity.class, listIntent).setup().get();
        GridView grid = list.findViewById(R.id.online_book_grid);
        // The online list fills from the server asynchronously, and exactly one book is expected.
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals("语文 一年级上册", ((TextView) grid.getChildAt(0).findViewById(R.id.book_nm)).getText().toString());
        // Position 0 picks the first book. Its id 1 and the list's type 0 must both reach the
        // detail intent.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent detail = shadowOf(list).getNextStartedActivity();
        assertEquals(BookDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, detail.getIntExtra(BookDetailActivity.EXTRA_BOOK_ID, 0));
        assertEquals(0, detail.getIntExtra(ModuleBFragment.EXTRA_BOOK_TYPE, -1));
    }
}
