/*
 * Response for posting a show comment, with the new comment in model.
 */
package com.renvevik.android.entry;

/**
 * 发表秀一秀评论的返回结果: 新评论
 */
public class AddShowCommentBase extends ErrorCode {
    private ShowComment model;

    public ShowComment getModel() {
        return model;
    }
}
