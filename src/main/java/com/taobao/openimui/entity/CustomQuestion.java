/*
 * Carries one question with its author, state, counts and image lists as a Serializable bean with
 * getters only, so nothing in this class ever sets its fields. Values pass through unchanged:
 * Q_CONTENT stays encoded and the image fields stay joined strings.
 */
package com.taobao.openimui.entity;

import java.io.Serializable;

/**
 * 问答: 服务器返回的问题, 也随消息卡片传递
 */
public class CustomQuestion implements Serializable {
    private int ID;
    private int USER_ID;
    private String USER_NAME;
    private String USER_PHOTO;
    private String Q_TITLE;
    private String Q_CONTENT;// BinaryCodec编码的文字
    private int Q_STATUS;// 0 未解决, 1 关闭, 2 已采纳
    /**
     * Unset int fields such as Q_SCORE and REPLY_COUNT read as 0.
     */
    private int Q_SCORE;
    private String GRADE_NAME;
    private String SUBJECT_NAME;
    /**
     * REPLY_COUNT is a stored number, separate from any list of answers, and nothing here updates
     * it.
     */
    private int REPLY_COUNT;
    private String IMAGES_SMALL;// 以|分隔的图片路径
    private String IMAGES_LARGE;
    private int IS_MYSELF;

    public int getID() {
        return ID;
    }

    public int getUSER_ID() {
        return USER_ID;
    }

    public String getUSER_NAME() {
        return USER_NAME;
    }

    public String getUSER_PHOTO() {
        return USER_PHOTO;
    }

    public String getQ_TITLE() {
        return Q_TITLE;
    }

    public String getQ_CONTENT() {
        return Q_CONTENT;
    }

    public int getQ_STATUS() {
        return Q_STATUS;
    }

    public int getQ_SCORE() {
        return Q_SCORE;
    }

    public String getGRADE_NAME() {
        return GRADE_NAME;
    }

    public String getSUBJECT_NAME() {
        return SUBJECT_NAME;
    }

    public int getREPLY_COUNT() {
        return REPLY_COUNT;
    }

    public String getIMAGES_SMALL() {
        return IMAGES_SMALL;
    }

    public String getIMAGES_LARGE() {
        return IMAGES_LARGE;
    }

    public int getIS_MYSELF() {
        return IS_MYSELF;
    }
}
