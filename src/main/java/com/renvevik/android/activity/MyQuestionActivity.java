/*
 * Shows either the user's questions or the user's answers in one MyQuestionFragment, choosing the
 * list URL from the "type" extra. onActivityResult routes the results. A login from the publish
 * flow opens PublishQuestionActivity, and its result adds the new question. A changed detail
 * refreshes the list, and any other login resumes the fragment's token request.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.fragment.MyQuestionFragment;
import com.renvevik.android.fragment.QuestionFragment;
import com.renvevik.android.utils.ApiPaths;
import com.taobao.openimui.entity.CustomQuestion;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的提问或我的回答
 */
@ContentView(R.layout.activity_my_question)
public class MyQuestionActivity extends BaseActivity {
    public static final String EXTRA_TYPE = "type";
    public static final String MY_ANSWER_TYPE = "myAnswer";
    @ViewInject(R.id.my_question_title)
    private TextView titleText;
    private MyQuestionFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any type other than MY_QUESTION_TYPE, including none, shows answers.
        boolean myQuestion = MyQuestionFragment.MY_QUESTION_TYPE.equals(getIntent().getStringExtra(EXTRA_TYPE));
        titleText.setText(myQuestion ? "我的提问" : "我的回答");
        fragment = MyQuestionFragment.newInstance(ApiPaths.websiteBaseUrl
                + (myQuestion ? ApiPaths.loadMyQuestionListPath : ApiPaths.loadMyAnsweredQuestionListPath));
        getSupportFragmentManager().beginTransaction().add(R.id.my_question_container, fragment).commit();
    }

    @Event(R.id.my_question_back)
    private void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The first matching branch wins, so a login under REQUEST_LOGIN opens the publisher
        // instead of reaching onTokenSuccess.
        if (requestCode == QuestionFragment.REQUEST_LOGIN && data != null && resultCode != LoginActivity.RESULT_CLOSE) {// 登录后发布
            Intent intent = new Intent(this, PublishQuestionActivity.class);
            intent.putExtra("all_question", true);
            // 7 marks the publish screen; the branch below adds its "submit_question" result to
            // the list.
            startActivityForResult(intent, 7);
        } else if (requestCode == 7 && data != null) {
            fragment.addQuestion((CustomQuestion) data.getSerializableExtra("submit_question"));
        } else if (requestCode == QuestionFragment.REQUEST_QUESTION_DETAIL && MyQuestionFragment.dataChanged) {// 问答详情改动了回复数或采纳状态
            fragment.refreshList();
        } else if (resultCode == LoginActivity.RESULT_LOGIN) {// TokenHelper在本界面打开的登录, 请求码是页面的type
            fragment.onTokenSuccess(requestCode);
        }
    }
}
