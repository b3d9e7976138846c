// Stand-in for the IM SDK's channel (com.alibaba.mobileim.YWChannel), which can't be had: only the
// network state, read from the device's real connectivity.
package com.alibaba.mobileim;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.xutils.x;

public class YWChannel {
    private static final YWChannel INSTANCE = new YWChannel();

    public static YWChannel getInstance() {
        return INSTANCE;
    }

    public NetWorkState getNetWorkState() {
        return new NetWorkState();
    }

    public static class NetWorkState {
        /** True when the device has no connected network. */
        public boolean isNetWorkNull() {
            ConnectivityManager cm = (ConnectivityManager) x.app().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info == null || !info.isConnected();
        }
    }
}
