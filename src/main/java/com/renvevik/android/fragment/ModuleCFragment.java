/*
 * Community screen that hosts the question and show fragments in two containers, switched by tabs,
 * plus buttons for the user's own questions and answers. Both child fragments are created and
 * added together in onViewCreated. A tab switch only changes visibility, so each child keeps its
 * state. onResume refreshes the question list when QuestionFragment.shouldRefresh is set, and the
 * getters give outside code the current children.
 */
package com.renvevik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import com.renvevik.android.R;
import com.renvevik.android.activity.MyQuestionActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 社区模块: 问答和秀一秀两个标签, 我的提问和我的回答入口
 */
@ContentView(R.layout.fragment_module_c)
public class ModuleCFragment extends BaseFragment {
    @ViewInject(R.id.community_tabs)
    private RadioGroup tabs;
    @ViewInject(R.id.question_container)
    private View questionContainer;
    @ViewInject(R.id.show_container)
    private View showContainer;
    private QuestionFragment questionFragment;
    private ShowFragment showFragment;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        questionFragment = new QuestionFragment();
        showFragment = new ShowFragment();
        getChildFragmentManager().beginTransaction()
                .add(R.id.question_container, questionFragment)
                .add(R.id.show_container, showFragment)
                .commit();
        // Initial visibility comes from the layout; this listener only reacts to later changes.
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than tab_question shows the show container.
                boolean question = checkedId == R.id.tab_question;
                questionContainer.setVisibility(question ? View.VISIBLE : View.GONE);
                showContainer.setVisibility(question ? View.GONE : View.VISIBLE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // 问答详情改动了回复数或采纳状态
        if (QuestionFragment.shouldRefresh && questionFragment != null) {
            questionFragment.refresh();
        }
    }

    public QuestionFragment getQuestionFragment() {
        return questionFragment;
    }

    public ShowFragment getShowFragment() {
        return showFragment;
    }

    @Event(R.id.my_questions)
    private void onMyQuestionsClick(View v) {
        openMyQuestions(MyQuestionFragment.MY_QUESTION_TYPE);
    }

    @Event(R.id.my_answers)
    private void onMyAnswersClick(View v) {
        openMyQuestions(MyQuestionActivity.MY_ANSWER_TYPE);
    }

    /**
     * Both buttons open MyQuestionActivity, which receives the list type under EXTRA_TYPE.
     */
    private void openMyQuestions(String type) {
        Intent intent = new Intent(getActivity(), MyQuestionActivity.class);
        intent.putExtra(MyQuestionActivity.EXTRA_TYPE, type);
        startActivity(intent);
    }
}
