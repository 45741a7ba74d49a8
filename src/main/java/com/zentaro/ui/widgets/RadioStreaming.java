/*
 * Fragment that streams audio from the URL in its param through StreamingMediaPlayer. It shows the
 * category icon, a progress bar and a play/pause button. onStart sets up playback by releasing any
 * earlier streamer and creating a new one, and onDestroy releases it again. If streaming fails to
 * start, a dialog appears whose button pops the back stack. The MediaPlayer listener methods only
 * log events or start the player they are given.
 */
package com.zentaro.ui.widgets;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zentaro.datamodel.Category;
import com.zentaro.main.R;
import com.zentaro.main.ResourceHelper;
import com.zentaro.net.StreamingMediaPlayer;
import com.zentaro.ui.ImageLoader;
import com.zentaro.ui.fragments.CategoryBaseFragment;

import java.io.IOException;

public class RadioStreaming extends CategoryBaseFragment implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener {

	/**
	 * Replaced on every onStart and set to null on release; the button handler reads it without a
	 * null check.
	 */
	StreamingMediaPlayer mediaStreamer;
	private MediaPlayer player;
	private SurfaceHolder holder;

	private static final String TAG = "RadioStreaming";

	public static CategoryBaseFragment newInstance(String param, String param2, Category category) {
		RadioStreaming fragment = new RadioStreaming();
		initialize(fragment, param, param2, category);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View fragmentView = inflater.inflate(R.layout.radio_streaming, container, false);

		ImageView imageView = (ImageView) fragmentView.findViewById(R.id.iRadio);
		ImageLoader.loadImage(this.getCategory().getIcon(), imageView);

		Button playBtn = (Button) fragmentView.findViewById(R.id.bPlayStop);
		playBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles playback and sets the button background to show what the next tap will
				// do.
				if (mediaStreamer.isPlaying()) {
					mediaStreamer.pause();
					((Button) v).setBackgroundResource(R.drawable.play_media);
				} else {
					mediaStreamer.start();
					((Button) v).setBackgroundResource(R.drawable.pause_media);
				}
			}
		});
		return fragmentView;
	}

	private void prepareAndPlay() {
		// getView() already holds the inflated layout here, because onStart runs after
		// onCreateView.
		ProgressBar pb = (ProgressBar) getView().findViewById(R.id.pbPercent);
		// Releasing first keeps a repeated onStart from leaving an earlier stream running.
		releaseMediaPlayer();
		mediaStreamer = new StreamingMediaPlayer(getActivity(), null, null, null, pb);
		String url = this.getParam();
		try {
			// The numbers 5208 and 216 are passed to startStreaming unchanged.
			mediaStreamer.startStreaming(url, 5208, 216);
		} catch (IOException e) {
			Log.e(TAG, "Error Play: " + e);
			// An IOException while starting is logged and shown as the connection error dialog.
			buildErrorPopup();
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		String errMsg = "";
		// Only the unknown-error-with-timeout pair gets a label; with what=1 and extra=-110 the
		// log reads "Error(1-110): Server TimeOut", and other codes log an empty message.
		if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN && extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT) {
			errMsg = "Server TimeOut";
		}
		Log.e(this.getClass().toString(), String.format("Error(%s%s): " + errMsg, what, extra));
		return true; // true if the method handled the error, false if it didn't
						// Returning false, or not having an OnErrorListener at
						// all, will cause the OnCompletionListener to be called.
	}

	public void onPrepared(MediaPlayer mp) {
		if (mp != null) {
			try {
				// Start failures are logged instead of being thrown back into the player callback.
				mp.start();
			} catch (Exception ex) {
				Log.e(TAG, "Start problem", ex);
			}
		}
	}

	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		Log.i(TAG, "Info:" + extra);
		// Returning false marks the info event as not handled.
		return false;
	}

	@Override
	public void onStart() {
		super.onStart();
		prepareAndPlay();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only destruction releases the streamer; onPause and onStop just call their super
		// methods, so playback is left running through them.
		releaseMediaPlayer();
	}

	private void buildErrorPopup() {
		// Builds and shows the dialog on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(getZentaro());
				alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
				alertDialog.setTitle(ResourceHelper.singleton().optI18nString("app_message_error_connection_issues"));
				alertDialog.setMessage(ResourceHelper.singleton().optI18nString("app_message_error_connection_problem"));
				alertDialog.setPositiveButton(ResourceHelper.singleton().optI18nString("sendAgainBtnKey"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// Confirming the dialog pops the back stack immediately, which leaves this
						// screen.
						getZentaro().getSupportFragmentManager().popBackStackImmediate();
					}
				});
				alertDialog.show();
			}
		});
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, final int percent) {
		Log.i(TAG, "Buffering. Percent:" + percent);
	}

	private void releaseMediaPlayer() {
		if (mediaStreamer != null) {
			// Interrupting the streamer and dropping the reference lets the next prepareAndPlay
			// build a fresh one.
			mediaStreamer.interrupt();
			mediaStreamer = null;
		}
	}
}
