// Stand-in for Couchbase Lite 1.x's AndroidContext: gives the store its files folder.
package com.couchbase.lite.android;

import android.content.Context;
import java.io.File;

public class AndroidContext {
    private final Context context;
    public AndroidContext(Context context) { this.context = context; }
    public File getFilesDir() { return context.getFilesDir(); }
}
