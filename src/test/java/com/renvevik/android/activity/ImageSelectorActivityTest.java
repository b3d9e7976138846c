/*
 * Exercises the picture picker and its preview screen under Robolectric. A ContentProvider
 * registered under the "media" authority answers every query with the paths in the shared static
 * pictures list, so the picker's grid is fed from that list. The picture helper writes one-byte
 * files into the app cache, so some listed paths exist on disk and others do not. The first test
 * checks the selection limit and the result intent. The second drives ImagePreviewActivity both as
 * launched by startPreview and in only_preview mode.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.entry.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageSelectorActivityTest {
    /**
     * Paths the Media provider returns. It is static so the provider instance Robolectric creates
     * can read what the test put in it. It outlives single tests, so the test that fills it clears
     * it first.
     */
    static final List<String> pictures = new ArrayList<>();

    /** The device's picture store. */
    public static class Media extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only the DATA column is offered, and projection, selection and order are ignored.
            // Every query therefore returns all paths in insertion order, including paths with no
            // file behind them.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            for (String p : pictures) {
                cursor.addRow(new Object[]{p});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Writes a one-byte file of this name into the app's cache dir, replacing any earlier one, and
     * wraps its path in a LocalMedia.
     */
    private static LocalMedia picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), new byte[]{1});
        return new LocalMedia(file.getPath());
    }

    @Test
    public void selectorKeepsToTheLimitAndReturnsTheChosen() throws Exception {
        pictures.clear();
        pictures.add(picture("new.png").getPath());
        pictures.add(picture("old.png").getPath());
        // A path with no file behind it. The grid count of 2 below expects the picker to drop it
        // and keep only the two existing files.
        pictures.add("/gone/deleted.png");
        // Registers Media for the "media" authority, which MediaStore content URIs use, so the
        // picker's image query lands on it.
        Robolectric.setupContentProvider(Media.class, "media");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageSelectorActivity.class);
        // extra_already_num is 2. The toast and the done label below expect that to leave room for
        // exactly one more picture.
        ImageSelectorActivity a = Robolectric.buildActivity(ImageSelectorActivity.class, intent.putExtra("extra_already_num", 2)).setup().get();
        GridView grid = a.findViewById(R.id.selector_grid);
        assertEquals(2, grid.getAdapter().getCount());
        // Position 1 (old.png) is picked first. The pick at position 0 goes over the room left, so
        // it must be refused with the limit toast and the count stays 1/1.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 0, 0);
        assertEquals("最多可选择1张图片", ServerTestBase.lastToast());
        assertEquals("完成(1/1)", ((TextView) a.findViewById(R.id.selector_done)).getText().toString());
        // Done must finish with RESULT_OK and put the chosen pictures under outputList.
        ServerTestBase.click(a.findViewById(R.id.selector_done));
        ShadowActivity shadow = shadowOf(a);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        List<LocalMedia> out = (List<LocalMedia>) shadow.getResultIntent().getSerializableExtra("outputList");
        assertEquals(1, out.size());
        // Only old.png, the first pick, comes back; the refused pick never entered the selection.
        assertEquals(pictures.get(1), out.get(0).getPath());
    }

    @Test
    public void previewUncheckedPictureIsLeftOutOnDone() throws Exception {
        // Both files exist. The same list is passed as all pictures and as the current selection,
        // so the page opened starts checked.
        List<LocalMedia> list = new ArrayList<>();
        list.add(picture("a.png"));
        list.add(picture("b.png"));
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The test expects startPreview to start the preview for result with request code 68,
        // opened at the second picture, hence the title 2/2 below.
        ImagePreviewActivity.startPreview(host, list, list, 3, 1);
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(68, started.requestCode);
        // Built from the intent startPreview queued, so the preview sees exactly the extras the
        // host sent.
        ImagePreviewActivity p = Robolectric.buildActivity(ImagePreviewActivity.class, started.intent).setup().get();
        assertEquals("2/2", ((TextView) p.findViewById(R.id.preview_title)).getText().toString());
        CheckBox check = p.findViewById(R.id.preview_check);
        assertTrue(check.isChecked());
        // Unchecking the shown page drops b.png before done. The result then holds only a.png,
        // with isDone set.
        ServerTestBase.click(check);
        ServerTestBase.click(p.findViewById(R.id.preview_done));
        Intent result = shadowOf(p).getResultIntent();
        assertTrue(result.getBooleanExtra("isDone", false));
        List<LocalMedia> out = (List<LocalMedia>) result.getSerializableExtra("outputList");
        assertEquals(1, out.size());
        assertEquals(list.get(0).getPath(), out.get(0).getPath());

        // Opened directly with only_preview set, the preview must hide its check box. A back press
        // must then finish it without setting any result.
        Intent view = new Intent(host, ImagePreviewActivity.class).putExtra("previewList", new ArrayList<>(list))
                .putExtra("previewSelectList", new ArrayList<>(list)).putExtra("only_preview", true);
        ImagePreviewActivity only = Robolectric.buildActivity(ImagePreviewActivity.class, view).setup().get();
        assertEquals(View.GONE, only.findViewById(R.id.preview_check).getVisibility());
        only.onBackPressed();
        assertTrue(only.isFinishing());
        assertFalse(shadowOf(only).getResultIntent() != null);
    }
}
