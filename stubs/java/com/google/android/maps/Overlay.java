// Stand-in for Google's Maps v1 add-on (a renderer; not served here): something laid over a map.
// Nothing is drawn; a tap on the map is handed to onTap.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTap(GeoPoint point, MapView mapView) {
        return false;
    }
}
