// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which can't be had:
// the members the app calls, a menu behind the content that the content slides away from.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The menu lies behind the content on the left, as wide as this view less the behind offset.
 * showMenu slides the content right by that width; showContent slides it back. With
 * TOUCHMODE_FULLSCREEN a drag to the right anywhere opens the menu and a drag to the left closes
 * it, except a drag that starts on an ignored view.
 */
public class SlidingMenu extends FrameLayout {
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_CONTENT = 1;
    private View menu, content;
    private int touchMode, shadowWidth, behindOffset;
    private boolean showing, dragAllowed;
    private float downX;
    private final List<View> ignoredViews = new ArrayList<>();
    /**
     * This stub always draws a fixed dark gradient as the shadow, while the library draws a shadow
     * only from a drawable given to setShadowDrawable.
     */
    private final GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x00000000, 0x66000000});

    public SlidingMenu(Context context) {
        super(context);
    }

    public void setTouchModeAbove(int mode) {
        touchMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setBehindOffsetRes(int resId) {
        behindOffset = getResources().getDimensionPixelSize(resId);
        requestLayout();
    }

    /**
     * SLIDING_CONTENT puts this view in place of the activity's content view and the content above
     * the menu.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        content = parent.getChildAt(0);
        parent.removeView(content);
        parent.addView(this);
        addView(content);
    }

    public void setMenu(int layoutResId) {
        if (menu != null) {
            removeView(menu);
        }
        menu = LayoutInflater.from(getContext()).inflate(layoutResId, this, false);
        menu.setVisibility(showing ? VISIBLE : INVISIBLE);
        addView(menu, 0);
    }

    public void addIgnoredView(View view) {
        ignoredViews.add(view);
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu() {
        showing = true;
        menu.setVisibility(VISIBLE);
        // The content jumps open at once here; the library's showMenu slides it open with an
        // animation.
        content.setTranslationX(menu.getLayoutParams().width);
        invalidate();
    }

    public void showContent() {
        showing = false;
        content.setTranslationX(0);
        menu.setVisibility(INVISIBLE);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (menu != null) {
            menu.getLayoutParams().width = MeasureSpec.getSize(widthMeasureSpec) - behindOffset;
            if (showing) {
                content.setTranslationX(menu.getLayoutParams().width);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return drag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return drag(ev) || dragAllowed;
    }

    /**
     * True once a drag far enough in the opening (or, when open, closing) direction has moved the
     * content.
     */
    private boolean drag(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragAllowed = touchMode == TOUCHMODE_FULLSCREEN && !inIgnoredView(ev);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragAllowed) {
            float dx = ev.getX() - downX;
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // The menu toggles in one step once the drag passes the touch slop. In the library,
            // the content follows the finger and settles open or closed on release.
            if (showing ? dx < -slop : dx > slop) {
                dragAllowed = false;
                if (showing) {
                    showContent();
                } else {
                    showMenu();
                }
                return true;
            }
        }
        return false;
    }

    private boolean inIgnoredView(MotionEvent ev) {
        Rect rect = new Rect();
        for (View view : ignoredViews) {
            view.getGlobalVisibleRect(rect);
            if (rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (showing && shadowWidth > 0) {
            int left = (int) content.getTranslationX();
            shadow.setBounds(left - shadowWidth, 0, left, getHeight());
            shadow.draw(canvas);
        }
    }
}
