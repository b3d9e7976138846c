package com.renvevik.android.fragment;

import com.renvevik.android.R;

import org.xutils.view.annotation.ContentView;

/**
 * 社区模块
 */
@ContentView(R.layout.fragment_module_c)
public class ModuleCFragment extends BaseFragment {
}
