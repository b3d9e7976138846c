/*
 * Book detail as parsed from a server response. The fields have no setters or constructor, so only
 * the response parser fills them. HuibenDetail and TextBookDetail reuse it without adding fields,
 * and BookListBase holds a list of it.
 */
package com.renvevik.android.entry;

import java.util.List;

/**
 * 互动课本(类型0)的详情, 带目录MENU; 书本列表的每一项也用它
 */
public class BookDetail extends ErrorCode {
    private int BOOK_ID;
    private String BOOK_NAME, G_NAME, S_NAME, P_NAME, BOOK_DESCRIPTION, BOOK_IMAGE, DOWNLOAD_URL;
    private List<BookMenu> MENU;

    public int getBOOK_ID() {
        return BOOK_ID;
    }

    public String getBOOK_NAME() {
        return BOOK_NAME;
    }

    public String getG_NAME() {
        return G_NAME;
    }

    public String getS_NAME() {
        return S_NAME;
    }

    public String getP_NAME() {
        return P_NAME;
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

    public List<BookMenu> getMENU() {
        return MENU;
    }
}
