/*
 * Response for submitting an answer. The new answer's fields sit directly on the response beside
 * errorCode and errorInfo, not in a nested model. Q_ID ties the answer to its question.
 * CREATE_TIME is kept as text, not as a parsed date. All values are read-only after parsing.
 */
package com.renvevik.android.entry;

/**
 * 提交回答的返回结果: 新回答的字段
 */
public class ReplyAnswer extends ErrorCode {
    private int ID;
    private int Q_ID;
    private int USER_ID;
    private String USER_NAME;
    private String USER_PHOTO;
    private String A_CONTENT;
    private String IMAGES_LARGE;
    private int A_STATUS;
    private int IS_MYSELF;
    private int AT_USER_ID;
    private String AT_USER_NAME;
    private String CREATE_TIME;

    public int getID() {
        return ID;
    }

    public int getQ_ID() {
        return Q_ID;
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

    public String getA_CONTENT() {
        return A_CONTENT;
    }

    public String getIMAGES_LARGE() {
        return IMAGES_LARGE;
    }

    public int getA_STATUS() {
        return A_STATUS;
    }

    public int getIS_MYSELF() {
        return IS_MYSELF;
    }

    public int getAT_USER_ID() {
        return AT_USER_ID;
    }

    public String getAT_USER_NAME() {
        return AT_USER_NAME;
    }

    public String getCREATE_TIME() {
        return CREATE_TIME;
    }
}
