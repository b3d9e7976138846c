package com.renvevik.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void binaryCodecRoundTripsChineseText() {
        String text = "我的问题: 为什么 sky 是蓝色?";
        assertEquals(text, BinaryCodec.binaryToText(BinaryCodec.textToBinary(text)));
    }

    @Test
    public void sharedPrefsKeepsTypesAndRefusesOtherDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefs.put(context, "s", "值");
        SharedPrefs.put(context, "i", 7);
        SharedPrefs.put(context, "b", true);
        SharedPrefs.put(context, "f", 1.5f);
        SharedPrefs.put(context, "l", 9L);
        assertEquals("值", SharedPrefs.get(context, "s", ""));
        assertEquals(7, SharedPrefs.get(context, "i", 0));
        assertEquals(true, SharedPrefs.get(context, "b", false));
        assertEquals(1.5f, SharedPrefs.get(context, "f", 0f));
        assertEquals(9L, SharedPrefs.get(context, "l", 0L));
        assertEquals("none", SharedPrefs.get(context, "missing", "none"));
        assertNull(SharedPrefs.get(context, "i", 2.0d));
    }
}
