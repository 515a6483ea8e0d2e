/*
 * Builds its controls in code, then drives one MediaPlayer through a load, prepare, play cycle in
 * which the prepared flag gates every call that needs a ready player. load creates the player or
 * resets the existing one before preparing it. onPrepared is reached from the async callback or
 * called directly, and it sizes the seek bar and starts playback. A Handler runnable polls the
 * position while playing and stops reposting once playback stops. Every path that ends playback
 * removes that runnable, and failures from either prepare path end in onError.
 */
package net.dorrilin.common.widget;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import net.dorrilin.common.PLLog;
import net.dorrilin.common.R;

/**
 * Plays one audio target (setTarget) with a play/pause button, the elapsed time, a seek bar and the
 * length. Playback starts as soon as the target is ready. In STREAM mode the target is prepared in
 * the background (a remote URL), otherwise at once (a local file). The MediaPlayer is released when
 * the view leaves its window; reset() and setTarget() make the player usable again.
 */
public class PLAudioPlayer extends LinearLayout implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum Mode {
		STREAM
	}

	private static final int PROGRESS_INTERVAL_MS = 250;

	private final ImageButton playButton;
	private final TextView currentText, totalText;
	private final SeekBar seekBar;
	/**
	 * Built with no Looper argument, so it posts to the looper of the thread that constructed the
	 * view.
	 */
	private final Handler handler = new Handler();

	private Mode mode;
	private Uri target;
	private MediaPlayer player;
	/**
	 * It is true only from onPrepared until the next stop, reset, load, error or detach. Seeking
	 * and play() check it because MediaPlayer throws IllegalStateException when used before
	 * preparation.
	 */
	private boolean prepared;

	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// isPlaying turns false on pause, stop or completion, so the runnable stops reposting
			// itself at that point.
			if (isPlaying()) {
				int position = player.getCurrentPosition();
				seekBar.setProgress(position);
				currentText.setText(formatTime(position));
				handler.postDelayed(this, PROGRESS_INTERVAL_MS);
			}
		}
	};

	public PLAudioPlayer(Context context) {
		this(context, null);
	}

	public PLAudioPlayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		playButton = new ImageButton(context);
		playButton.setImageResource(android.R.drawable.ic_media_play);
		playButton.setContentDescription(context.getString(R.string.audio));
		playButton.setEnabled(false);
		playButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPlaying())
					pause();
				else
					play();
			}
		});
		addView(playButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		currentText = new TextView(context);
		addView(currentText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		seekBar = new SeekBar(context);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// The updater's setProgress calls also reach this listener with fromUser false.
				// They must not seek, or playback would jump back.
				if (fromUser && prepared) {
					player.seekTo(progress);
					currentText.setText(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		// A width of 0 with weight 1 gives the seek bar whatever space the button and the two
		// labels leave.
		addView(seekBar, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		totalText = new TextView(context);
		addView(totalText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// target is still null here, so the play button starts disabled.
		showStopped();
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	/** Loads the audio at target and plays it once it is ready. */
	public void setTarget(Uri target) {
		this.target = target;
		load();
	}

	public boolean isPlaying() {
		// The short-circuit keeps player.isPlaying from being called on a missing or unprepared
		// player.
		return player != null && prepared && player.isPlaying();
	}

	/** Stops playing; the play button loads the target again. */
	public void stop() {
		if (player != null)
			player.stop();
		// A stopped MediaPlayer must be prepared again before start, so clearing this makes the
		// next play() go through load.
		prepared = false;
		handler.removeCallbacks(progressUpdater);
		playButton.setImageResource(android.R.drawable.ic_media_play);
	}

	/** Forgets the target and shows the player as new. */
	public void reset() {
		if (player != null)
			player.reset();
		prepared = false;
		target = null;
		handler.removeCallbacks(progressUpdater);
		showStopped();
	}

	private void load() {
		// A player released on detach is recreated here. An existing one is reset to idle so that
		// setDataSource is legal again.
		if (player == null) {
			player = new MediaPlayer();
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setOnPreparedListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		} else {
			player.reset();
		}
		prepared = false;
		showStopped();
		// The button stays disabled while preparing so that a tap cannot start a second load.
		playButton.setEnabled(false);
		currentText.setText(R.string.loading);
		try {
			player.setDataSource(getContext(), target);
			if (mode == Mode.STREAM) {
				// prepareAsync returns at once, and onPrepared arrives later through the listener.
				player.prepareAsync();
			} else {
				// When mode is not STREAM, including when setMode was never called, prepare blocks
				// until the player is ready and onPrepared is then called directly.
				player.prepare();
				onPrepared(player);
			}
		} catch (Exception e) {
			PLLog.printStackTrace(e);
			// Any failure, such as a bad URI or an IOException from prepare, goes through onError
			// so the controls reset and a toast is shown.
			onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void play() {
		if (prepared) {
			player.start();
			playButton.setImageResource(android.R.drawable.ic_media_pause);
			handler.post(progressUpdater);
		} else if (target != null) {
			load();
		}
	}

	private void pause() {
		player.pause();
		handler.removeCallbacks(progressUpdater);
		playButton.setImageResource(android.R.drawable.ic_media_play);
	}

	private void showStopped() {
		playButton.setImageResource(android.R.drawable.ic_media_play);
		// The button stays enabled after an error as long as a target exists, so a tap retries the
		// load.
		playButton.setEnabled(target != null);
		seekBar.setProgress(0);
		seekBar.setEnabled(false);
		currentText.setText(formatTime(0));
		totalText.setText("");
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		int duration = mediaPlayer.getDuration();
		// The duration is in milliseconds, the same unit as getCurrentPosition, so a progress
		// value is a playback position.
		seekBar.setMax(duration);
		seekBar.setEnabled(true);
		playButton.setEnabled(true);
		currentText.setText(formatTime(0));
		totalText.setText(formatTime(duration));
		// Playback always starts as soon as preparation finishes.
		play();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		handler.removeCallbacks(progressUpdater);
		playButton.setImageResource(android.R.drawable.ic_media_play);
		// The player stays prepared after completion, so the next tap on play restarts from the
		// beginning.
		seekBar.setProgress(seekBar.getMax());
		currentText.setText(formatTime(seekBar.getMax()));
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		prepared = false;
		handler.removeCallbacks(progressUpdater);
		showStopped();
		Toast.makeText(getContext(), R.string.audio_could_not_play, Toast.LENGTH_SHORT).show();
		// Returning true marks the error as handled, so MediaPlayer does not follow it with
		// onCompletion.
		return true;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		handler.removeCallbacks(progressUpdater);
		if (player != null) {
			// load builds a new player if the view is used again after re-attaching.
			player.release();
			player = null;
		}
		prepared = false;
	}

	/** Milliseconds as m:ss. */
	private static String formatTime(int millis) {
		// For example, 125000 ms is 125 s, shown as 2:05; leftover milliseconds are dropped, not
		// rounded.
		int seconds = millis / 1000;
		return String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
