/*
 * Builds its own centered column of spinner, message and retry text in code, then switches them by
 * an int state. A retry tap goes back to state 0 before it calls the listener, so the listener
 * only has to start a reload and later call showLoading with the outcome. The listener may be
 * null, in which case a tap only shows the spinner again.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 加载状态: 0 加载中, 1 加载失败, 2 没有内容或没有网络; 后两种可点击重试
 */
public class LoadingView extends FrameLayout {
    private final ProgressBar progressBar;
    private final TextView messageText;
    private final TextView reloadButton;
    private OnReloadLinstener reloadLinstener;

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A white background that takes clicks covers the content beneath and swallows taps meant
        // for it while this view is shown.
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        progressBar = new ProgressBar(context);
        messageText = new TextView(context);
        reloadButton = new TextView(context);
        reloadButton.setText("点击重试");
        reloadButton.setTextColor(Color.BLUE);
        reloadButton.setPadding(30, 20, 30, 20);
        reloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner is shown first, so a listener that fails at once can switch straight
                // to state 1 or 2 without being overwritten.
                showLoading(0);
                if (reloadLinstener != null) {
                    reloadLinstener.onReload();
                }
            }
        });
        box.addView(progressBar);
        box.addView(messageText);
        box.addView(reloadButton);
        addView(box, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // Starts in state 0, so a newly inflated view already shows the spinner.
        showLoading(0);
    }

    /**
     * Any state other than 0 shows the retry button; every state other than 0 and 1, negatives
     * included, shows the no-content text.
     */
    public void showLoading(int state) {
        progressBar.setVisibility(state == 0 ? VISIBLE : GONE);
        reloadButton.setVisibility(state == 0 ? GONE : VISIBLE);
        if (state == 0) {
            messageText.setText("正在加载...");
        } else if (state == 1) {
            messageText.setText("加载失败");
        } else {
            messageText.setText("暂无内容或网络不可用");
        }
    }

    public void setOnReloadLinstener(OnReloadLinstener listener) {
        this.reloadLinstener = listener;
    }

    public interface OnReloadLinstener {
        void onReload();
    }
}
