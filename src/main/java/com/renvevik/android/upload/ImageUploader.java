/*
 * Uploads one local file as a multipart POST to the session endpoint plus the object key, and
 * reports to a single listener. Callers set the listener, create a session, then call upload. The
 * listener is read each time a callback fires, so replacing it during an upload sends later events
 * to the new one. Progress runs from 0 to 99 while sending and reaches 100 only on success, and an
 * error gives onFailure.
 */
package com.renvevik.android.upload;

import android.content.Context;

import com.renvevik.android.utils.ApiPaths;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 上传图片到文件服务器, 进度到100即上传完成; 回调在主线程
 */
public class ImageUploader {
    private UploadListener uploadListener;

    public UploadSession createSession(Context context) {
        return new UploadSession(ApiPaths.ossBaseUrl);
    }

    public void setUploadListener(UploadListener listener) {
        this.uploadListener = listener;
    }

    /**
     * @param objectKey 服务器上的路径, 如 questions/20261216/1_xxx.jpg
     * @param localPath 本地文件
     */
    public void upload(UploadSession session, String objectKey, String localPath) {
        // The endpoint and the key are joined with no separator added.
        RequestParams params = new RequestParams(session.endpoint + objectKey);
        params.setMultipart(true);
        params.addBodyParameter("file", new File(localPath));
        x.http().post(params, new Callback.ProgressCallback<String>() {
            @Override
            public void onWaiting() {
            }

            @Override
            public void onStarted() {
                if (uploadListener != null) {
                    uploadListener.onStart();
                }
            }

            @Override
            public void onLoading(long total, long current, boolean isUploading) {
                // 100只在服务器收下文件后报告
                if (uploadListener != null && total > 0) {
                    // Integer math comes before the cap, so 512 of 1024 bytes gives 50 and 1024 of
                    // 1024 gives 100, capped to 99; a total of 0 or less is skipped, which avoids
                    // division by zero.
                    uploadListener.onProgress((int) Math.min(99, current * 100 / total));
                }
            }

            @Override
            public void onSuccess(String result) {
                if (uploadListener != null) {
                    uploadListener.onProgress(100);
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (uploadListener != null) {
                    uploadListener.onFailure();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }

    /**
     * onProgress(100) is also the completion signal, since the interface has no separate success
     * method.
     */
    public interface UploadListener {
        void onStart();

        void onProgress(int progress);

        void onFailure();
    }
}
