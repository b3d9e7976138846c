/*
 * Receives the cropped bitmap, or onError when startCrop finds no picture loaded.
 */
package com.renvevik.android.crop.callback;

import android.graphics.Bitmap;

/**
 * Gets the cropped picture from CropImageView.startCrop, on the main thread, before it is saved.
 */
public interface BitmapCallback {
    void onSuccess(Bitmap cropped);

    void onError();
}
