/*
 * Lets the user type a question title and an optional body, then posts them to the site while a
 * progress view shows. A blank title stops the submit before any request is made. Error code 0
 * returns the new question to the caller as the activity result and closes the screen. Code 10
 * asks the token helper for a refresh; its listener callbacks either resend the same post or open
 * login, and a login result for REQUEST_SUBMIT also resends.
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
import com.renvevik.android.auth.TokenHelper;
import com.renvevik.android.utils.ApiPaths;
import com.renvevik.android.utils.BinaryCodec;
import com.renvevik.android.utils.ResponseDecoder;
import com.taobao.openimui.entity.QuestionBase;

import org.xutils.common.Callback;
import org.xutils.common.util.MD5;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 发布问答: 标题和内容, 发布成功后把新问题以"submit_question"返回
 */
@ContentView(R.layout.activity_publish_question)
public class PublishQuestionActivity extends BaseActivity implements TokenHelper.TokenListener {
    /**
     * Request code shared by the token refresh and the login screen, so onActivityResult can
     * recognise its own login round trip.
     */
    private static final int REQUEST_SUBMIT = 1;
    @ViewInject(R.id.publish_title)
    private EditText titleEdit;
    @ViewInject(R.id.publish_content)
    private EditText contentEdit;
    @ViewInject(R.id.publish_progress)
    private View progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen as the token listener; this must happen before any submit so a
        // refresh started by error code 10 reports back here.
        mHelper.setOnTokenListener(this);
    }

    @Event(R.id.publish_back)
    private void onBackClick(View v) {
        finish();
    }

    @Event(R.id.publish_submit)
    private void onSubmitClick(View v) {
        // Only the title is required; the content may stay empty.
        if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
            showToast("请输入问题标题");
            return;
        }
        submitQuestion();
    }

    private void submitQuestion() {
        // One millisecond timestamp is sent as cTime and is also signed, so both fields must come
        // from this single value.
        String cTime = "" + System.currentTimeMillis();
        String channel = getString(R.string.suny_channel);
        RequestParams params = new RequestParams(ApiPaths.websiteBaseUrl + ApiPaths.submitStudentQuestionPath);
        params.addBodyParameter("channelid", channel);
        params.addBodyParameter("title", titleEdit.getText().toString().trim());
        String content = contentEdit.getText().toString();
        // Non-blank content is sent encoded by BinaryCodec, untrimmed; blank or whitespace-only
        // content is sent as an empty string.
        params.addBodyParameter("content", TextUtils.isEmpty(content.trim()) ? "" : BinaryCodec.textToBinary(content));
        params.addBodyParameter("cTime", cTime);
        // The signature is the MD5 of the channel, a pipe, then cTime; for example, channel "a"
        // with cTime "123" signs "a|123".
        params.addBodyParameter("sign", MD5.md5(channel + "|" + cTime));
        // Sends the app-wide session id as a cookie.
        params.addHeader("Cookie", "JSESSIONID=" + AppContext.sessionId);
        progressView.setVisibility(View.VISIBLE);
        x.http().post(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                QuestionBase base;
                try {
                    // ResponseDecoder runs before Gson parses the result; a failure in either step
                    // is shown as an upload error.
                    base = new Gson().fromJson(ResponseDecoder.decode(result), QuestionBase.class);
                } catch (Exception e) {
                    showToast(getString(R.string.error_upload));
                    return;
                }
                switch (base.getErrorCode()) {
                    case 0:
                        Intent data = new Intent();
                        data.putExtra("submit_question", base.getQuestion());
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                    // The outcome of the refresh arrives in onTokenSuccess, onTokenInvalid or
                    // onTokenFailed.
                    case 10:
                        mHelper.refreshToken(REQUEST_SUBMIT, PublishQuestionActivity.this);
                        break;
                    default:
                        showToast(base.getErrorInfo());
                        break;
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                showToast(getString(R.string.error_upload));
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
                // Runs after success, error or cancel, so the progress view is hidden in every
                // case.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onTokenSuccess(int type) {
        // Resends the whole post, reading the fields again and taking a fresh cTime and signature.
        submitQuestion();
    }

    @Override
    public void onTokenInvalid(int type) {
        // The login result comes back with REQUEST_SUBMIT and is handled in onActivityResult.
        gotoLogin(this, REQUEST_SUBMIT);
    }

    @Override
    public void onTokenFailed() {
        showToast(getString(R.string.error_upload));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resends only when login returned data and was not closed with
        // LoginActivity.RESULT_CLOSE; other request codes are ignored here.
        if (requestCode == REQUEST_SUBMIT && data != null && resultCode != LoginActivity.RESULT_CLOSE) {
            submitQuestion();
        }
    }
}
