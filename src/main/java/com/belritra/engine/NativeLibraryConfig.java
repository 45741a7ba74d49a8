package com.belritra.engine;

/**
 * Name of the native library, defaults to "native".
 */
public class NativeLibraryConfig {
  /**
   * Public and mutable, so a new name has to be set before the library is loaded under it.
   */
  @SuppressWarnings("WeakerAccess") public static String libraryName = "native";
}
