/*
 * Drives PlayView, a voice player view, with ShadowMediaPlayer standing in for playback. It checks
 * the title and times, the play, replay, previous and next buttons, what completion does with and
 * without looping, and that the view's poll timer thread ends on stopPlay. idleFor pairs a real
 * sleep with an advance of the main looper's fake clock, so both the timer thread and the UI move
 * on.
 */
package com.renvevik.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.ServerTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayViewTest {
    /**
     * Only a key matched to the MediaInfo each test registers; ShadowMediaPlayer plays that info
     * instead of loading it.
     */
    private static final String URL = "http://res.eduapp.example/voice/track1.mp3";

    private int imageOf(PlayView view, int id) {
        // Gives the resource ID the drawable was made from, so icons compare against R.mipmap IDs.
        return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private String textOf(PlayView view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private void idleFor(long ms) throws InterruptedException {
        Thread.sleep(600); // the player's poll timer runs every 500 ms on its own thread
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesLoopsAndSkips() throws Exception {
        // 83500 ms is 83.5 seconds, shown as total 01:23 with the half second dropped.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(83500, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PlayView view = new PlayView(activity, null);
        final List<String> calls = new ArrayList<>();
        view.setOnPlayListener(new PlayView.OnPlayListener() {
            public void onPrevious() {
                calls.add("previous");
            }

            public void onNext() {
                calls.add("next");
            }
        });

        // Threads alive before playing, so the Timer thread started by playback can be told apart
        // at the end.
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        view.playVoice(URL, "第一课");
        idleFor(0);
        assertEquals("第一课", textOf(view, R.id.video_title));
        assertEquals("01:23", textOf(view, R.id.suny_total_time));
        // play_stop is the icon while playing, play_start while paused.
        assertEquals(R.mipmap.play_stop, imageOf(view, R.id.play_btn));

        idleFor(5000);
        // Five fake seconds in, the display only reads 00:05 after the timer's next poll, hence
        // waitFor.
        ServerTestBase.waitFor(() -> "00:05".equals(textOf(view, R.id.suny_play_time))); // the next poll

        view.findViewById(R.id.play_btn).performClick();
        assertEquals(R.mipmap.play_start, imageOf(view, R.id.play_btn));
        view.findViewById(R.id.play_btn).performClick();
        assertEquals(R.mipmap.play_stop, imageOf(view, R.id.play_btn));
        view.pause(); // as a host pauses it
        assertEquals(R.mipmap.play_start, imageOf(view, R.id.play_btn));
        view.findViewById(R.id.play_btn).performClick();

        view.findViewById(R.id.suny_play_replay).performClick();
        assertEquals(R.mipmap.play_replay_on, imageOf(view, R.id.suny_play_replay));
        // With loop on, completion does not call onNext, so calls stays empty.
        view.onCompletion();
        assertEquals(0, calls.size());
        view.findViewById(R.id.suny_play_replay).performClick();
        assertEquals(R.mipmap.play_replay_off, imageOf(view, R.id.suny_play_replay));
        // Loop off and 90 s past the 83.5 s end, the track completes and onNext fires once.
        idleFor(90000);
        assertEquals("[next]", calls.toString());

        view.findViewById(R.id.suny_play_pre_btn).performClick();
        // Previous and next buttons call the listener directly, with no wait.
        view.findViewById(R.id.suny_play_next_btn).performClick();
        assertEquals("[next, previous, next]", calls.toString());
        view.stopPlay();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-N, which is how the poll timer is found.
            if (!threads.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(2000); // the poll timer ends with the player
                assertFalse(thread.isAlive());
            }
        }
    }

    @Test
    public void loopSetBeforeTheFirstTrackRepeatsIt() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(83500, 0));
        PlayView view = new PlayView(Robolectric.buildActivity(Activity.class).setup().get(), null);
        view.findViewById(R.id.suny_play_replay).performClick();
        view.playVoice(URL, "第一课");
        // 90 s is past the 83.5 s track, so it only still plays if the loop set before playVoice
        // applied to it.
        idleFor(90000);
        view.findViewById(R.id.play_btn).performClick(); // pauses only while it still plays
        assertEquals(R.mipmap.play_start, imageOf(view, R.id.play_btn));
        view.stopPlay();
    }
}
