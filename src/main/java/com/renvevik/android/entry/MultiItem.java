/*
 * An item placed on a book page: type picks its label, and x and y are its pixel offsets within
 * the page layout. bookId, itemId and page have no getters and only travel with the object.
 */
package com.renvevik.android.entry;

import java.io.Serializable;

/**
 * 页面上的一个记录条目: 图片(1), 音频(2), 视频(3)或文件(5), 位置x, y在页面上
 */
public class MultiItem implements Serializable {
    private int bookId, itemId, page, x, y, type;
    private String path;

    /**
     * No checks are made here, but the page fragment uses type as an index into a six-entry label
     * array, so only 0 to 5 are usable there.
     */
    public MultiItem(int bookId, int itemId, int page, int x, int y, int type, String path) {
        this.bookId = bookId;
        this.itemId = itemId;
        this.page = page;
        this.x = x;
        this.y = y;
        this.type = type;
        this.path = path;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }
}
