/*
 * Shows the user id passed in EXTRA_USER_ID as centred text that fills the screen, with no layout
 * file.
 */
package com.renvevik.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 用户主页: 显示用户id
 */
public class UserPageActivity extends Activity {
    public static final String EXTRA_USER_ID = "user_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView userText = new TextView(this);
        userText.setGravity(Gravity.CENTER);
        // If the extra is missing, string concatenation shows the text "null" after the label.
        userText.setText("用户ID: " + getIntent().getStringExtra(EXTRA_USER_ID));
        setContentView(userText);
    }
}
