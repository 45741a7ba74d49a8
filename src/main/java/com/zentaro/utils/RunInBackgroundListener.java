/*
 * Three callbacks an implementer supplies: start, the work itself, and finish.
 */
package com.zentaro.utils;

public interface RunInBackgroundListener{
	public void run();
	public void onFinish();
	public void onStart();
}
