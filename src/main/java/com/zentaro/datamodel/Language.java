package com.zentaro.datamodel;

/**
 * A language the destination offers: its id (as the server's languageID), code ("en") and label.
 */
public class Language {

	private String id;
	private String code;
	private String label;

	public Language(String id, String code, String label) {
		this.id = id;
		this.code = code;
		this.label = label;
	}

	public String getId() {
		return id;
	}

	public String getCode() {
		return code;
	}

	public String getLabel() {
		return label;
	}
}
