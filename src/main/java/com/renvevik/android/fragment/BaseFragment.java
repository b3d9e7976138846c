/*
 * Base fragment whose view comes from xUtils, which injects the @ContentView layout and the
 * @ViewInject fields.
 */
package com.renvevik.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

/**
 * 碎片基类: 注入@ContentView布局和控件
 */
public class BaseFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subclasses may use injected fields only from onViewCreated on, after this has returned.
        return x.view().inject(this, inflater, container);
    }
}
