/*
 * Callback pair through which loaders deliver a parsed entity or a failure message.
 */
package com.zentaro.db;

public interface EntityListener {
	public void loaded(EntityMap body);
	public void loadedFail(String errorMessage);
}
