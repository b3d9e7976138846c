/*
 * Question list response: qList holds the CustomQuestion entries, and qImageBase and userPhotoBase
 * are the prefixes their image and photo paths need.
 */
package com.renvevik.android.entry;

import com.taobao.openimui.entity.CustomQuestion;

import java.util.List;

/**
 * 问答列表的返回结果
 */
public class AllQuestionBase extends ErrorCode {
    private List<CustomQuestion> qList;
    private String qImageBase;// 问题图片路径前缀
    private String userPhotoBase;// 用户头像路径前缀

    public List<CustomQuestion> getqList() {
        return qList;
    }

    public String getqImageBase() {
        return qImageBase;
    }

    public String getUserPhotoBase() {
        return userPhotoBase;
    }
}
