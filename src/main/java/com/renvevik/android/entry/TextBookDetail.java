package com.renvevik.android.entry;

/**
 * 名著阅读(类型5)的详情
 */
public class TextBookDetail extends ErrorCode {
    private int BOOK_ID;
    private String BOOK_NAME, BOOK_DESCRIPTION, BOOK_IMAGE, DOWNLOAD_URL;

    public int getBOOK_ID() {
        return BOOK_ID;
    }

    public String getBOOK_NAME() {
        return BOOK_NAME;
    }

    public String getBOOK_DESCRIPTION() {
        return BOOK_DESCRIPTION;
    }

    public String getBOOK_IMAGE() {
        return BOOK_IMAGE;
    }

    public String getDOWNLOAD_URL() {
        return DOWNLOAD_URL;
    }
}
