/*
 * Stores and reads single typed values in one private preferences file named share_data. put and
 * get pick the typed accessor from the runtime class of the value or the default, so a key must be
 * read with a default of the same type it was written with. Writes go through ApplyCompat, which
 * uses apply when the Editor has it and commit otherwise.
 */
package com.renvevik.android.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 轻量级存储
 *
 */
public class SharedPrefs {
    public final static String PREFS_NAME = "share_data";

    /**
     *
     * @param context 上下文环境
     * @param key 键
     * @param object 参数类型要和get方法的类型一致，否则取到的值为空
     */
    public static void put(Context context, String key, Object object) {
        // Types not listed below are stored as their toString text. A null object reaches that
        // toString call and throws NullPointerException.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        if (object instanceof String) {
            editor.putString(key, (String) object);
        } else if (object instanceof Integer) {
            editor.putInt(key, (Integer) object);
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object);
        } else if (object instanceof Float) {
            editor.putFloat(key, (Float) object);
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object);
        } else {
            editor.putString(key, object.toString());
        }
        ApplyCompat.applyOrCommit(editor);
    }

    /**
     * Example: after put(ctx, "n", 5), get(ctx, "n", 0) returns Integer 5. get(ctx, "n", "")
     * instead throws ClassCastException from getString, because the stored value is an int.
     */
    public static Object get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (defaultObject instanceof String) {
            return sp.getString(key, (String) defaultObject);
        } else if (defaultObject instanceof Integer) {
            return sp.getInt(key, (Integer) defaultObject);
        } else if (defaultObject instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultObject);
        } else if (defaultObject instanceof Float) {
            return sp.getFloat(key, (Float) defaultObject);
        } else if (defaultObject instanceof Long) {
            return sp.getLong(key, (Long) defaultObject);
        } else {
            // A null or other-typed default returns null without reading the file.
            return null;
        }
    }

    /**
     * 功能描述：移除保存的键值对
     *
     * @param context 环境上下文
     * @param key     键
     */
    public static void remove(Context context, String key) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(key);
        ApplyCompat.applyOrCommit(editor);
    }

    public static void clear(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        ApplyCompat.applyOrCommit(editor);
    }

    public static boolean contains(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return sp.contains(key);
    }

    public static Map<String, ?> getAll(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Per the SharedPreferences contract, the returned map must not be modified.
        return sp.getAll();
    }

    /**
     * Finds Editor.apply once by reflection when the class loads, so the lookup runs a single
     * time.
     */
    private static class ApplyCompat {

        private static final Method applyMethod = findApplyMethod();

        private static Method findApplyMethod() {
            try {
                return SharedPreferences.Editor.class.getMethod("apply");
            } catch (NoSuchMethodException unused) {
                // fall through
            }
            // A null method means apply was not found, and every write then falls back to commit.
            return null;
        }

        public static void applyOrCommit(SharedPreferences.Editor editor) {
            try {
                if (applyMethod != null) {
                    // apply queues the write and returns at once, while commit writes
                    // synchronously.
                    applyMethod.invoke(editor);
                    return;
                }
            } catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException unused) {
                // fall through
            }
            // Reached when apply is absent or invoking it threw; the edit is then committed
            // synchronously.
            editor.commit();
        }
    }
}
