/*
 * Clicks are wired once in onFinishInflate, so the main button must be the first child in the
 * layout and children added later get no click handler. The shared open flag is flipped only by
 * toggle, which shows or hides all items together. onLayout places every item whether it is
 * visible or not, so opening the menu needs no new layout pass.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * 弧形菜单: 第一个子控件是右下角的主按钮, 点它展开或收起其余的菜单项; 菜单项排在以主按钮为圆心的四分之一圆弧上,
 * 点一项后收起并通知监听器(位置从0起).
 */
public class ArcMenu extends ViewGroup {
    /**
     * True while the items are visible; it starts false to match the GONE that onFinishInflate
     * sets on each item.
     */
    private boolean open;
    private OnMenuItemClickListener listener;

    public interface OnMenuItemClickListener {
        void onClick(View view, int pos);
    }

    public ArcMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        getChildAt(0).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        for (int i = 1; i < getChildCount(); i++) {
            // Copied to a final local so each listener reports its own position; child i is
            // position i - 1 because child 0 is the main button.
            final int pos = i - 1;
            View item = getChildAt(i);
            item.setVisibility(GONE);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The menu collapses before the listener runs, so the listener sees it already
                    // closed.
                    toggle();
                    if (listener != null) {
                        listener.onClick(v, pos);
                    }
                }
            });
        }
    }

    private void toggle() {
        open = !open;
        for (int i = 1; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(open ? VISIBLE : GONE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        // resolveSize with 0 takes the size only from an EXACTLY spec; AT_MOST and UNSPECIFIED
        // both give 0, so the menu needs a fixed width and height.
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View main = getChildAt(0);
        int centerX = getWidth() - main.getMeasuredWidth() / 2;
        int centerY = getHeight() - main.getMeasuredHeight() / 2;
        // The shorter side less the main button's larger side; a 300x400 menu with a 60x60 button
        // gets radius 240.
        int radius = Math.min(getWidth(), getHeight()) - Math.max(main.getMeasuredWidth(), main.getMeasuredHeight());
        layoutAt(main, centerX, centerY);
        int count = getChildCount() - 1;
        for (int i = 0; i < count; i++) {
            // From straight left (0) to straight up (pi / 2).
            double angle = count == 1 ? 0 : Math.PI / 2 * i / (count - 1);
            // The angles are spaced evenly: with three items they are 0, pi/4 and pi/2, so at
            // radius 240 the items sit at (cx - 240, cy), (cx - 169, cy - 169) and (cx, cy - 240);
            // a single item goes straight left.
            layoutAt(getChildAt(i + 1), centerX - (int) (radius * Math.cos(angle)),
                    centerY - (int) (radius * Math.sin(angle)));
        }
    }

    private void layoutAt(View child, int x, int y) {
        int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
        // Centers the child on (x, y) at its measured size; writing x - w / 2 + w rather than x +
        // w / 2 keeps odd widths exact.
        child.layout(x - w / 2, y - h / 2, x - w / 2 + w, y - h / 2 + h);
    }
}
