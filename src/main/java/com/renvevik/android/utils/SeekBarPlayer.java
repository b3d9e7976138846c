/*
 * Wraps one MediaPlayer per instance and keeps a SeekBar and a PlayerListener in step with it. A
 * timer task polls every 500 ms on the timer's thread and posts messages to a Handler. The Handler
 * reads position and duration on the looper of the thread that created the instance, then updates
 * the bar or reports the time. load prepares asynchronously; onPrepared then starts playback and
 * reports the duration. Buffering percent goes to the bar's secondary progress.
 */
package com.renvevik.android.utils;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class SeekBarPlayer implements MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {
	public MediaPlayer mediaPlayer;
	private SeekBar seekBar;
	private PlayerListener listener;
	private static final String logTag = "Player";
	private static final int MSG_PROGRESS = 0x01;
	private static final int MSG_TIME_CHANGE = 0x02;
	/**
	 * One timer per instance, cancelled only by release.
	 */
	private Timer timer = new Timer();

	TimerTask pollTask = new TimerTask() {

		@Override
		public void run() {
			if (null != mediaPlayer) {
				boolean playerState = false;
				try {
					// An error state makes isPlaying throw. The task builds a replacement with the
					// same stream type and listeners, so a later load has an idle player to reset.
					playerState = mediaPlayer.isPlaying();
				} catch (IllegalStateException e) {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					mediaPlayer.setOnBufferingUpdateListener(SeekBarPlayer.this);
					mediaPlayer.setOnPreparedListener(SeekBarPlayer.this);
					mediaPlayer.setOnCompletionListener(SeekBarPlayer.this);
				}
				// Progress is not pushed while the user holds the thumb, so a drag is not
				// overwritten mid-gesture.
				if (playerState && !seekBar.isPressed()) {
					handler.sendEmptyMessage(MSG_PROGRESS);// 发送消息
				}
				// Time updates are sent while playing whenever a listener is set, even while the
				// bar is pressed.
				if (null != listener && playerState) {
					handler.sendEmptyMessage(MSG_TIME_CHANGE);
				}
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mediaPlayer != null) {
				int position = mediaPlayer.getCurrentPosition();
				int duration = mediaPlayer.getDuration();
				switch (msg.what) {
				case MSG_PROGRESS:
					if (duration > 0) {
						// Scales position to the bar's range. With max 100, position 45000 and
						// duration 180000, it computes 4500000 / 180000 = 25. Multiplying before
						// dividing keeps the integer result from truncating to zero.
						seekBar.setProgress(seekBar.getMax() * position / duration);
					}
					break;
				case MSG_TIME_CHANGE:
					listener.onTimeChange(mediaPlayer.getCurrentPosition());
					break;
				}
			}
		}

	};

	/**
	 * Polling starts as soon as the instance is built, before any source is loaded. Until
	 * something plays, the task sends no messages.
	 */
	public SeekBarPlayer(final SeekBar seekBar, PlayerListener listener) {
		this.listener = listener;
		this.seekBar = seekBar;
		try {
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnBufferingUpdateListener(this);
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			Log.e("mediaPlayer", "error", e);
		}
		timer.schedule(pollTask, 0, 500);
	}

	/**
	 * Replaces the listener used by every callback here, not only the time updates.
	 */
	public void setOnTimeChangeListener(PlayerListener listener) {
		this.listener = listener;
	}

	public void load(String source) {
		try {
			// reset returns the player to idle, so a new source can be set whatever it held
			// before.
			mediaPlayer.reset();
			mediaPlayer.setDataSource(source);
			// Returns before preparation ends; onPrepared then starts playback.
			mediaPlayer.prepareAsync();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		} catch (IllegalStateException e1) {
			e1.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void pause() {
		if (null != mediaPlayer) {
			try {
				mediaPlayer.pause();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void play() {
		if (null != mediaPlayer) {
			try {
				mediaPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void setLooping(boolean state) {
		if (null != mediaPlayer) {
			try {
				mediaPlayer.setLooping(state);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Afterwards the field is null and the timer is cancelled. Messages then do nothing, and load
	 * fails inside its own catch.
	 */
	public void release() {
		timer.cancel();
		if (null != mediaPlayer) {
			try {
				mediaPlayer.stop();
				if (null != mediaPlayer) {
					mediaPlayer.release();
				}
				mediaPlayer = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		try {
			mp.start();
			// The duration is reported only after preparation, once the source's length is known.
			if (null != listener) {
				if (mediaPlayer != null) {
					listener.onReceivedDuration(mediaPlayer.getDuration());
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (null != listener) {
			listener.onCompletion();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		if (null != seekBar) {
			// The percent of the media buffered, from 0 to 100, is set directly as secondary
			// progress. It lines up with the primary progress only when the bar's max is 100.
			seekBar.setSecondaryProgress(percent);
		}
	}

	public interface PlayerListener {
		void onReceivedDuration(int duration);

		void onTimeChange(int time);

		void onCompletion();
	}

}
