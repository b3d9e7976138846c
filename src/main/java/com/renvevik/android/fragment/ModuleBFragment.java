/*
 * Start screen of the book module: it builds one button for the user's own shelf and one for each
 * shelf type. Each button launches its activity when tapped.
 */
package com.renvevik.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.renvevik.android.R;
import com.renvevik.android.activity.BookShelfActivity;
import com.renvevik.android.activity.ClassifyBookShelfActivity;
import com.renvevik.android.utils.ApiPaths;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

/**
 * 书本模块
 */
@ContentView(R.layout.fragment_module_b)
public class ModuleBFragment extends BaseFragment {
    /**
     * Intent extra key under which the chosen book type reaches ClassifyBookShelfActivity.
     */
    public static final String EXTRA_BOOK_TYPE = "book_type";
    /**
     * 详情页能打开的书本类型, 每种一个分类书架
     */
    private static final int[] SHELF_TYPES = {0, 1, 5};
    @ViewInject(R.id.module_b_entries)
    private LinearLayout entriesLayout;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The own-shelf button comes first, then the type buttons in SHELF_TYPES order.
        addEntry("我的书架", new Intent(getActivity(), BookShelfActivity.class));
        for (int type : SHELF_TYPES) {
            Intent intent = new Intent(getActivity(), ClassifyBookShelfActivity.class);
            intent.putExtra(EXTRA_BOOK_TYPE, type);
            // Labels are looked up by type value, so ApiPaths.stringTypeLabels needs at least six
            // entries to cover type 5.
            addEntry(ApiPaths.stringTypeLabels[type], intent);
        }
    }

    /**
     * The intent is final, so each button's click listener keeps its own intent.
     */
    private void addEntry(String title, final Intent intent) {
        Button button = new Button(getActivity());
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        entriesLayout.addView(button);
    }
}
