/*
 * A plain LinearLayout subclass for inflating from XML; it adds no behaviour of its own.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 开关按钮: 放一个开关的开和关两种文字和标记
 */
public class SwitchButtonView extends LinearLayout {
    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
