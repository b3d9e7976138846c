/*
 * Wraps a question detail result: the fields inherited from ErrorCode, the question itself, and
 * the two prefixes that its relative photo and image paths are joined to.
 */
package com.taobao.openimui.entity;

import com.renvevik.android.entry.ErrorCode;

/**
 * 问题详情的返回结果
 */
public class QuestionBase extends ErrorCode {
    private CustomQuestion question;
    private String photoBase;// 用户头像路径前缀
    private String imageBase;// 图片路径前缀

    public CustomQuestion getQuestion() {
        return question;
    }

    public String getPhotoBase() {
        return photoBase;
    }

    public String getImageBase() {
        return imageBase;
    }
}
