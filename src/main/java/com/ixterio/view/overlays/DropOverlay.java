/*
 * Map marker item that also carries its drop; the drop is null until setDrop is called after
 * construction.
 */
package com.ixterio.view.overlays;

import com.ixterio.model.APIDrop;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class DropOverlay extends OverlayItem {
	private APIDrop drop;

	public DropOverlay(GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
	
	public APIDrop getDrop() {
		return drop;
	}

	public void setDrop(APIDrop drop) {
		this.drop = drop;
	}
}
