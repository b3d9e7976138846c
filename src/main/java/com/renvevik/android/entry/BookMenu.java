/*
 * One directory entry of a BookDetail, holding only its title.
 */
package com.renvevik.android.entry;

/**
 * 互动课本目录中的一项
 */
public class BookMenu {
    private String MENU_TITLE;

    public String getMENU_TITLE() {
        return MENU_TITLE;
    }
}
