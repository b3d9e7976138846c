/*
 * Inflates one layout that holds the loading, empty and error panes, hands it to the list as its
 * empty view, and shows one pane at a time through a single shared switch.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.renvevik.android.R;

/**
 * 列表为空时盖在列表上的提示: 加载中、没有内容、加载失败(带重试按钮)
 */
public class EmptyLayout {
    private final View rootView, loadingView, emptyView, errorView;

    public EmptyLayout(Context context, PullToRefreshListView listView) {
        rootView = LayoutInflater.from(context).inflate(R.layout.empty_layout, null);
        loadingView = rootView.findViewById(R.id.empty_loading);
        emptyView = rootView.findViewById(R.id.empty_text);
        errorView = rootView.findViewById(R.id.empty_error);
        listView.setEmptyView(rootView);
    }

    public void setErrorButtonClickListener(View.OnClickListener listener) {
        // The retry button is looked up in the whole inflated layout on each call, so it need not
        // sit inside errorView.
        rootView.findViewById(R.id.empty_retry).setOnClickListener(listener);
    }

    public void showLoading() {
        show(loadingView);
    }

    public void showEmpty() {
        show(emptyView);
    }

    public void showError() {
        show(errorView);
    }

    private void show(View shown) {
        // Exactly one pane ends up visible; passing a view that is not one of the three would hide
        // them all.
        for (View view : new View[]{loadingView, emptyView, errorView}) {
            view.setVisibility(view == shown ? View.VISIBLE : View.GONE);
        }
    }
}
