// Stand-in for ShareSDK's cn.sharesdk.framework.ShareSDK (the share service can't be had): it knows the
// share platforms once initialized; OnekeyShare lists them.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    private static String[] platforms;

    public static void initSDK(Context context) {
        platforms = new String[]{"QQ", "QZone", "SinaWeibo", "Wechat", "WechatMoments", "WechatFavorite"};
    }

    /**
     * The platform names, empty before initSDK.
     */
    public static String[] getPlatformList() {
        return platforms == null ? new String[0] : platforms;
    }
}
