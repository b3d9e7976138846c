/*
 * A show category. Unlike the response entries here it has setters, so a category can also be
 * built or edited in code.
 */
package com.renvevik.android.entry;

/**
 * 秀一秀分类
 */
public class ShowType {
    private int ID;
    private String SHOW_TYPE_NAME;

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public String getSHOW_TYPE_NAME() {
        return SHOW_TYPE_NAME;
    }

    public void setSHOW_TYPE_NAME(String SHOW_TYPE_NAME) {
        this.SHOW_TYPE_NAME = SHOW_TYPE_NAME;
    }
}
