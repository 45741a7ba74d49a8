package com.zentaro.main;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): the local server, then the app from its launcher activity in
 * Robolectric; prints the screen it reaches and writes target/screen.png.
 * Its name keeps it out of the test run: `mvn -q test -Dtest=StartApp`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.startServer();
		try {
			Activity activity = AppHost.launch();
			System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
			System.out.println(AppHost.screen(activity));
			File png = new File("target/screen.png");
			AppHost.png(activity, png);
			System.out.println("PNG: " + png.getAbsolutePath());
		} finally {
			AppHost.stopServer();
		}
	}
}
