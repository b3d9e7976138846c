/*
 * The logged-in user as LoginBase returns it: id, session TOKEN, share code, the IM account and
 * its password, photo and nick name. All fields are read-only once parsed.
 */
package com.renvevik.android.entry;

/**
 * 登录用户
 */
public class LoginUser {
    private int USER_ID;
    private String TOKEN, SHARED_CODE, IM_ACCOUNT, IM_ACCOUNT_PWD, USER_PHOTO, NICK_NAME;

    public int getUSER_ID() {
        return USER_ID;
    }

    public String getTOKEN() {
        return TOKEN;
    }

    public String getSHARED_CODE() {
        return SHARED_CODE;
    }

    public String getIM_ACCOUNT() {
        return IM_ACCOUNT;
    }

    public String getIM_ACCOUNT_PWD() {
        return IM_ACCOUNT_PWD;
    }

    public String getUSER_PHOTO() {
        return USER_PHOTO;
    }

    public String getNICK_NAME() {
        return NICK_NAME;
    }
}
