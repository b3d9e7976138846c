/*
 * Base for every screen. onCreate prepares the context, a TokenHelper and the xUtils injection
 * that later subclass code relies on. requestPermission checks the permissions first and keeps one
 * pending callback, which onRequestPermissionsResult takes and clears. The callback can therefore
 * run at once or later, after the system dialog.
 */
package com.renvevik.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.renvevik.android.auth.TokenHelper;

import org.xutils.x;

import java.util.ArrayList;

/**
 * 所有界面的基类: 注入布局和控件, 权限申请, 登录跳转
 */
public class BaseActivity extends FragmentActivity {
    private static final int REQUEST_PERMISSIONS = 1000;
    protected Context mContext;
    protected TokenHelper mHelper;
    /**
     * Only one request waits at a time; a second request before the answer replaces this callback.
     */
    private PermissionCallback permissionCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mHelper = TokenHelper.create();
        // With the subclass's @ContentView, this sets the layout and fills @ViewInject fields and
        // @Event handlers, which is why subclasses touch their views only after super.onCreate.
        x.view().inject(this);
    }

    /**
     * Calls onGranted at once when every permission is held, otherwise asks for the missing ones.
     */
    public void requestPermission(ArrayList<String> permissions, boolean must, PermissionCallback callback) {
        ArrayList<String> missing = missingPermissions(permissions);
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        permissionCallback = callback;
        // Only the missing permissions are asked for: holding camera but not storage asks for
        // storage alone.
        ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQUEST_PERMISSIONS);
    }

    /**
     * The permissions of the list that are not held yet.
     */
    protected ArrayList<String> missingPermissions(ArrayList<String> permissions) {
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for other request codes, or with nothing pending, are left to subclasses.
        if (requestCode != REQUEST_PERMISSIONS || permissionCallback == null) {
            return;
        }
        PermissionCallback callback = permissionCallback;
        // Cleared before the callback runs, so a callback that starts a new request keeps its new
        // callback.
        permissionCallback = null;
        for (int result : grantResults) {
            // One refusal is enough to report onDenied; onGranted needs every result granted.
            if (result != PackageManager.PERMISSION_GRANTED) {
                callback.onDenied();
                return;
            }
        }
        callback.onGranted();
    }

    /**
     * The login screen answers with LoginActivity.RESULT_LOGIN or RESULT_CLOSE under the given
     * request code.
     */
    public void gotoLogin(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public interface PermissionCallback {
        void onGranted();

        void onDenied();
    }
}
