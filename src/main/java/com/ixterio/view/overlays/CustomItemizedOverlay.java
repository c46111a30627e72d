/*
 * Map overlay whose markers are DropOverlay items kept in overlayList. createItem and size expose
 * that list to the base class, and populate is called after each add so the base class picks up
 * the new item. Tapping a balloon finds the drop's location ID in locationList and opens that
 * venue's details.
 */
package com.ixterio.view.overlays;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.ixterio.activity.VenueDetailsActivity;
import com.ixterio.model.APIDrop;
import com.ixterio.model.APILocation;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class CustomItemizedOverlay extends BalloonItemizedOverlay<OverlayItem> {
	private ArrayList<DropOverlay> overlayList = new ArrayList<DropOverlay>();
	private Context context;
	private ArrayList<APILocation> locationList;
	private ArrayList<APIDrop> dropList;
	long startTime;
	int animationDuration = 700;
	int animating;

	public CustomItemizedOverlay(Drawable defaultMarker, MapView mapView, Context context, ArrayList<APILocation> locationList, ArrayList<APIDrop> dropList) {
		// boundCenterBottom anchors the marker image's bottom centre on each item's point.
		super(boundCenterBottom(defaultMarker), mapView);

		this.context = context;
		this.locationList = locationList;
		this.dropList = dropList;
		// populate runs here while overlayList is still empty.
		populate();
	}
	
	
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Markers are drawn without shadows
		if (!shadow)
			super.draw(canvas, mapView, false);
	}
	
	public void addOverlay(DropOverlay overlay) {
		overlayList.add(overlay);
		populate();
	}
	
	@Override
    protected OverlayItem createItem(int i) {
	    return overlayList.get(i);
    }
	
	@Override
    public int size() {
	    return overlayList.size();
    }
	
	protected boolean onBalloonTap(int index, OverlayItem item) {
		// Without both lists the tap is consumed and nothing is opened.
		if (locationList == null || dropList == null) {
			return true;
		}

		int dropLocationID = overlayList.get(index).getDrop().getLocationID();

		// The details screen opens only when a location with the drop's ID is in the list; with no
		// match the tap is still reported as handled.
		for (int i = 0; i < locationList.size(); i++) {
			if (locationList.get(i).getID() == dropLocationID) {
		        Intent intent = new Intent(context, VenueDetailsActivity.class);
		        intent.putExtra("active_tab", 1);
		        intent.putExtra("location_id", dropLocationID);
		        context.startActivity(intent);	
			}
		}
		
        return true;
    }
}
