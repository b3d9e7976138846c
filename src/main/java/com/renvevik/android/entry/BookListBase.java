/*
 * Response for one book type's online list, with each entry a BookDetail.
 */
package com.renvevik.android.entry;

import java.util.List;

/**
 * 一种类型的在线书本列表
 */
public class BookListBase extends ErrorCode {
    private List<BookDetail> BOOK_LIST;

    public List<BookDetail> getBOOK_LIST() {
        return BOOK_LIST;
    }
}
