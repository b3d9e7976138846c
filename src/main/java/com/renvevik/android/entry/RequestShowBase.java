/*
 * One page of shows; each ShowInfo's image and photo paths need imageBase and userphotoBase as
 * prefixes.
 */
package com.renvevik.android.entry;

import java.util.List;

/**
 * 秀一秀列表的返回结果: 一页秀一秀和图片, 头像的地址前缀
 */
public class RequestShowBase extends ErrorCode {
    private List<ShowInfo> showList;
    private String imageBase;
    private String userphotoBase;

    public List<ShowInfo> getShowList() {
        return showList;
    }

    public String getImageBase() {
        return imageBase;
    }

    public String getUserphotoBase() {
        return userphotoBase;
    }
}
