// Stand-in for Google's Maps v1 add-on (a renderer; not served here): an overlay of markers that
// keeps the items its subclass creates in populate() and hands a tap on one to onTap(index).
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0, n = size(); i < n; i++) {
            items.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    public Drawable getDefaultMarker() {
        return defaultMarker;
    }

    protected boolean onTap(int index) {
        return false;
    }

    /** A tap at exactly an item's point taps that item. */
    @Override
    public boolean onTap(GeoPoint point, MapView mapView) {
        for (int i = 0; i < items.size(); i++) {
            // Exact point only; Google's overlay hit-tests each marker's bounds.
            if (items.get(i).getPoint().equals(point)) {
                return onTap(i);
            }
        }
        return false;
    }
}
