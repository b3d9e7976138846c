package com.renvevik.android.entry;

import java.io.Serializable;

/**
 * 图片: 本地路径或服务器上的路径
 */
public class LocalMedia implements Serializable {
    private String path;

    public LocalMedia(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
