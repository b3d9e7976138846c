/*
 * Checks three helpers under Robolectric: BinaryCodec round trips, SharedPrefs typed storage, and
 * MediaPlayerUtils switching to a new voice file over a paused one.
 */
package com.renvevik.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Test
    public void binaryCodecRoundTripsChineseText() {
        String text = "我的问题: 为什么 sky 是蓝色?";
        // Mixes Chinese, ASCII letters, spaces and punctuation, so both kinds of character must
        // survive encoding and decoding.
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
        // The default's type decides which typed value is read back; a missing key gives the
        // default itself.
        assertEquals("值", SharedPrefs.get(context, "s", ""));
        assertEquals(7, SharedPrefs.get(context, "i", 0));
        assertEquals(true, SharedPrefs.get(context, "b", false));
        assertEquals(1.5f, SharedPrefs.get(context, "f", 0f));
        assertEquals(9L, SharedPrefs.get(context, "l", 0L));
        assertEquals("none", SharedPrefs.get(context, "missing", "none"));
        // A Double default is none of the five kinds stored above, so null comes back even though
        // key i exists.
        assertNull(SharedPrefs.get(context, "i", 2.0d));
    }

    @Test
    public void mediaPlayerPlaysANewSourceOverAPausedOne() {
        // a device's player throws on a call its state does not allow
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        for (String voice : new String[]{"/v1.wav", "/v2.wav"}) {
            // Both files get a 5000 ms duration and no preparation delay, so playback starts on
            // the next idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        MediaPlayerUtils.play("/v1.wav", null, false);
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayerUtils.pauseSilently();
        MediaPlayerUtils.play("/v2.wav", null, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("/v2.wav", MediaPlayerUtils.currentSource);
        assertTrue(MediaPlayerUtils.isPlaying());
        // currentSource shows the player state is static, so stopping leaves nothing playing for
        // later tests.
        MediaPlayerUtils.stop();
    }
}
