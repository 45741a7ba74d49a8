// Stand-in for the tile map's bitmap decoder interface (TileView-1.x-like; kept under its obfuscated name, the only one the code gives).
package com.e.d.c;

import android.content.Context;
import android.graphics.Bitmap;

public interface a_2 {
    /** The image for a tile or downsample path, or null when it can't be read. */
    Bitmap decode(String fileName, Context context);
}
