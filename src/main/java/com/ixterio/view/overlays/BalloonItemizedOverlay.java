package com.ixterio.view.overlays;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * Markers that show a balloon with the tapped item's title and snippet over the map; a tap on the
 * balloon calls onBalloonTap.
 */
public abstract class BalloonItemizedOverlay<Item extends OverlayItem> extends ItemizedOverlay<Item> {
	private final MapView mapView;
	private BalloonOverlayView<Item> balloonView;
	private int currentIndex;

	public BalloonItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(defaultMarker);
		this.mapView = mapView;
	}

	/**
	 * Called when the balloon of the item at index is tapped.
	 * @return true when the tap was handled
	 */
	protected boolean onBalloonTap(int index, Item item) {
		return false;
	}

	@Override
	protected final boolean onTap(int index) {
		// Kept so the shared balloon's click reports the item it shows now.
		currentIndex = index;
		Item item = getItem(index);
		// One balloon view is made on the first tap and reused after.
		if (balloonView == null) {
			balloonView = new BalloonOverlayView<Item>(mapView.getContext(), 0);
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The handler's return value is not used here.
					onBalloonTap(currentIndex, getItem(currentIndex));
				}
			});
		} else {
			// Taken off the map before being added again at the new point, as a view can have only
			// one parent.
			mapView.removeView(balloonView);
		}
		balloonView.setData(item);
		balloonView.setVisibility(View.VISIBLE);
		// Anchored bottom-centre at the item's point, so the balloon sits above the marker.
		mapView.addView(balloonView, new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		mapView.getController().animateTo(item.getPoint());
		// Claims the tap, so it goes no further.
		return true;
	}
}
