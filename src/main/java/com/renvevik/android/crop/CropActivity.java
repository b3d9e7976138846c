/*
 * Crop screen: it loads the image Uri from the launching intent into a CropImageView, lets the
 * user change the crop shape, rotate, or pick another image, and then writes the crop to a JPEG
 * file. The progress bar is shown before each image pick or crop and is hidden by loadCallback or
 * pathCallback once that work ends. The saved file path goes back to the caller under
 * EXTRA_IMAGE_URI with result code RESULT_CROP. The same key that brings in a Uri therefore
 * carries a String path on the way out.
 */
package com.renvevik.android.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.renvevik.android.R;
import com.renvevik.android.activity.BaseActivity;
import com.renvevik.android.crop.callback.BitmapCallback;
import com.renvevik.android.crop.callback.LoadCallback;
import com.renvevik.android.crop.callback.SaveCallback;
import com.renvevik.android.utils.StoragePaths;

import java.io.File;

public class CropActivity extends BaseActivity {

    /**
     * Separate request codes let onActivityResult match a result to the picker pickImage launched
     * for the device's API level.
     */
    private static final int REQUEST_PICK_GALLERY = 10011, REQUEST_PICK_DOCUMENT = 10012;
    public static final String EXTRA_IMAGE_URI = "crop_img_uri";

    /**
     * Callers must check for this code, not RESULT_OK, to receive the cropped path.
     */
    public static final int RESULT_CROP = 69;
    private static final String PROGRESS_TAG = "ProgressDialog";
    private CropImageView cropImageView;
    private LinearLayout rootLayout;
    private ProgressBar progressBar;
    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_main);
        // A missing extra leaves imageUri null, and that null is passed straight to startLoad.
        imageUri = getIntent().getParcelableExtra(EXTRA_IMAGE_URI);
        bindViews();

        // Runs after bindViews, because rootLayout is assigned there.
        LayoutHelper.apply(this.rootLayout);

        cropImageView.startLoad(imageUri, loadCallback);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // Only RESULT_OK results load a new image, so a cancelled picker keeps the current one.
        // The progress shown here is hidden by loadCallback on success or error.
        if (requestCode == REQUEST_PICK_GALLERY && resultCode == Activity.RESULT_OK) {
            showProgress();
            this.imageUri = result.getData();
            cropImageView.startLoad(result.getData(), loadCallback);
        } else if (requestCode == REQUEST_PICK_DOCUMENT && resultCode == Activity.RESULT_OK) {
            showProgress();
            this.imageUri = result.getData();
            cropImageView.startLoad(this.imageUri, loadCallback);
        }

    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Both outcomes hide the progress bar, so a failed load does not leave the spinner showing.
     */
    private final LoadCallback loadCallback = new LoadCallback() {
        @Override
        public void onSuccess() {
            hideProgress();
        }

        @Override
        public void onError() {
            hideProgress();
        }
    };


    /**
     * This callback takes no action on the cropped bitmap; the path given to pathCallback is what
     * reaches the caller.
     */
    private final BitmapCallback bitmapCallback = new BitmapCallback() {
        @Override
        public void onSuccess(final Bitmap cropped) {

        }

        @Override
        public void onError() {

        }

    };

    /**
     * On error only the progress bar is hidden and the screen stays open, so the user can press
     * Done again.
     */
    private final SaveCallback pathCallback = new SaveCallback() {
        @Override
        public void onSuccess(String path) {
            hideProgress();
            returnResult(path);
        }

        @Override
        public void onError() {
            hideProgress();
        }
    };

    /**
     * One listener handles every button by view id; an id with no matching case does nothing.
     */
    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.buttonFitImage:
                    cropImageView.setCropMode(CropImageView.CropMode.FIT_IMAGE);
                    break;
                case R.id.button1_1:
                    cropImageView.setCropMode(CropImageView.CropMode.SQUARE);
                    break;
                case R.id.button3_4:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_3_4);
                    break;
                case R.id.back:
                    finish();
                    break;
                case R.id.button4_3:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_4_3);
                    break;
                case R.id.button9_16:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_9_16);
                    break;
                case R.id.button16_9:
                    cropImageView.setCropMode(CropImageView.CropMode.RATIO_16_9);
                    break;
                case R.id.buttonCustom:
                    // Sets a fixed 7 to 5 ratio instead of using one of the CropMode presets.
                    cropImageView.setCustomRatio(7, 5);
                    break;
                case R.id.buttonFree:
                    cropImageView.setCropMode(CropImageView.CropMode.FREE);
                    break;
                case R.id.buttonCircle:
                    cropImageView.setCropMode(CropImageView.CropMode.CIRCLE);
                    break;
                case R.id.buttonShowCircleButCropAsSquare:
                    cropImageView.setCropMode(CropImageView.CropMode.CIRCLE_SQUARE);
                    break;
                case R.id.buttonPickImage:
                    pickImage();
                    break;
                case R.id.buttonRotateLeft:
                    cropImageView.rotateImage(CropImageView.RotateDirection.ROTATE_M90D);
                    break;
                case R.id.buttonRotateRight:
                    cropImageView.rotateImage(CropImageView.RotateDirection.ROTATE_90D);
                    break;
                case R.id.buttonDone:
                    cropAndSave();
                    break;
            }
        }
    };


    /**
     * Must run before any load or crop, since the callbacks use progressBar and the click cases
     * use cropImageView.
     */
    private void bindViews() {
        cropImageView = (CropImageView) findViewById(R.id.cropImageView);
        findViewById(R.id.buttonDone).setOnClickListener(buttonListener);
        findViewById(R.id.buttonFitImage).setOnClickListener(buttonListener);
        findViewById(R.id.button1_1).setOnClickListener(buttonListener);
        findViewById(R.id.button3_4).setOnClickListener(buttonListener);
        findViewById(R.id.button4_3).setOnClickListener(buttonListener);
        findViewById(R.id.button9_16).setOnClickListener(buttonListener);
        findViewById(R.id.button16_9).setOnClickListener(buttonListener);
        findViewById(R.id.buttonFree).setOnClickListener(buttonListener);
        findViewById(R.id.buttonPickImage).setOnClickListener(buttonListener);
        findViewById(R.id.buttonRotateLeft).setOnClickListener(buttonListener);
        findViewById(R.id.buttonRotateRight).setOnClickListener(buttonListener);
        findViewById(R.id.buttonCustom).setOnClickListener(buttonListener);
        findViewById(R.id.buttonCircle).setOnClickListener(buttonListener);
        findViewById(R.id.buttonShowCircleButCropAsSquare).setOnClickListener(buttonListener);
        findViewById(R.id.back).setOnClickListener(buttonListener);

        rootLayout = (LinearLayout) findViewById(R.id.layout_root);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    public void pickImage() {
        // Below KitKat this uses ACTION_GET_CONTENT. From KitKat on it uses ACTION_OPEN_DOCUMENT
        // with CATEGORY_OPENABLE, so only Uris that can be opened as streams are offered. Both
        // results load the same way.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent pickIntent = new Intent(Intent.ACTION_GET_CONTENT);
            pickIntent.setType("image/*");
            startActivityForResult(pickIntent, REQUEST_PICK_GALLERY);
        } else {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_PICK_DOCUMENT);
        }
    }

    public void cropAndSave() {
        showProgress();

        // Creates the crop folder under the app directory when it is missing, so startCrop has
        // somewhere to write.
        String path = StoragePaths.getAppDirectory() + "crop/";
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }


        // The current time in milliseconds names the file, for example the path followed by
        // "123.jpg".
        final String outputFile = path + System.currentTimeMillis() + ".jpg";
        // The progress shown above is hidden by pathCallback when the save ends, whether it
        // succeeds or fails.
        cropImageView.startCrop(outputFile, bitmapCallback, pathCallback);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        this.finish();
    }

    /**
     * Skips when the activity is already finishing, for example after back was pressed while the
     * save was still running.
     */
    public void returnResult(String path) {
        if (!isFinishing()) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_IMAGE_URI, path);
            setResult(RESULT_CROP, intent);
            finish();
        }
    }

}
