/*
 * Carries one answer and its author as a Serializable bean. Every accessor passes its field
 * through unchanged, so A_CONTENT stays encoded and IMAGES_LARGE stays one joined string until a
 * caller decodes or splits it.
 */
package com.taobao.openimui.entity;

import java.io.Serializable;

/**
 * 问题的回答
 */
public class CustomAnswer implements Serializable {
    /**
     * Fields that are never set keep Java defaults, 0 for ints and null for Strings, so an unset
     * A_STATUS reads as 0 rather than the accepted value 1.
     */
    private int ID;
    /**
     * Q_ID has a setter but no getter in this class.
     */
    private int Q_ID;
    private int USER_ID;
    private String USER_NAME;
    private String USER_PHOTO;
    private String A_CONTENT;// BinaryCodec编码的文字
    /**
     * String.split takes a regular expression, so splitting this value needs the escaped pattern
     * "\\|"; a bare "|" would split between every character.
     */
    private String IMAGES_LARGE;// 以|分隔的图片路径
    private int A_STATUS;// 1 已采纳
    private int IS_MYSELF;// 1 自己的回答
    /**
     * AT_USER_ID and AT_USER_NAME are set independently, and nothing here keeps the two in step.
     */
    private int AT_USER_ID;
    private String AT_USER_NAME;
    private String CREATE_TIME;// yyyy-MM-dd HH:mm:ss

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public void setQ_ID(int Q_ID) {
        this.Q_ID = Q_ID;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public void setUSER_ID(int USER_ID) {
        this.USER_ID = USER_ID;
    }

    public String getUSER_NAME() {
        return USER_NAME;
    }

    public void setUSER_NAME(String USER_NAME) {
        this.USER_NAME = USER_NAME;
    }

    public String getUSER_PHOTO() {
        return USER_PHOTO;
    }

    public void setUSER_PHOTO(String USER_PHOTO) {
        this.USER_PHOTO = USER_PHOTO;
    }

    public String getA_CONTENT() {
        return A_CONTENT;
    }

    public void setA_CONTENT(String A_CONTENT) {
        this.A_CONTENT = A_CONTENT;
    }

    public String getIMAGES_LARGE() {
        return IMAGES_LARGE;
    }

    public void setIMAGES_LARGE(String IMAGES_LARGE) {
        this.IMAGES_LARGE = IMAGES_LARGE;
    }

    public int getA_STATUS() {
        return A_STATUS;
    }

    public void setA_STATUS(int A_STATUS) {
        this.A_STATUS = A_STATUS;
    }

    public int getIS_MYSELF() {
        return IS_MYSELF;
    }

    public void setIS_MYSELF(int IS_MYSELF) {
        this.IS_MYSELF = IS_MYSELF;
    }

    public int getAT_USER_ID() {
        return AT_USER_ID;
    }

    public void setAT_USER_ID(int AT_USER_ID) {
        this.AT_USER_ID = AT_USER_ID;
    }

    public String getAT_USER_NAME() {
        return AT_USER_NAME;
    }

    public void setAT_USER_NAME(String AT_USER_NAME) {
        this.AT_USER_NAME = AT_USER_NAME;
    }

    public String getCREATE_TIME() {
        return CREATE_TIME;
    }

    public void setCREATE_TIME(String CREATE_TIME) {
        this.CREATE_TIME = CREATE_TIME;
    }
}
