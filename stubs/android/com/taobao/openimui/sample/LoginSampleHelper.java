// Stand-in for the IM sample's login helper (com.taobao.openimui.sample.LoginSampleHelper), which can't
// be had: one helper holding the IM kit.
package com.taobao.openimui.sample;

import com.alibaba.mobileim.YWIMKit;

public class LoginSampleHelper {
    private static final LoginSampleHelper INSTANCE = new LoginSampleHelper();
    private final YWIMKit imKit = new YWIMKit();

    public static LoginSampleHelper getInstance() {
        return INSTANCE;
    }

    public YWIMKit getIMKit() {
        return imKit;
    }
}
