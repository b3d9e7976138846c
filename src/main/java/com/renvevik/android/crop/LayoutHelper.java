/*
 * Sets fitsSystemWindows on the given root so its content is padded clear of the system bars.
 */
package com.renvevik.android.crop;

import android.widget.LinearLayout;

/**
 * Lays out the crop screen's root below the status bar.
 */
public class LayoutHelper {

    public static void apply(LinearLayout root) {
        root.setFitsSystemWindows(true);
    }
}
