/*
 * onError covers both no picture loaded and a failed JPEG write.
 */
package com.renvevik.android.crop.callback;

/**
 * Gets the path the crop was written to by CropImageView.startCrop, on the main thread.
 */
public interface SaveCallback {
    void onSuccess(String path);

    void onError();
}
