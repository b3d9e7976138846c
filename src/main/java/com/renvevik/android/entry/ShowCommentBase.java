/*
 * Response listing the comments of a show as ShowComment entries.
 */
package com.renvevik.android.entry;

import java.util.List;

/**
 * 秀一秀评论列表的返回结果
 */
public class ShowCommentBase extends ErrorCode {
    private List<ShowComment> commentList;

    public List<ShowComment> getCommentList() {
        return commentList;
    }
}
