/*
 * Base receiver whose hooks do nothing by default. DownloadManager's task calls them only while it
 * is still the book's current download; onDownloadCancelled is the exception and is always called.
 */
package com.renvevik.android.download;

import android.view.View;

import org.xutils.common.Callback;
import org.xutils.x;

import java.io.File;

/**
 * 下载进度的接收者, 书架和详情页的条目继承它并改写要用的回调; 构造时从view注入子类的@ViewInject和@Event
 */
public abstract class DownloadCallback {
    public DownloadInfo downloadInfo;

    public DownloadCallback(View view, DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
        // Runs inside the superclass constructor, so a subclass field initializer runs after it
        // and would replace an injected value.
        x.view().inject(this, view);
    }

    /**
     * DownloadManager.start 把正在下载的记录交给接收者
     */
    public void bindInfo(DownloadInfo downloadInfo) {
        this.downloadInfo = downloadInfo;
    }

    public void onWaiting() {
    }

    public void onStarted() {
    }

    /**
     * 暂停时调用
     */
    public void onStopped() {
    }

    public void onProgress(long total, long current) {
    }

    public void onDownloadSuccess(File file) {
    }

    public void onDownloadError(Throwable ex, boolean isOnCallback) {
    }

    public void onDownloadCancelled(Callback.CancelledException cex) {
    }
}
