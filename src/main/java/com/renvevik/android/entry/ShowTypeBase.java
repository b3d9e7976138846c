/*
 * Response listing the show categories as ShowType entries.
 */
package com.renvevik.android.entry;

import java.util.List;

/**
 * 秀一秀分类列表的返回结果
 */
public class ShowTypeBase extends ErrorCode {
    private List<ShowType> types;

    public List<ShowType> getTypes() {
        return types;
    }
}
