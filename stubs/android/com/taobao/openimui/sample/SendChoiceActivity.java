// Stand-in for the IM sample's "send to" screen (com.taobao.openimui.sample.SendChoiceActivity), which
// can't be had: shows the message to send (extra "send_message") with a close button; there are no
// contacts to choose from.
package com.taobao.openimui.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.mobileim.conversation.YWMessage;

public class SendChoiceActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YWMessage message = (YWMessage) getIntent().getSerializableExtra("send_message");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(message == null ? "" : message.getMessageBody().getSummary() + "\n" + message.getMessageBody().getContent());
        Button close = new Button(this);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(text);
        layout.addView(close);
        setContentView(layout);
    }
}
