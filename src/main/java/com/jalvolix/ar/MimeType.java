/*
 * Enum of two media kinds, each carrying the lowercase string that getDescription returns.
 */
package com.jalvolix.ar;

/**
 * Defines the type of Mime.
 *
 */
public enum MimeType {
	VIDEO("video"),

	APPLICATION("application");

	private final String description;

	MimeType(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
