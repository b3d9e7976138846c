/*
 * Holds the upload endpoint; the constructor is package-private, so sessions come from
 * ImageUploader.createSession.
 */
package com.renvevik.android.upload;

/**
 * 一次上传会话: 文件存放的服务器地址
 */
public class UploadSession {
    final String endpoint;

    UploadSession(String endpoint) {
        this.endpoint = endpoint;
    }
}
