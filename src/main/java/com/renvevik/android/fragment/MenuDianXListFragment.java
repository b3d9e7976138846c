/*
 * Side menu that lists the activity's pages by number; tapping one makes the DianXActivity jump to
 * that page.
 */
package com.renvevik.android.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renvevik.android.R;
import com.renvevik.android.activity.DianXActivity;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;
import java.util.List;

/**
 * 侧边栏的页目录: 点一页跳到那一页
 */
@ContentView(R.layout.fragment_menu_dianx)
public class MenuDianXListFragment extends BaseFragment {
    @ViewInject(R.id.page_list)
    private ListView pageList;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final DianXActivity activity = (DianXActivity) getActivity();
        // The list is built once from pages.size() when the view is created, so pages added later
        // appear only when the view is made again.
        List<String> names = new ArrayList<>();
        // Labels are 1-based while positions stay 0-based, so "第3页" is position 2 and calls
        // jumpToPage(2).
        for (int i = 0; i < activity.pages.size(); i++) {
            names.add("第" + (i + 1) + "页");
        }
        pageList.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, names));
        pageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.jumpToPage(position);
            }
        });
    }
}
