/*
 * Contract for objects that hand out a SpiceManager on which network requests are run.
 */
package com.zentaro.main;

import com.octo.android.robospice.SpiceManager;

public interface RequestContextEnabled {
	public SpiceManager getSpiceManager();
}
