/*
 * Same shape as RequestShowBase, but it holds a single show in model with the same two path
 * prefixes.
 */
package com.renvevik.android.entry;

/**
 * 秀一秀详情、发布和删除的返回结果
 */
public class ShowBase extends ErrorCode {
    private ShowInfo model;
    private String userphotoBase;
    private String imageBase;

    public ShowInfo getModel() {
        return model;
    }

    public String getUserphotoBase() {
        return userphotoBase;
    }

    public String getImageBase() {
        return imageBase;
    }
}
