// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library), which can't be
// had: a vertical layout holding a header, the refreshable view and a footer. Pulling down while the
// view shows its top (or up while it shows its end) past the header's height and letting go starts a
// refresh and calls the OnRefreshListener2; onRefreshComplete hides the header again.
package com.handmark.pulltorefresh.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private static final float FRICTION = 2.0f;
    private final T refreshableView;
    private final LoadingLayout headerLayout, footerLayout;
    private final int loadingSize, touchSlop;
    private OnRefreshListener2<T> refreshListener;
    private OnAnimListener animListener;
    private float initialY;
    private boolean dragging, pullStart, refreshing;
    private int lastOffset;
    private ValueAnimator scrollAnimator;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        // The attrs reach only LinearLayout here, so the library's ptr XML attributes, such as
        // ptrMode and the header background, are not read.
        super(context, attrs);
        setOrientation(VERTICAL);
        loadingSize = (int) (60 * context.getResources().getDisplayMetrics().density);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        headerLayout = new LoadingLayout(context);
        footerLayout = new LoadingLayout(context);
        refreshableView = createRefreshableView(context);
        addView(headerLayout, new LayoutParams(-1, loadingSize));
        addView(wrapRefreshableView(context, refreshableView), new LayoutParams(-1, 0, 1));
        addView(footerLayout, new LayoutParams(-1, loadingSize));
        // header and footer lie outside the visible area until pulled in
        setPadding(0, -loadingSize, 0, -loadingSize);
    }

    protected abstract T createRefreshableView(Context context);

    protected View wrapRefreshableView(Context context, T view) {
        return view;
    }

    protected abstract boolean isReadyForPullStart();

    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener = listener;
    }

    public void setOnAnimListener(OnAnimListener listener) {
        animListener = listener;
    }

    public final ILoadingLayout getLoadingLayoutProxy() {
        return getLoadingLayoutProxy(true, true);
    }

    public final ILoadingLayout getLoadingLayoutProxy(boolean includeStart, boolean includeEnd) {
        final LoadingLayout start = includeStart ? headerLayout : null, end = includeEnd ? footerLayout : null;
        return new ILoadingLayout() {
            public void setLastUpdatedLabel(CharSequence label) {
                for (LoadingLayout l : new LoadingLayout[]{start, end}) if (l != null) l.setLastUpdatedLabel(label);
            }

            public void setPullLabel(CharSequence label) {
                for (LoadingLayout l : new LoadingLayout[]{start, end}) if (l != null) l.setPullLabel(label);
            }

            public void setRefreshingLabel(CharSequence label) {
                for (LoadingLayout l : new LoadingLayout[]{start, end}) if (l != null) l.setRefreshingLabel(label);
            }

            public void setReleaseLabel(CharSequence label) {
                for (LoadingLayout l : new LoadingLayout[]{start, end}) if (l != null) l.setReleaseLabel(label);
            }
        };
    }

    /** Ends a refresh: the header or footer slides out again. */
    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            headerLayout.show(LoadingLayout.PULL);
            footerLayout.show(LoadingLayout.PULL);
            smoothScrollTo(0);
        }
    }

    /** Scrolls this layout (the pull offset; negative shows the header) smoothly to the value. */
    public final void smoothScrollTo(int scrollValue) {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollAnimator = ValueAnimator.ofInt(getScrollY(), scrollValue).setDuration(200);
        scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                scrollTo(0, (Integer) animation.getAnimatedValue());
            }
        });
        scrollAnimator.start();
    }

    /** Tells the OnAnimListener when the content leaves its top (offset > 0) or comes back to it (0). */
    protected void listScrolled(int offset) {
        if ((offset == 0) != (lastOffset == 0) && animListener != null) {
            animListener.onAnim(offset);
        }
        lastOffset = offset;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = event.getY() - initialY;
                // No Mode is kept, so both pull directions work whenever the view is ready. In the
                // library, pulling works only from the start unless setMode says otherwise.
                if (!dragging && !refreshing && Math.abs(dy) > touchSlop) {
                    if (dy > 0 && isReadyForPullStart()) {
                        dragging = pullStart = true;
                    } else if (dy < 0 && isReadyForPullEnd()) {
                        dragging = true;
                        pullStart = false;
                    }
                    initialY = event.getY();
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                initialY = event.getY();
                return !refreshing && (isReadyForPullStart() || isReadyForPullEnd());
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    int offset = Math.round((initialY - event.getY()) / FRICTION);
                    offset = pullStart ? Math.min(offset, 0) : Math.max(offset, 0);
                    scrollTo(0, offset);
                    (pullStart ? headerLayout : footerLayout).show(Math.abs(offset) >= loadingSize
                            ? LoadingLayout.RELEASE : LoadingLayout.PULL);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (Math.abs(getScrollY()) >= loadingSize && refreshListener != null) {
                        refreshing = true;
                        (pullStart ? headerLayout : footerLayout).show(LoadingLayout.REFRESHING);
                        smoothScrollTo(pullStart ? -loadingSize : loadingSize);
                        if (pullStart) {
                            refreshListener.onPullDownToRefresh(this);
                        } else {
                            refreshListener.onPullUpToRefresh(this);
                        }
                    } else {
                        smoothScrollTo(0);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * This stub has only the two-way listener; the library also offers a single OnRefreshListener.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    public interface OnAnimListener {
        void onAnim(int offset);
    }

    /** The header or footer: its state's label over the last-updated label. */
    static class LoadingLayout extends LinearLayout {
        static final int PULL = 0, RELEASE = 1, REFRESHING = 2;
        private final CharSequence[] labels = {"下拉刷新", "松开刷新", "正在刷新..."};
        private final TextView labelView, updatedView;
        private int state;

        LoadingLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setGravity(Gravity.CENTER);
            // The header and footer show text only, while the library's also show an arrow or
            // spinner image beside the labels.
            labelView = new TextView(context);
            updatedView = new TextView(context);
            updatedView.setVisibility(GONE);
            addView(labelView);
            addView(updatedView);
            show(PULL);
        }

        void show(int newState) {
            state = newState;
            labelView.setText(labels[state]);
        }

        void setLabel(int which, CharSequence label) {
            labels[which] = label;
            show(state);
        }

        void setPullLabel(CharSequence label) {
            setLabel(PULL, label);
        }

        void setReleaseLabel(CharSequence label) {
            setLabel(RELEASE, label);
        }

        void setRefreshingLabel(CharSequence label) {
            setLabel(REFRESHING, label);
        }

        void setLastUpdatedLabel(CharSequence label) {
            updatedView.setText(label);
            updatedView.setVisibility(label == null ? GONE : VISIBLE);
        }
    }
}
