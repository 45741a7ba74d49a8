/*
 * Holds server error codes, the JSON key under which the server reports its error code, and the
 * minimum password length.
 */
package com.zentaro.utils;

public class Constants {
	public final static int ERROR_WRONG_USERNAME = 1032;
	// Server errors
	public final static String ERROR_FIELD = "errorCode";
	public final static int ERROR_USERNAME_EXISTS = 1003;
	public final static int ERROR_USERNAME_NOT_EXITS = 1001;
	public final static int PASSWORD_MINIMUM_LENGTH = 4;

	public static void main(String[] args) {

	}
}
