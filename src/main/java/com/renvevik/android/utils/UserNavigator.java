/*
 * Starts UserPageActivity from the given context, with the user id as its only extra.
 */
package com.renvevik.android.utils;

import android.content.Context;
import android.content.Intent;

import com.renvevik.android.activity.UserPageActivity;

/**
 * 打开用户主页
 */
public class UserNavigator {

    public static void openUserPage(String userId, Context context) {
        Intent intent = new Intent(context, UserPageActivity.class);
        intent.putExtra(UserPageActivity.EXTRA_USER_ID, userId);
        context.startActivity(intent);
    }
}
