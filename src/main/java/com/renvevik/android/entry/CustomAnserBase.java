/*
 * Response for one page of answers to a question, as CustomAnswer entries beside the error fields.
 */
package com.renvevik.android.entry;

import com.taobao.openimui.entity.CustomAnswer;

import java.util.List;

/**
 * 问题的回答列表(一页)
 */
public class CustomAnserBase extends ErrorCode {
    private List<CustomAnswer> answers;

    public List<CustomAnswer> getAnswers() {
        return answers;
    }
}
