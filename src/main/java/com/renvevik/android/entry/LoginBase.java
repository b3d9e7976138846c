/*
 * Response for login and token refresh, carrying the logged-in user.
 */
package com.renvevik.android.entry;

/**
 * 登录和刷新Token的返回结果
 */
public class LoginBase extends ErrorCode {
    private LoginUser user;

    public LoginUser getUser() {
        return user;
    }

    public void setUser(LoginUser user) {
        this.user = user;
    }
}
