/*
 * Reader screen that shows a title and the whole text of a file, both named by the intent extras
 * "title" and "path".
 */
package com.renvevik.android.reader;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.activity.BaseActivity;

import org.xutils.common.util.IOUtil;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

import java.io.FileInputStream;

/**
 * 文本书阅读: 显示标题(title)和文本文件(path)的内容
 */
@ContentView(R.layout.activity_read)
public class Read extends BaseActivity {
    @ViewInject(R.id.read_title)
    private TextView titleView;
    @ViewInject(R.id.read_content)
    private TextView contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        titleView.setText(getIntent().getStringExtra("title"));
        FileInputStream in = null;
        try {
            in = new FileInputStream(getIntent().getStringExtra("path"));
            contentView.setText(IOUtil.readStr(in));
        } catch (Exception e) {
            showToast("无法打开这本书");
        } finally {
            IOUtil.closeQuietly(in);
        }
    }

    @Event(R.id.back)
    private void onBackClick(View view) {
        finish();
    }
}
