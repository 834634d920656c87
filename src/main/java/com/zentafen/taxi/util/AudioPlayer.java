/*
 * Plays a local audio file through a shared MediaPlayer and animates a TextView while it plays.
 * playMusic resets the player and starts the file. playAudioAnimation starts a Timer that checks
 * the player every 500 ms and posts frame numbers to an AudioAnimationHandler, which sets the
 * speaker icon and the duration label. Starting a new animation first cancels the old timer and
 * replaces the handler. The player, the index counter, the timer and the handler are shared by the
 * timer thread and the handler's thread.
 */
package com.zentafen.taxi.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zentafen.taxi.CallTaxiApplication;
import com.zentafen.taxi.R;
import com.zentafen.taxi.model.MessageEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayer {
	private static final String TAG = "AudioPlayer";
	private MediaPlayer mMediaPlayer;
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Frame counter that cycles 0, 1, 2; it starts at 1, so the first tick shows frame 2.
	 */
	private int index = 1;
	private AudioAnimationHandler audioAnimationHandler;
	/**
	 * Caps the padding spaces in the duration label; the loops below stop after 17 spaces.
	 */
	private static final int MAX_VOICE_BG_LENGTH = 15;

	public AudioPlayer(MediaPlayer mMediaPlayer) {
		this.mMediaPlayer = mMediaPlayer;
	}

	public void playMusic(String path) {
		try {
			// 播放录音
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			mMediaPlayer.reset();
			File file = new File(path);
			FileInputStream fis = new FileInputStream(file);
			mMediaPlayer.setDataSource(fis.getFD());
			fis.close();

			mMediaPlayer.prepare();
			mMediaPlayer.start();
			mMediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
						}
					});
		} catch (FileNotFoundException fe) {
			// A missing file shows a custom toast, centred and offset 100 px down; the other
			// exceptions below are caught and playback just does not start.
			Toast toast = new Toast(CallTaxiApplication.getApplication()
					.getBaseContext());
			View view = LayoutInflater.from(
					CallTaxiApplication.getApplication().getBaseContext())
					.inflate(R.layout.toast, null);
			TextView message = (TextView) view.findViewById(R.id.message);
			message.setText("声音文件不存在！或SD卡不存在");
			toast.setView(view);
			toast.setGravity(Gravity.CENTER, 0, 100);
			toast.show();
			fe.printStackTrace();
		} catch (IllegalArgumentException e) {
		} catch (IllegalStateException e) {
		} catch (IOException e) {
		}
	}

	/**
	 * 播放音频时的动画
	 */
	public void playAudioAnimation(long voiceLength, final TextView v) {
		stopTimer();
		mTimer = new Timer();
		// The outgoing handler gets what=3, which its switch ignores, so the old label is left
		// unchanged.
		if (audioAnimationHandler != null) {
			Message message = new Message();
			message.what = 3;
			audioAnimationHandler.sendMessage(message);
		}
		audioAnimationHandler = new AudioAnimationHandler(voiceLength, v);
		mTimerTask = new TimerTask() {
			public boolean hasPlayed = false;

			@Override
			public void run() {

				if (mMediaPlayer.isPlaying()) {
					hasPlayed = true;
					// (1 + 1) % 3 = 2, then 0, 1, 2, 0… so frames 0 to 2 repeat while the player
					// plays.
					index = (index + 1) % 3;
					Message message = new Message();
					message.what = index;
					audioAnimationHandler.sendMessage(message);
				} else {
					// what=4 reaches the default branch, which shows the resting icon.
					Message message = new Message();
					message.what = 4;
					audioAnimationHandler.sendMessage(message);
					// The timer stops only after playback has been seen at least once, so ticks
					// before the player reports playing do not end the animation.
					if (hasPlayed)
						stopTimer();
				}
			}
		};
		// First tick is immediate, then every 500 ms on the Timer's background thread.
		mTimer.schedule(mTimerTask, 0, 500);
	}

	/**
	 * Same as the length-based version, but the label layout and icon side come from the entry's
	 * sender name.
	 */
	public void playAudioAnimation(MessageEntry entity, final TextView v) {
		stopTimer();
		mTimer = new Timer();
		if (audioAnimationHandler != null) {
			Message message = new Message();
			message.what = 3;
			audioAnimationHandler.sendMessage(message);
		}
		audioAnimationHandler = new AudioAnimationHandler(entity, v);
		mTimerTask = new TimerTask() {
			public boolean hasPlayed = false;

			@Override
			public void run() {

				if (mMediaPlayer.isPlaying()) {
					hasPlayed = true;
					index = (index + 1) % 3;
					Message message = new Message();
					message.what = index;
					audioAnimationHandler.sendMessage(message);
				} else {
					Message message = new Message();
					message.what = 4;
					audioAnimationHandler.sendMessage(message);
					if (hasPlayed)
						stopTimer();
				}
			}
		};
		mTimer.schedule(mTimerTask, 0, 500);
	}

	/**
	 * Cancels both the Timer and its task and clears the fields; it is also called from inside the
	 * running task once playback ends.
	 */
	private void stopTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}

	};

	/**
	 * Turns frame numbers into TextView updates on the thread whose Looper it was created on, not
	 * on the Timer thread. sb is the label built once in the constructor, and isleft picks the
	 * side of the icon.
	 */
	class AudioAnimationHandler extends Handler {
		TextView volume;

		public AudioAnimationHandler(long voiceLength, TextView v) {
			this.volume = v;
			this.isleft = true;
			sb = new StringBuilder();
			// A length of 5 gives 5 spaces and then 5''; a length of 40 stops at 17 spaces.
			for (int i = 0; i < voiceLength; i++) {
				sb.append(" ");
				if (i > MAX_VOICE_BG_LENGTH)
					break;
			}
			sb.append(voiceLength + "''");
		}

		public AudioAnimationHandler(MessageEntry entity, TextView v) {
			this.volume = v;
			// The "me" sender gets the length before the spaces and the icon on the right; any
			// other sender gets the spaces first and the icon on the left.
			if ("me".equals(entity.getName())) {
				this.isleft = false;
				sb = new StringBuilder();
				sb.append(entity.getVoiceLength() + "''");
				for (int i = 0; i < entity.getVoiceLength(); i++) {
					sb.append(" ");
					if (i > MAX_VOICE_BG_LENGTH)
						break;
				}
			} else {
				this.isleft = true;
				sb = new StringBuilder();
				for (int i = 0; i < entity.getVoiceLength(); i++) {
					sb.append(" ");
					if (i > MAX_VOICE_BG_LENGTH)
						break;
				}
				sb.append(entity.getVoiceLength() + "''");
			}
		}

		boolean isleft;
		StringBuilder sb;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Logger.e(TAG, "what = " + msg.what + "声音来源" + volume.toString());
			// 0 to 2 are animation frames, 3 leaves the view as it is, and anything else (4 from
			// the timer) shows the final resting icon.
			switch (msg.what) {
			case 0:
				if (this.isleft) {
					this.volume.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.voice_o1, 0, 0, 0);
					this.volume.setText(sb);
				} else {
					this.volume.setText(sb);
					this.volume.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.chatto_voice_playing_f1, 0);
				}
				break;
			case 1:
				if (this.isleft) {
					this.volume.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.voice_o2, 0, 0, 0);
					this.volume.setText(sb);
				} else {
					this.volume.setText(sb);
					this.volume.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.chatto_voice_playing_f2, 0);
				}
				break;
			case 2:
				if (this.isleft) {
					this.volume.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.voice_o3, 0, 0, 0);
					this.volume.setText(sb);
				} else {
					this.volume.setText(sb);
					this.volume.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.chatto_voice_playing_f3, 0);
				}
				break;
			case 3:
				break;
			default:
				if (this.isleft) {
					this.volume.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.voice_o3, 0, 0, 0);
					this.volume.setText(sb);
				} else {
					this.volume.setText(sb);
					this.volume.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.chatto_voice_playing, 0);
				}
				break;
			}
		}
	}
}
