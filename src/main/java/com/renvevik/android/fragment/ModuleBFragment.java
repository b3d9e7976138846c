package com.renvevik.android.fragment;

import com.renvevik.android.R;

import org.xutils.view.annotation.ContentView;

/**
 * 书本模块
 */
@ContentView(R.layout.fragment_module_b)
public class ModuleBFragment extends BaseFragment {
    public static final String EXTRA_BOOK_TYPE = "book_type";
}
