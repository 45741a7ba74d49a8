/*
 * Single no-argument callback, updateLanguage, for implementers to redo their language-dependent
 * content.
 */
package com.zentaro.utils;

public interface LanguageListener{
	public void updateLanguage();
}
