// Stand-in for Google's Maps v1 add-on (a renderer; not served here). It draws no map: it is a
// ViewGroup that stands in a layout and keeps the overlays, centre and zoom that the app gives it.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The key is ignored.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    /**
     * Ignored here; Google's view shows zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /** Hands a tap at a point to the overlays, topmost first, as the map would. */
    public boolean tap(GeoPoint point) {
        for (int i = overlays.size() - 1; i >= 0; i--) {
            if (overlays.get(i).onTap(point, this)) {
                return true;
            }
        }
        return false;
    }

    /** Places a child view at a point of the map. */
    public static class LayoutParams extends FrameLayout.LayoutParams {
        public static final int BOTTOM_CENTER = 81;
        public GeoPoint point;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height, alignment);
            this.point = point;
        }
    }
}
