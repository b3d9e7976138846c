/*
 * Clears xUtils' stored application by reflection before the usual AppContext startup, so x.app()
 * returns the current test's application.
 */
package com.renvevik.android;

import org.xutils.x;

import java.lang.reflect.Field;

/**
 * Robolectric makes a new application for every test; xUtils keeps the first one it was given,
 * so each test's application is handed to it afresh.
 */
public class TestAppContext extends AppContext {
    @Override
    public void onCreate() {
        try {
            Field app = x.Ext.class.getDeclaredField("app");
            app.setAccessible(true);
            // The field is static, so the target object is null; clearing it lets the following
            // startup store this application.
            app.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
