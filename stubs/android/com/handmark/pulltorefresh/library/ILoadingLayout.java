// Stand-in for the Android-PullToRefresh library (com.handmark.pulltorefresh.library), which can't be
// had: the labels of the pull header and footer.
package com.handmark.pulltorefresh.library;

public interface ILoadingLayout {
    /**
     * The library's interface also declares setLoadingDrawable and setTextTypeface, which this
     * stub lacks.
     */
    void setLastUpdatedLabel(CharSequence label);

    void setPullLabel(CharSequence pullLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);

    void setReleaseLabel(CharSequence releaseLabel);
}
