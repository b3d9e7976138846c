/*
 * A plain TextView subclass that offers only the two-argument constructor that layout inflation
 * uses.
 */
package com.renvevik.android.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 显示表情文字的文本控件; 表情以unicode字符显示
 */
public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
