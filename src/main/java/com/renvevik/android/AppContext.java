/*
 * Initializes xUtils once for the process and holds the shared-preference keys and the per-process
 * session id that requests send as a cookie.
 */
package com.renvevik.android;

import android.app.Application;

import org.xutils.x;

import java.util.UUID;

/**
 * 应用入口: 初始化xUtils, 保存共享数据的键和会话id
 */
public class AppContext extends Application {
    public static final String KEY_TOKEN = "token";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_IM_PASSWORD = "im_password";
    public static final String KEY_USER_PHOTO = "user_photo";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_IM_ID = "im_id";

    /**
     * Sent as the JSESSIONID cookie; the server ties it to the user at login and token refresh.
     */
    public static String sessionId = UUID.randomUUID().toString().replace("-", "");

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so the x.http(), x.view() and x.app()
        // calls in the screens find xUtils ready.
        x.Ext.init(this);
    }
}
