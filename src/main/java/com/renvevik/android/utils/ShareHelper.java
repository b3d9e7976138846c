/*
 * Builds the app's download link and opens the ShareSDK one-key share dialog with a title, link
 * and image.
 */
package com.renvevik.android.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.renvevik.android.R;

public class ShareHelper {
	public static String getShareUrl(Context context) {
		String baseUrl = ApiPaths.appBaseUrl;
		String channel = context.getResources().getString(R.string.suny_channel);
		// Example: with channel "abc" and stored code "x1", the link is appBaseUrl +
		// "ABC/download?code=x1". With no stored code, the query part is left off.
		String sharedDownloadPath = baseUrl + channel.toUpperCase() + "/download";
		String sharedCode = (String) SharedPrefs.get(context, ApiPaths.sharedCodeKey, "");
		sharedDownloadPath = TextUtils.isEmpty(sharedCode) ? sharedDownloadPath : sharedDownloadPath + "?code=" + sharedCode;
		return sharedDownloadPath;
	}

	public static void showShareDialog(Context context, String title, String shareUrl, String imageUrl) {
		// The SDK is initialised on every call, before the dialog object is built.
		ShareSDK.initSDK(context);
		OnekeyShare oks = new OnekeyShare();
		// Only when the only_qq string resource is exactly "true" are the four listed platforms
		// hidden from the dialog.
		if ("true".equals(context.getResources().getString(R.string.only_qq))) {
			oks.addHiddenPlatform("SinaWeibo");
			oks.addHiddenPlatform("Wechat");
			oks.addHiddenPlatform("WechatMoments");
			oks.addHiddenPlatform("WechatFavorite");
		}
		oks.disableSSOWhenAuthorize();
		oks.setTitle(title);
		oks.setTitleUrl(shareUrl);
		oks.setText(shareUrl);
		oks.setImageUrl(imageUrl);
		oks.setUrl(shareUrl);
		oks.setComment(title);
		oks.setSite(context.getResources().getString(R.string.app_name));
		oks.setSiteUrl(shareUrl);
		oks.show(context);
	}
}
