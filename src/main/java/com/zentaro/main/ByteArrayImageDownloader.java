/*
 * Declares a public class with no fields or methods.
 */
package com.zentaro.main;

public class ByteArrayImageDownloader {
}
