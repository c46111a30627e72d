// Stand-in for Google's Maps v1 add-on (a renderer; not served here): moves its MapView's centre
// and zoom.
package com.google.android.maps;

public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void setCenter(GeoPoint point) {
        mapView.center = point;
    }

    /**
     * Moves at once, unlike Google's animation.
     */
    public void animateTo(GeoPoint point) {
        mapView.center = point;
    }

    public int setZoom(int zoomLevel) {
        mapView.zoom = Math.max(1, Math.min(21, zoomLevel));
        return mapView.zoom;
    }
}
