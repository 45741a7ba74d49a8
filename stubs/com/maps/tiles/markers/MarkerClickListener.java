// Stand-in for the tile map's marker listener (TileView-1.x-like, not served).
package com.maps.tiles.markers;

import android.view.View;

public interface MarkerClickListener {
    /** A marker view was tapped at x, y (view pixels). */
    void onMarkerTap(View view, int x, int y);
}
