/*
 * Starts MainActivity and checks that the screen width was recorded, that the books fragment shows
 * and that the community fragment is hidden. It then switches tabs and checks the reverse. On the
 * way it prints every visible text in the window and writes a PNG of the decor view to
 * target/start.png. NATIVE graphics mode lets drawing produce real pixels.
 */
package com.renvevik.android.activity;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.fragment.ModuleCFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: MainActivity against the server stand-in. Run alone (see README) it prints the
 * screen's texts and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest extends ServerTestBase {
    @Test
    public void startShowsBooksThenCommunity() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(MainActivity.screenWidth > 0);
        // Found by type among the attached fragments; both are expected to be present.
        Fragment books = null, community = null;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof ModuleBFragment) books = f;
            if (f instanceof ModuleCFragment) community = f;
        }
        assertTrue(books.isVisible() && community.isHidden());
        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // The bitmap takes the laid-out size of the decor view. FileOutputStream throws if the
        // target directory does not exist.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target", "start.png"))) {
            // PNG is lossless, so the quality argument has no effect here.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ((RadioButton) activity.findViewById(R.id.tab_community)).setChecked(true);
        // The tab change commits its fragment transaction asynchronously. Running pending
        // transactions first lets the visibility check see the switch.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(community.isVisible() && books.isHidden());
    }

    /**
     * Depth-first walk that prints non-empty TextView texts. A view that is not VISIBLE ends the
     * walk for its whole subtree, so hidden fragments print nothing.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
