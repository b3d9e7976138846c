/*
 * Logs in with account and password. On success it saves the user's token, ids and photo to shared
 * preferences, then finishes with RESULT_LOGIN. DianXActivity, MainActivity and MyQuestionActivity
 * act on the two result codes. Both exits set a non-null Intent, because DianXActivity ignores a
 * null one.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.Gson;
import com.renvevik.android.AppContext;
import com.renvevik.android.R;
import com.renvevik.android.entry.LoginBase;
import com.renvevik.android.entry.LoginUser;
import com.renvevik.android.utils.ApiPaths;
import com.renvevik.android.utils.ResponseDecoder;
import com.renvevik.android.utils.SharedPrefs;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 登录界面: 成功后保存用户信息并返回220, 关闭时返回222, 都带一个Intent
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {
    /**
     * Distinct from Activity.RESULT_OK and RESULT_CANCELED, so callers can tell a login or a close
     * from other results.
     */
    public static final int RESULT_LOGIN = 220;
    public static final int RESULT_CLOSE = 222;
    @ViewInject(R.id.login_account)
    private EditText accountEdit;
    @ViewInject(R.id.login_password)
    private EditText passwordEdit;

    @Event(R.id.login_close)
    private void onCloseClick(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Both the close button and back come here, so every exit without a login reports
        // RESULT_CLOSE.
        setResult(RESULT_CLOSE, new Intent());
        finish();
    }

    @Event(R.id.login_button)
    private void onLoginClick(View v) {
        // The account is trimmed but the password is taken as typed, so spaces in it count.
        final String account = accountEdit.getText().toString().trim();
        String password = passwordEdit.getText().toString();
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            showToast("请输入账号和密码");
            return;
        }
        RequestParams params = new RequestParams(ApiPaths.websiteBaseUrl + ApiPaths.loginPath);
        params.addBodyParameter("account", account);
        params.addBodyParameter("password", password);
        // The same session cookie as other requests, so the server ties this session to the
        // logged-in user.
        params.addHeader("Cookie", ApiPaths.sessionIdCookieName + "=" + AppContext.sessionId);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                LoginBase loginBase;
                try {
                    // A response that cannot be decoded or parsed shows a general failure instead
                    // of ending the screen.
                    loginBase = new Gson().fromJson(ResponseDecoder.decode(result), LoginBase.class);
                } catch (Exception e) {
                    showToast("登录失败");
                    return;
                }
                // Any non-zero code shows the server's own errorInfo and keeps the screen open.
                if (loginBase.getErrorCode() != 0) {
                    showToast(loginBase.getErrorInfo());
                    return;
                }
                LoginUser user = loginBase.getUser();
                // Other classes read these back through the same keys; the user id is stored as a
                // string.
                SharedPrefs.put(x.app(), ApiPaths.sharedCodeKey, user.getSHARED_CODE());
                SharedPrefs.put(x.app(), AppContext.KEY_TOKEN, user.getTOKEN());
                SharedPrefs.put(x.app(), AppContext.KEY_USER_ID, "" + user.getUSER_ID());
                SharedPrefs.put(x.app(), AppContext.KEY_IM_ID, user.getIM_ACCOUNT());
                SharedPrefs.put(x.app(), AppContext.KEY_IM_PASSWORD, user.getIM_ACCOUNT_PWD());
                SharedPrefs.put(x.app(), AppContext.KEY_USER_PHOTO, user.getUSER_PHOTO());
                // The trimmed account, as sent to the server.
                SharedPrefs.put(x.app(), AppContext.KEY_ACCOUNT, account);
                setResult(RESULT_LOGIN, new Intent());
                // Saved before finishing, so the caller's retry already finds the new token.
                finish();
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                // A network failure leaves the screen open for another try.
                showToast("网络连接失败");
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
