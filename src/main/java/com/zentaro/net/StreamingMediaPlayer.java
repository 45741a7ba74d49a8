/*
 * Wraps one Android MediaPlayer that prepares a stream URL in the background. startStreaming
 * releases any earlier player, builds a new one with its prepared, buffering and error listeners,
 * and starts asynchronous preparation. The prepared flag, set only by the prepared callback, gates
 * start and isPlaying. playWhenPrepared records whether start or pause came last, so the callback
 * knows whether to begin playback. After interrupt, start and pause change only the flag until
 * startStreaming runs again.
 */
package com.zentaro.net;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;

/**
 * Plays an audio stream (a radio) from its URL. The optional views show the buffered share
 * (progressBar, textStreamed in kB of mediaLengthInKb) and are enabled once playback can start
 * (playButton, streamButton).
 */
public class StreamingMediaPlayer {

	private static final String TAG = "StreamingMediaPlayer";

	private final Context context;
	private final TextView textStreamed;
	private final View playButton;
	private final View streamButton;
	private final ProgressBar progressBar;
	private MediaPlayer mediaPlayer;
	/**
	 * False until the current player fires onPrepared; startStreaming and interrupt reset it, so
	 * start and isPlaying never reach an unprepared player.
	 */
	private boolean prepared = false;
	/**
	 * A pause during preparation clears this, so onPrepared enables the buttons but does not start
	 * playback.
	 */
	private boolean playWhenPrepared = true;
	private int mediaLengthInKb;

	public StreamingMediaPlayer(Context context, TextView textStreamed, View playButton, View streamButton,
			ProgressBar progressBar) {
		this.context = context;
		this.textStreamed = textStreamed;
		this.playButton = playButton;
		this.streamButton = streamButton;
		this.progressBar = progressBar;
	}

	/** Starts buffering mediaUrl; playback begins as soon as it is ready. */
	public void startStreaming(String mediaUrl, int mediaLengthInKb, int mediaLengthInSeconds) throws IOException {
		Log.d(TAG, "startStreaming: " + mediaUrl + " (" + mediaLengthInKb + " kB, " + mediaLengthInSeconds + " s)");
		this.mediaLengthInKb = mediaLengthInKb;
		// The earlier player is released first, so an old stream does not keep playing beside the
		// new one.
		interrupt();
		prepared = false;
		playWhenPrepared = true;
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				prepared = true;
				setEnabled(playButton);
				setEnabled(streamButton);
				if (playWhenPrepared) {
					mp.start();
				}
			}
		});
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (progressBar != null) {
					progressBar.setSecondaryProgress(percent);
				}
				if (textStreamed != null) {
					// Multiplies before dividing to keep integer precision, e.g. 4000 kB at 25
					// percent gives 4000 * 25 / 100 = 1000 " Kb".
					textStreamed.setText((StreamingMediaPlayer.this.mediaLengthInKb * percent / 100) + " Kb");
				}
			}
		});
		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Log.e(TAG, "Error " + what + "/" + extra);
				// Returning true marks the error as handled, so MediaPlayer does not go on to
				// report completion.
				return true;
			}
		});
		mediaPlayer.setDataSource(context, android.net.Uri.parse(mediaUrl));
		// Returns at once; if setDataSource above throws instead, mediaPlayer stays set but is
		// never prepared.
		mediaPlayer.prepareAsync();
	}

	private void setEnabled(View view) {
		if (view != null) {
			view.setEnabled(true);
		}
	}

	public boolean isPlaying() {
		return mediaPlayer != null && prepared && mediaPlayer.isPlaying();
	}

	public void start() {
		playWhenPrepared = true;
		// Before preparation only the flag changes, and onPrepared then starts playback.
		if (mediaPlayer != null && prepared) {
			mediaPlayer.start();
		}
	}

	public void pause() {
		playWhenPrepared = false;
		if (isPlaying()) {
			mediaPlayer.pause();
		}
	}

	/** Stops the stream and frees the player. */
	public void interrupt() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
			prepared = false;
		}
	}
}
