/*
 * Plain holder of scan session settings in public mutable fields. The context is held through a
 * WeakReference, so keeping this config does not keep a Context reachable.
 */
package com.belritra.engine;

import android.content.Context;

import com.belritra.camera.config.CameraConfigurator;
import com.belritra.picker.ScanSettings;

import java.io.File;
import java.lang.ref.WeakReference;

public class ScanSessionConfig {
  public String appKey;
  public String appSecret;
  public ScanSettings listener = null;
  public WeakReference<Context> context = null;
  public boolean enabled;
  public String sessionName;
  public File cacheDir;
  public CameraConfigurator scanConfig;
}
