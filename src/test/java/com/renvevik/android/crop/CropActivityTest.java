/*
 * Runs CropActivity with native graphics on generated PNGs whose left half is red and right half
 * blue, then decodes the saved JPEG to check its size and where the red lands. start waits for the
 * progress view to hide after loading. crop presses Done, waits for the activity to finish, checks
 * RESULT_CROP, and checks that the result path is a .jpg under the app directory's crop folder.
 * Tests cover a square frame dragged to an edge, rotation both ways, picking another picture, and
 * having no picture at all.
 */
package com.renvevik.android.crop;

import static com.renvevik.android.ServerTestBase.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;

import com.renvevik.android.R;
import com.renvevik.android.utils.StoragePaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Native graphics make Bitmap drawing, compressing and decoding produce real pixels that getPixel
 * can check.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropActivityTest {

    @Before
    public void mountCard() {
        // Storage is mounted before each test because the cropped file is written under
        // StoragePaths' app directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** A PNG file whose left half is red and right half blue. */
    private static Uri picture(String name, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        // For a 200x100 picture the blue rectangle covers x 100 to 199, leaving x 0 to 99 red.
        canvas.drawRect(width / 2f, 0, width, height, blue);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    private static CropActivity start(Uri uri) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropActivity.class);
        CropActivity activity = Robolectric.buildActivity(CropActivity.class,
                intent.putExtra(CropActivity.EXTRA_IMAGE_URI, uri)).setup().get();
        View progress = activity.findViewById(R.id.progress);
        // Loading runs off the main thread, so the test polls until the progress view is gone.
        waitFor(() -> progress.getVisibility() == View.GONE);
        return activity;
    }

    private static Bitmap crop(CropActivity activity) throws Exception {
        activity.findViewById(R.id.buttonDone).performClick();
        waitFor(activity::isFinishing);
        assertEquals(CropActivity.RESULT_CROP, shadowOf(activity).getResultCode());
        String path = shadowOf(activity).getResultIntent().getStringExtra(CropActivity.EXTRA_IMAGE_URI);
        // The path is the assertion message, so a failure shows where the file went.
        assertTrue(path, path.startsWith(StoragePaths.getAppDirectory() + "crop/") && path.endsWith(".jpg"));
        try (FileInputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    /**
     * Sends down, one move and up at times 0, 10 and 20, a single-step drag by dx and dy.
     */
    private static void drag(View view, float x, float y, float dx, float dy) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    private static boolean red(int pixel) {
        // Loose thresholds let JPEG colour shifts still count as red.
        return Color.red(pixel) > 200 && Color.blue(pixel) < 60;
    }

    @Test
    public void squareFrameDraggedLeftSavesRedSquare() throws Exception {
        CropActivity activity = start(picture("a.png", 200, 100));
        // The 1:1 button picks a square frame; on a 200x100 picture the crop is 100x100, as the
        // size checks show.
        activity.findViewById(R.id.button1_1).performClick();
        View view = activity.findViewById(R.id.cropImageView);
        // The centred square covers both halves; dragged far left it stops at the picture's edge.
        drag(view, view.getWidth() / 2f, view.getHeight() / 2f, -1000, 0);
        Bitmap cropped = crop(activity);
        assertEquals(100, cropped.getWidth());
        assertEquals(100, cropped.getHeight());
        // Pixel (90, 50) is near the crop's right edge, red only if the frame stopped at the
        // picture's left edge, covering x 0 to 99.
        assertTrue(red(cropped.getPixel(90, 50)));
    }

    @Test
    public void rotateTurnsTheSavedCrop() throws Exception {
        CropActivity right = start(picture("a.png", 200, 100));
        // Turned right, 200x100 becomes 100x200 with red on top, so y 20 is red and y 180 is not.
        right.findViewById(R.id.buttonRotateRight).performClick();
        Bitmap cropped = crop(right);
        assertEquals(100, cropped.getWidth());
        assertEquals(200, cropped.getHeight());
        assertTrue(red(cropped.getPixel(50, 20)));
        assertFalse(red(cropped.getPixel(50, 180)));

        // Turned left the red half is at the bottom; a FREE frame's corner dragged up keeps the top.
        CropActivity left = start(picture("a.png", 200, 100));
        left.findViewById(R.id.buttonRotateLeft).performClick();
        View view = left.findViewById(R.id.cropImageView);
        // scale is how the rotated 100x200 picture is fitted into the view; the centre plus half
        // the scaled size gives the picture's bottom-right corner on screen.
        float scale = Math.min(view.getWidth() / 100f, view.getHeight() / 200f);
        // Moving that corner up by 100 picture pixels shrinks the frame from 100x200 to the top
        // 100x100, which is blue.
        drag(view, (view.getWidth() + 100 * scale) / 2, (view.getHeight() + 200 * scale) / 2, 0, -100 * scale);
        cropped = crop(left);
        assertEquals(100, cropped.getWidth());
        // A tolerance of 1 allows for rounding when the dragged height is mapped back to picture
        // pixels.
        assertEquals(100, cropped.getHeight(), 1);
        assertFalse(red(cropped.getPixel(50, 80)));
    }

    @Test
    public void cancelledPickKeepsPictureAndPickedOneLoads() throws Exception {
        Uri other = picture("b.png", 60, 90);
        CropActivity activity = start(picture("a.png", 200, 100));
        activity.findViewById(R.id.buttonPickImage).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // A cancelled pick leaves the first picture even when the result carries another URI, so
        // the crop stays 200 wide.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, new Intent().setData(other));
        assertEquals(200, crop(activity).getWidth());

        activity = start(picture("a.png", 200, 100));
        activity.findViewById(R.id.buttonPickImage).performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        // An OK pick reloads from the returned URI; progress shows at once, and the crop takes the
        // new picture's 60x90 size.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(other));
        View progress = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor(() -> progress.getVisibility() == View.GONE);
        Bitmap cropped = crop(activity);
        assertEquals(60, cropped.getWidth());
        assertEquals(90, cropped.getHeight());
    }

    @Test
    public void withoutPictureDoneStaysAndBackFinishesWithoutResult() {
        // With a null URI nothing loads, so Done neither finishes nor shows progress.
        CropActivity activity = start(null);
        activity.findViewById(R.id.buttonDone).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // Back finishes with RESULT_CANCELED and no result intent.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());

        activity = start(null);
        // The back view also finishes without a result intent.
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getResultIntent());
    }
}
