/*
 * An audio control bar that inflates its own layout, hands a URL to a SeekBarPlayer and mirrors
 * playback in a title, elapsed and total time labels, a play/pause icon and a loop toggle. The
 * play button, seek bar and pause do nothing until playVoice has created a player, since each
 * checks for one first. The player reports times in milliseconds through PlayerListener, and they
 * are shown as mm:ss. Previous, next and completion without looping are forwarded to an
 * OnPlayListener, which can answer by calling playVoice with another URL.
 */
package com.renvevik.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renvevik.android.R;
import com.renvevik.android.utils.SeekBarPlayer;
import com.renvevik.android.utils.SeekBarPlayer.PlayerListener;

import java.util.List;

public class PlayView extends RelativeLayout implements PlayerListener {
	private TextView mTotalTime;
	private TextView mCurrentTime;
	private ImageView mPlayBtn;
	private ImageView mLoopBtn;
	private boolean loop = false;

	private SeekBar seekBar;
	private boolean flag_prepared = false;
	public static boolean flag_play = false;
	private List<String> urls;
	private TextView mVideoTitle;
	private SeekBarPlayer player;
	private int mIndex;
	private OnPlayListener mOnPlayListener;

	public PlayView(final Context context, AttributeSet attrs) {
		super(context, attrs);
		View view = LayoutInflater.from(context).inflate(R.layout.suny_player_control, this);
		mPlayBtn = (ImageView) view.findViewById(R.id.play_btn);
		mLoopBtn = (ImageView) view.findViewById(R.id.suny_play_replay);
		seekBar = (SeekBar) view.findViewById(R.id.suny_seekbar);
		mTotalTime = (TextView) view.findViewById(R.id.suny_total_time);
		mCurrentTime = (TextView) view.findViewById(R.id.suny_play_time);
		mVideoTitle = (TextView) view.findViewById(R.id.video_title);
		Click click = new Click();

		mLoopBtn.setOnClickListener(click);
		mPlayBtn.setOnClickListener(click);
		mLoopBtn.setImageResource(R.mipmap.play_replay_off);

		view.findViewById(R.id.suny_play_pre_btn).setOnClickListener(click);
		view.findViewById(R.id.suny_play_next_btn).setOnClickListener(click);

		if (loop) {
			mLoopBtn.setImageResource(R.mipmap.play_replay_on);
		} else {
			mLoopBtn.setImageResource(R.mipmap.play_replay_off);
		}
		seekBar.setOnSeekBarChangeListener(new SeekBarChangeEvent());

	}

	public void playVoice(String url, final String title) {
		mVideoTitle.setText(title);
		mPlayBtn.setImageResource(R.mipmap.play_stop);
			// An existing player is reused for the new URL; a new one is built only when none
			// exists or it has no MediaPlayer.
			if (player == null||player.mediaPlayer==null) {
				player = new SeekBarPlayer(seekBar, this);
			}
			player.load(url);
			// Looping is applied again after each load so the toggle state carries over to the new
			// track.
			player.setLooping(loop);
	}

	@Override
	public void onTimeChange(int time) {
		int seconds = time / 1000;
		mCurrentTime.setText(convertTimeToText(seconds));
	}

	@Override
	public void onReceivedDuration(int duration) {
		mTotalTime.setText(convertTimeToText(duration / 1000));
	}

	@Override
	public void onCompletion() {
		// With looping on, the track repeats and the listener is not asked to advance.
		seekBar.setProgress(0);
		if (mOnPlayListener != null&&!loop) {
			mOnPlayListener.onNext();
		}
	}

	/**
	 * Takes whole seconds; minutes are not wrapped into hours, e.g. 125 gives "02:05" and 3725
	 * gives "62:05".
	 */
	private String convertTimeToText(int time) {
		String result = "";
		int min = time / 60;
		int sec = time % 60;
		result = min < 10 ? "0" + min + ":" : min + ":";
		result += sec < 10 ? "0" + sec : "" + sec;
		return result;
	}

	class Click implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.suny_play_replay:
				loop = !loop;
				if(player!=null){
					player.setLooping(loop);
				}
				
				if (loop) {
					mLoopBtn.setImageResource(R.mipmap.play_replay_on);
				} else {
					mLoopBtn.setImageResource(R.mipmap.play_replay_off);
				}
				break;
			case R.id.play_btn:
				// Nothing loaded yet, so the press is ignored and the icon stays unchanged.
				if (player == null || player.mediaPlayer == null) {
					break;
				}
				if (player.mediaPlayer.isPlaying()) {
					player.pause();
					mPlayBtn.setImageResource(R.mipmap.play_start);
				} else {
					player.play();
					mPlayBtn.setImageResource(R.mipmap.play_stop);
				}

				break;
			case R.id.suny_play_pre_btn:
				if(mOnPlayListener != null){
					mPlayBtn.setImageResource(R.mipmap.play_stop);
					mOnPlayListener.onPrevious();
				}
				break;
			case R.id.suny_play_next_btn:
				if(mOnPlayListener != null){
					mPlayBtn.setImageResource(R.mipmap.play_stop);
					mOnPlayListener.onNext();
				}
				break;
			default:
				break;
			}
		}
	}

	public void pause() {
		if(player!=null&&player.mediaPlayer!=null&&player.mediaPlayer.isPlaying()){
			// Goes through the button's click handler so the player state and the play/pause icon
			// change together.
			mPlayBtn.performClick();
		}
	}

	class SeekBarChangeEvent implements SeekBar.OnSeekBarChangeListener {
		/**
		 * Target position in milliseconds, worked out while dragging and applied only when the
		 * drag ends.
		 */
		int seekPosition;

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			try {
				if(player!=null&&player.mediaPlayer!=null&&seekBar!=null){
					// Scales progress to the track length, e.g. progress 50 of max 100 on a 200000
					// ms track gives 100000 ms; multiplying first keeps the integer division from
					// rounding to zero.
					this.seekPosition = progress * player.mediaPlayer.getDuration()
					/ seekBar.getMax();	
				}
			} catch (Exception e) {
				// On any failure the previous seekPosition is kept.
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			if (player != null && player.mediaPlayer != null) {
				player.mediaPlayer.seekTo(this.seekPosition);
			}
		}
	}

	public void init() {
		// Only resets the displayed times and progress; the player itself is left untouched.
		mCurrentTime.setText("00:00");
		mTotalTime.setText("00:00");
		seekBar.setProgress(0);
	}

	public void stopPlay() {
		if (player != null) {
			// The reference is kept after release; playVoice builds a fresh player only if the old
			// one has no MediaPlayer.
			player.release();
		}
	}

	public void setOnPlayListener(OnPlayListener mOnPlayListener) {
		this.mOnPlayListener = mOnPlayListener;
	}

	public interface OnPlayListener {
		abstract void onPrevious();

		abstract void onNext();
	}
}
