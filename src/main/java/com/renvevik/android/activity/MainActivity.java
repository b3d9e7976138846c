/*
 * Hosts the book and community modules in one container and switches them with the tab group.
 * Results from screens opened here, such as show details and logins, go on to the community
 * module's question and show fragments. Its own permission path keeps a single PermissionListener
 * and passes the caller's request code through unchanged.
 */
package com.renvevik.android.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.widget.RadioGroup;

import com.renvevik.android.R;
import com.renvevik.android.fragment.ModuleBFragment;
import com.renvevik.android.fragment.ModuleCFragment;
import com.renvevik.android.fragment.ShowFragment;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;

import java.util.ArrayList;

/**
 * 主界面: 书本和社区两个模块
 */
@ContentView(R.layout.activity_main)
public class MainActivity extends BaseActivity {
    /**
     * Static so it can be read without a reference to this activity; set again on each create.
     */
    public static int screenWidth;
    @ViewInject(R.id.main_tabs)
    private RadioGroup tabs;
    private Fragment bookModule, communityModule;
    private PermissionListener permissionListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        bookModule = new ModuleBFragment();
        communityModule = new ModuleCFragment();
        // Both modules are added once and switched by hide and show, so each keeps its views and
        // state across tab changes.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.main_container, bookModule)
                .add(R.id.main_container, communityModule)
                .hide(communityModule)
                .commit();
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than the books tab shows the community module.
                boolean books = checkedId == R.id.tab_books;
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.show(books ? bookModule : communityModule).hide(books ? communityModule : bookModule).commit();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 秀一秀详情改动了点赞数或评论数
        if (requestCode == ShowFragment.REQUEST_SHOW_DETAIL && ShowFragment.needsRefresh) {
            ((ModuleCFragment) communityModule).getShowFragment().refreshShowList();
        }
        // TokenHelper在本界面打开的登录, 请求码是社区页面的type
        if (resultCode == LoginActivity.RESULT_LOGIN) {
            ((ModuleCFragment) communityModule).getQuestionFragment().onTokenSuccess(requestCode);
            ((ModuleCFragment) communityModule).getShowFragment().onTokenSuccess(requestCode);
        }
    }

    /**
     * Only one listener is kept; a later caller replaces the earlier one.
     */
    public void setOnPermissionResultListener(PermissionListener listener) {
        permissionListener = listener;
    }

    /**
     * Grants at once when every permission is already held, otherwise asks for them with the code.
     */
    public void requestPermissionList(ArrayList<String> permissions, int requestCode) {
        ArrayList<String> missing = missingPermissions(permissions);
        if (missing.isEmpty()) {
            // With no listener set, the immediate grant is dropped.
            if (permissionListener != null) {
                permissionListener.onPermissionGranted(requestCode);
            }
            return;
        }
        // The caller's code goes to the system and comes back unchanged in onPermissionGranted.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Every request code reaches the listener, after super has handled any BaseActivity
        // callback waiting on its own code.
        if (permissionListener == null) {
            return;
        }
        for (int result : grantResults) {
            // One refusal is enough; onPermissionDenied carries no request code.
            if (result != PackageManager.PERMISSION_GRANTED) {
                permissionListener.onPermissionDenied();
                return;
            }
        }
        permissionListener.onPermissionGranted(requestCode);
    }

    public interface PermissionListener {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied();
    }
}
