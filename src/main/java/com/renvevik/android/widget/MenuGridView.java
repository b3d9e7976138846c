/*
 * A GridView that measures at its full content height instead of as a scrolling viewport, and
 * drops move gestures so it cannot scroll by itself. A public flag marks the span between a
 * measure pass and the layout that follows it.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

public class MenuGridView extends GridView {
	/**
	 * Set true in onMeasure and cleared in onLayout, so it is true only between a measure pass and
	 * the next layout.
	 */
	public boolean isOnMeasure = false;

	public MenuGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MenuGridView(Context context) {
		super(context);
	}

	public MenuGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// measure with an effectively unbounded height so every row is shown
		int expandSpec = View.MeasureSpec.makeMeasureSpec(
				Integer.MAX_VALUE >> 2, View.MeasureSpec.AT_MOST);
		this.isOnMeasure = true;
		super.onMeasure(widthMeasureSpec, expandSpec);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// swallow move events so the grid itself never scrolls
		if (ev.getAction() == MotionEvent.ACTION_MOVE)
			return true;
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		this.isOnMeasure = false;
		super.onLayout(changed, l, t, r, b);
	}

}
