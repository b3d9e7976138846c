/*
 * Plays one audio source at a time through a single static MediaPlayer shared by all callers, and
 * reports state and progress to the most recently given listener. play resets or replaces the
 * player, prepares asynchronously and starts on prepare. On completion the player is released and
 * the field cleared, so the next play creates a new one. Each play also schedules a 500 ms
 * progress task on one shared Timer, which calls onProgress with a 0 to 100 percent while playing.
 * stop releases the player; pause, pauseSilently and resume act on the current one.
 */
package com.renvevik.android.utils;

import android.media.MediaPlayer;
import android.text.TextUtils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class MediaPlayerUtils {
	private static MediaPlayer player;
	private static final String logTag = "MediaPlayerUtils";
	private static PlaybackListener listener;
	public static String currentSource;
	private static boolean notifyFlag;
	/**
	 * Shared across all plays. Nothing in this class cancels it, so tasks added by play stay
	 * scheduled on it.
	 */
	private static Timer progressTimer = new Timer();
	/**
	 * Set by resume and cleared by stop; play leaves it unchanged.
	 */
	public static boolean started = false;

	public interface PlaybackListener {
		void onStateChanged(boolean isPlaying);

		void onProgress(int percent);
	}

	static class ProgressTask extends TimerTask {
		@Override
		public void run() {
			// A player in an error state throws from isPlaying. The task replaces it with a fresh
			// idle player and reports nothing on that tick.
			if (null != player) {
				boolean playerState = false;
				try {
					playerState = player.isPlaying();
				} catch (IllegalStateException e) {
					player = new MediaPlayer();
				}
				if (playerState && null != listener) {
					int percent = getProgress();
					listener.onProgress(percent);
				}
			}
		}

	}

	public static void play(String source, PlaybackListener listener,
			boolean notify) {
		// A null or empty source returns before any state changes, keeping the previous listener
		// and player.
		if (TextUtils.isEmpty(source)) {
			return;
		}
		// The notify value is what onStateChanged receives on errors and on completion.
		notifyFlag = notify;
		MediaPlayerUtils.listener = listener;
		if (null == player) {
			player = new MediaPlayer();
		}
		boolean playerState = false;
		// isPlaying throws IllegalStateException when the player is in an error state. The player
		// is then replaced and the listener is told of a state change with notifyFlag.
		try {
			playerState = player.isPlaying();
		} catch (IllegalStateException e) {
			player = new MediaPlayer();
			if (null != MediaPlayerUtils.listener) {
				MediaPlayerUtils.listener.onStateChanged(notifyFlag);
			}
		}
		// A playing player is stopped, released and replaced, and any other is reset, since
		// setDataSource works only on an idle player.
		if (playerState) {
			try {
				player.stop();
				player.release();
				player = new MediaPlayer();
			} catch (Exception e) {
				if (null != MediaPlayerUtils.listener) {
					MediaPlayerUtils.listener.onStateChanged(notifyFlag);
				}
				player = new MediaPlayer();
			}
		}
		try {
			player.reset();
			player.setDataSource(source);
			// Playback begins in onPrepared after prepareAsync finishes, so play returns before
			// sound starts.
			player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

				@Override
				public void onPrepared(MediaPlayer mp) {
					mp.start();
				}
			});
			// Set before preparing, so it already names the new source even if the asynchronous
			// preparation later fails.
			currentSource = source;
			player.prepareAsync();
		} catch (Exception e) {
			if (null != MediaPlayerUtils.listener) {
				MediaPlayerUtils.listener.onStateChanged(notifyFlag);
			}
			e.printStackTrace();
		}
		if (null != player) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					// The finished player is released, and the shared field is cleared only if it
					// still points to that same player, so a newer player set by a later play is
					// kept.
					mp.release();
					if (player == mp) {
						player = null;
					}
					if (null != MediaPlayerUtils.listener) {
						MediaPlayerUtils.listener.onStateChanged(notifyFlag);
					}
				}
			});
		}
		MediaPlayerUtils.listener = listener;
		// Polling starts at once and repeats every 500 ms.
		progressTimer.schedule(new ProgressTask(), 0, 500);
	}

	public static int getProgress() {
		double percent = 0;
		try {
			if (null != player && player.isPlaying()) {
				long duration = player.getDuration();
				long currentPosition = player.getCurrentPosition();
				// Example: at 30000 ms of 120000 ms the ratio is 0.25, returned as 25. When
				// nothing is playing, the result is 0.
				percent = ((double) currentPosition) / duration;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return (int) (percent * 100);
	}

	public static void stop() {
		// The listener is notified with false whatever notifyFlag holds, before the player is
		// released.
		started = false;
		if (null != listener) {
			listener.onStateChanged(false);
		}
		try {
			if (null != player) {
				player.stop();
				if (null != player) {
					player.release();
				}
				player = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void pause() {
		if (null != listener) {
			// The listener is notified even when nothing is playing.
			listener.onStateChanged(notifyFlag);
		}
		if (null != player && player.isPlaying()) {
			player.pause();
		}
	}
	/**
	 * Works like pause, but makes no listener call and catches errors from the player.
	 */
	public static void pauseSilently() {
		try {
		if (null != player && player.isPlaying()) {
			player.pause();
		}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void resume() {
		try {
			if (null != player) {
				// start also resumes a paused player. started becomes true only if start does not
				// throw.
				player.start();
				started = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isPlaying() {
		if (null != player) {
			try {
				return player.isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	private static void validateSource(String source) {
		if (!TextUtils.isEmpty(source)) {
			File file = new File(source);
			if (!source.startsWith("http") && !file.exists()) {

			}
		}
	}

	/**
	 * Same check as isPlaying: true only while a player exists and reports playing.
	 */
	public static boolean isPlayerActive() {
		if (null != player) {
			try {
				return player.isPlaying();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
}
