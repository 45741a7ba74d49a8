package com.zentaro.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * The Class SplashActivity forwards to the main activity once the minimum
 * splash time has passed.
 * 
 */
public class SplashActivity extends Activity {

	
	/**
	 * The duration of the minimum time the splash is shown, in seconds
	 */
	private final static long SPLASH_DURATION = 0;
	public static final String TAG = "ZentaroActivity";
	
	/** flag to start the application only once. */
	private boolean applicationStarted = false;

	private long start_time;
	
	
	
	@Override
	public void onActivityResult(int requestCode, int responseCode, Intent data)
	{
		super.onActivityResult(requestCode, responseCode, data);
		SpSession.singleton().onActivityResult(requestCode, responseCode, data);
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		start_time = System.currentTimeMillis();
		
		this.startUpTaskFinish();
		
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.w("SplashActivity", "onMemoryLow");
	}
	
	@Override
	public void onPause() {
		super.onPause();
		SpSession.singleton().onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		SpSession.singleton().onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		
		super.onSaveInstanceState(outState);
		SpSession.singleton().onSaveInstanceState(outState);
	}
	
	
	/**
	 * Starts the main activity once and closes the splash.
	 */
	synchronized protected void startApplication() {

		if (!applicationStarted) {
			applicationStarted = true;
			Intent i = new Intent(this, Zentaro.class);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				i.putExtras(extras);
			}
			startActivity(i);
			finish();

		}
	}

	/**
	 * Waits out the rest of the splash duration, then starts the application.
	 */
	protected void startUpTaskFinish() {
		long delta = 1000 * SPLASH_DURATION - (System.currentTimeMillis() - start_time);
		
		if (delta > 0) {
			try {
				Thread.sleep(delta);
			} catch (InterruptedException e) {
				Log.e("splashActivity", "Interrupted", e);
			}
		}

		startApplication();
	
	}

}
