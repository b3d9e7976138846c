/*
 * Refreshes the saved login token: it reads the token from SharedPrefs, signs it with the current
 * time, sends it through the xUtils HTTP client, and on error code 0 writes the returned user
 * fields back to SharedPrefs. Results reach the caller only through the TokenListener passed to
 * setOnTokenListener, so register it before calling refreshToken. The int type given to
 * refreshToken is passed back to the listener. It is also used as the request code when there is
 * no saved token and the login screen is opened.
 */
package com.renvevik.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renvevik.android.AppContext;
import com.renvevik.android.activity.LoginActivity;
import com.renvevik.android.entry.LoginBase;
import com.renvevik.android.entry.LoginUser;
import com.renvevik.android.utils.ApiPaths;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.utils.SharedPrefs;

import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class TokenHelper {

    private static final String TAG = "TokenHelper";

    public TokenHelper helper = null;

    /**
     * When this is null, every outcome below is dropped without notice, because each callback
     * checks it before use.
     */
    private TokenListener listener;

    public TokenHelper() {
    }

    /**
     * Returns a new instance on each call, so listeners are never shared between callers.
     */
    public static TokenHelper create() {
        return new TokenHelper();
    }

    /**
     * 刷新用户登录Token
     */
    public void refreshToken(final int type, Activity act) {

        String loginToken = SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, "").toString();

        // An empty token with a non-null activity opens the login screen, using type as its
        // request code, and returns. With a null activity the method goes on and sends the request
        // with an empty token.
        if (TextUtils.isEmpty(loginToken)) {
            if (act != null) {
                act.startActivityForResult(new Intent(act, LoginActivity.class), type);
                return;
            }
        }

        // The same cTime string is signed and sent, so the other side can repeat the hash. For
        // example, token "abc" and cTime "123" give the MD5 of "abc|123".
        final String cTime = "" + System.currentTimeMillis();
        String sign = MD5.md5(SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, "").toString() + "|" + cTime);

        String url = "https://www.app.example/applicationuser/v2/tokenAsync";

        RequestParams params = new RequestParams(url);
        params.addBodyParameter("token", SharedPrefs.get(x.app(), AppContext.KEY_TOKEN, "").toString());
        params.addBodyParameter("cTime", cTime);
        params.addBodyParameter("sign", sign);
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        params.addHeader("Content-Type", "application/json;charset=UTF-8");
        Log.d(TAG, "loadBook: url=" + params.getUri());
        x.http().get(params, new Callback.CommonCallback<String>() {

            @Override
            public void onSuccess(String result) {
                handleResponse(result);
            }

            public void handleResponse(String result) {
                try {
                    // Decoding, Gson parsing, or a missing user object can each throw here, and
                    // every such exception reaches onTokenFailed through the catch below.
                    String json = ResponseDecoder.decode(result);
                    Gson gson = new Gson();
                    LoginBase loginBase = gson.fromJson(json, new TypeToken<LoginBase>() {
                    }.getType());

                    Log.d(TAG, "onSuccess: result received");
                    Log.d(TAG, "ErrorCode=" + loginBase.getErrorCode() + "-- ErrorInfo=" + loginBase.getErrorInfo());
                    // Only codes 0 and 8 are handled; any other code logs and calls no listener
                    // method.
                    switch (loginBase.getErrorCode()) {
                        case 0:
                            LoginUser user = loginBase.getUser();
                            // These writes replace the previous session values, so the new token
                            // is the one the next refreshToken call reads and signs.
                            SharedPrefs.put(x.app(), ApiPaths.sharedCodeKey, user.getSHARED_CODE());
                            SharedPrefs.put(x.app(), AppContext.KEY_TOKEN, user.getTOKEN());
                            SharedPrefs.put(x.app(), AppContext.KEY_USER_ID, "" + user.getUSER_ID());
                            SharedPrefs.put(x.app(), AppContext.KEY_IM_PASSWORD, user.getIM_ACCOUNT_PWD());
                            SharedPrefs.put(x.app(), AppContext.KEY_USER_PHOTO, user.getUSER_PHOTO());
                            if (listener != null) {
                                Log.d(TAG, "onSuccess: mOnTokenListener.onSuccess(type)=" + type);
                                Log.d(TAG, "onSuccess: mOnTokenListener=" + listener);
                                listener.onTokenSuccess(type);
                            }
                            break;
                        case 8:
                            if (listener != null) {
                                listener.onTokenInvalid(type);
                            }
                            break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    if (listener != null) {
                        listener.onTokenFailed();
                    }
                }
            }

            // Transport failures report onTokenFailed, which carries no type, so callers cannot
            // tell which request failed.
            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                if (listener != null) {
                    listener.onTokenFailed();
                }
            }

            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }

    public void setOnTokenListener(TokenListener listener) {
        this.listener = listener;
    }

    /**
     * The type passed to onTokenSuccess and onTokenInvalid is the value the caller gave to
     * refreshToken, not a value from the server.
     */
    public interface TokenListener {
        void onTokenSuccess(int type);

        void onTokenFailed();

        void onTokenInvalid(int type);
    }
}
