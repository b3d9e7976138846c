/*
 * The frame is stored in picture pixels, and place() maps it to view space on every draw and at
 * each touch down. Choosing a mode or ratio, loading and rotating all reset the frame to the
 * largest centred rectangle of the current ratio. A drag either shifts the frame, clamped inside
 * the picture, or in FREE mode moves one corner while keeping a minimum size. startCrop cuts the
 * bitmap on the calling thread; only the JPEG write runs on a worker thread.
 */
package com.renvevik.android.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renvevik.android.crop.callback.BitmapCallback;
import com.renvevik.android.crop.callback.LoadCallback;
import com.renvevik.android.crop.callback.SaveCallback;

import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Shows a picture fitted into the view with a crop frame over it. A drag moves the frame; in FREE
 * mode a drag that starts at a corner resizes it. The frame is kept in the picture's pixels, so the
 * view's size only changes how it is drawn. Loading and saving run off the main thread and the
 * callbacks are called on it.
 */
public class CropImageView extends View {

    /**
     * The frame's width:height; 0:0 means the whole picture (FIT_IMAGE) or a free frame.
     */
    public enum CropMode {
        /**
         * Ratios are width:height, so RATIO_3_4 gives a frame taller than it is wide.
         * CIRCLE_SQUARE is drawn round but crops a square; only CIRCLE masks the saved picture.
         */
        FIT_IMAGE(0, 0), SQUARE(1, 1), RATIO_3_4(3, 4), RATIO_4_3(4, 3), RATIO_9_16(9, 16),
        RATIO_16_9(16, 9), FREE(0, 0), CIRCLE(1, 1), CIRCLE_SQUARE(1, 1);

        final int ratioX, ratioY;

        CropMode(int ratioX, int ratioY) {
            this.ratioX = ratioX;
            this.ratioY = ratioY;
        }
    }

    public enum RotateDirection {
        /**
         * The two values turn the picture by 90 degrees in opposite directions.
         */
        ROTATE_90D(90), ROTATE_M90D(-90);

        final int degrees;

        RotateDirection(int degrees) {
            this.degrees = degrees;
        }
    }

    /**
     * Load and save results are posted back to the main thread, where the view and the callbacks
     * are touched.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 24dp in pixels. It sets the reach of a corner grab; the minimum frame side is twice this and
     * the border stroke is a twelfth of it.
     */
    private final float touchSize = 24 * getResources().getDisplayMetrics().density;
    // The frame in the picture's pixels, and where it is drawn in the view.
    private final RectF frame = new RectF(), shown = new RectF();
    /**
     * Where the whole picture is drawn in the view; set by place().
     */
    private final RectF image = new RectF();
    private Bitmap bitmap;
    // mode is null for a custom ratio.
    private CropMode mode = CropMode.FREE;
    /**
     * Kept so that a new bitmap from loading or rotating gets a frame of the same ratio; a ratioX
     * of 0 means no fixed ratio.
     */
    private int ratioX, ratioY;
    /**
     * scale converts picture pixels to view pixels; lastX and lastY hold the previous touch point
     * used for move deltas.
     */
    private float scale, lastX, lastY;
    // The corner a FREE drag resizes: bit 0 set for the right side, bit 1 for the bottom; -1 moves.
    private int corner = -1;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startLoad(final Uri uri, final LoadCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded;
                try {
                    // Decodes at full size. A null decode and any exception both end as null, so
                    // onError covers either case.
                    InputStream in = getContext().getContentResolver().openInputStream(uri);
                    try {
                        loaded = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    loaded = null;
                }
                final Bitmap result = loaded;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (result == null) {
                            callback.onError();
                            return;
                        }
                        // setBitmap runs here on the main thread because it invalidates the view.
                        setBitmap(result);
                        callback.onSuccess();
                    }
                });
            }
        }).start();
    }

    public void setCropMode(CropMode mode) {
        // Setting a mode discards any frame the user has dragged.
        this.mode = mode;
        setRatio(mode.ratioX, mode.ratioY);
    }

    public void setCustomRatio(int ratioX, int ratioY) {
        // A null mode draws a rectangle, allows no corner resizing and crops without the circle
        // mask.
        this.mode = null;
        setRatio(ratioX, ratioY);
    }

    public void rotateImage(RotateDirection direction) {
        if (bitmap == null) {
            return;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(direction.degrees);
        // Builds a new bitmap and re-centres the frame, so any dragged frame is lost; a 90-degree
        // turn swaps the width and height.
        setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    /**
     * Cuts out what the frame covers (a circle on white in CIRCLE mode), hands it to bitmapCallback
     * and writes it as a JPEG at path.
     */
    public void startCrop(final String path, BitmapCallback bitmapCallback, final SaveCallback saveCallback) {
        if (bitmap == null) {
            bitmapCallback.onError();
            saveCallback.onError();
            return;
        }
        // The frame origin is truncated and the far edges are rounded; for example, a frame from
        // 10.6 to 110.4 gives left 10 and width 110-10=100.
        int left = (int) frame.left, top = (int) frame.top;
        Bitmap cropped = Bitmap.createBitmap(bitmap, left, top,
                Math.round(frame.right) - left, Math.round(frame.bottom) - top);
        if (mode == CropMode.CIRCLE) {
            // The ARGB_8888 canvas is filled white first, so the corners outside the oval come out
            // white, not transparent.
            Bitmap round = Bitmap.createBitmap(cropped.getWidth(), cropped.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(round);
            canvas.drawColor(Color.WHITE);
            Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            shaderPaint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            canvas.drawOval(new RectF(0, 0, round.getWidth(), round.getHeight()), shaderPaint);
            cropped = round;
        }
        // The cropped bitmap is handed over before saving starts; the background save then writes
        // that same bitmap.
        bitmapCallback.onSuccess(cropped);
        final Bitmap result = cropped;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean saved;
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    try {
                        // Saved as JPEG at quality 90; compress returning false also counts as a
                        // failure.
                        saved = result.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    } finally {
                        out.close();
                    }
                } catch (Exception e) {
                    saved = false;
                }
                final boolean ok = saved;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ok) {
                            saveCallback.onSuccess(path);
                        } else {
                            saveCallback.onError();
                        }
                    }
                });
            }
        }).start();
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Reapplies the last ratio to the new picture's size.
        setRatio(ratioX, ratioY);
    }

    /**
     * Puts the largest frame of the ratio in the middle of the picture.
     */
    private void setRatio(int ratioX, int ratioY) {
        this.ratioX = ratioX;
        this.ratioY = ratioY;
        if (bitmap == null) {
            return;
        }
        float width = bitmap.getWidth(), height = bitmap.getHeight();
        // A ratioX of 0 keeps the whole picture as the frame, as in FIT_IMAGE and FREE.
        if (ratioX > 0) {
            float ratio = (float) ratioX / ratioY;
            // Example: a 400x300 picture at 1:1 gives ratio 1; since 400/300 > 1, width becomes
            // 300 and the frame is (50,0)-(350,300).
            if (width / height > ratio) {
                width = height * ratio;
            } else {
                height = width / ratio;
            }
        }
        frame.set((bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                (bitmap.getWidth() + width) / 2, (bitmap.getHeight() + height) / 2);
        invalidate();
    }

    /**
     * Fits the picture into the view and places the frame on it.
     */
    private void place() {
        // The fit scale is the smaller of the two axis ratios, so the whole picture shows. For
        // example, a 1000x500 view and a 400x300 picture give min(2.5, 1.667)=1.667, and left is
        // (1000-666.7)/2=166.7.
        scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float left = (getWidth() - bitmap.getWidth() * scale) / 2, top = (getHeight() - bitmap.getHeight() * scale) / 2;
        image.set(left, top, left + bitmap.getWidth() * scale, top + bitmap.getHeight() * scale);
        // Maps the frame from picture pixels to view pixels using the same scale and offset as the
        // picture.
        shown.set(left + frame.left * scale, top + frame.top * scale, left + frame.right * scale, top + frame.bottom * scale);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        place();
        canvas.drawBitmap(bitmap, null, image, paint);
        // Both circle modes are drawn round, although only CIRCLE crops round.
        boolean round = mode == CropMode.CIRCLE || mode == CropMode.CIRCLE_SQUARE;
        Path outside = new Path();
        // With even-odd fill, the frame shape cuts a hole in the picture rectangle, so only the
        // area outside the frame is darkened.
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(image, Path.Direction.CW);
        if (round) {
            outside.addOval(shown, Path.Direction.CW);
        } else {
            outside.addRect(shown, Path.Direction.CW);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x99000000);
        canvas.drawPath(outside, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(touchSize / 12);
        paint.setColor(Color.WHITE);
        if (round) {
            canvas.drawOval(shown, paint);
        } else {
            canvas.drawRect(shown, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return false;
        }
        float x = event.getX(), y = event.getY();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Recomputes the view rectangles so corner hit-testing uses the current layout.
            place();
            corner = -1;
            // Only FREE mode can grab a corner. i is 0 top-left, 1 top-right, 2 bottom-left, 3
            // bottom-right; if several corners are in reach, the last match wins.
            for (int i = 0; i < 4 && mode == CropMode.FREE; i++) {
                float cornerX = (i & 1) == 0 ? shown.left : shown.right;
                float cornerY = (i & 2) == 0 ? shown.top : shown.bottom;
                if (Math.abs(x - cornerX) < touchSize && Math.abs(y - cornerY) < touchSize) {
                    corner = i;
                }
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Converts the finger's movement into picture pixels.
            float dx = (x - lastX) / scale, dy = (y - lastY) / scale;
            if (corner < 0) {
                // Clamps the shift so the frame stays inside the picture; for example, frame.left
                // 5 with dx -20 gives dx -5.
                dx = Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right));
                dy = Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom));
                frame.offset(dx, dy);
            } else {
                // The frame stays at least two touch sizes wide and high on the screen.
                float min = 2 * touchSize / scale;
                // Each moved edge stays within the picture bounds and at least min away from the
                // opposite edge.
                if ((corner & 1) == 0) {
                    frame.left = Math.max(0, Math.min(frame.left + dx, frame.right - min));
                } else {
                    frame.right = Math.min(bitmap.getWidth(), Math.max(frame.right + dx, frame.left + min));
                }
                if ((corner & 2) == 0) {
                    frame.top = Math.max(0, Math.min(frame.top + dy, frame.bottom - min));
                } else {
                    frame.bottom = Math.min(bitmap.getHeight(), Math.max(frame.bottom + dy, frame.top + min));
                }
            }
            invalidate();
        }
        // Stored on every event, including down, so the first move is measured from the touch-down
        // point.
        lastX = x;
        lastY = y;
        // Every event is consumed once a bitmap is set, so later move events keep arriving.
        return true;
    }
}
