/*
 * Two-way result of a load: decoded and shown, or failed.
 */
package com.renvevik.android.crop.callback;

/**
 * Told on the main thread whether CropImageView.startLoad could show the picture.
 */
public interface LoadCallback {
    void onSuccess();

    void onError();
}
