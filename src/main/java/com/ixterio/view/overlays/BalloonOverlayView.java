package com.ixterio.view.overlays;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixterio.client.R;
import com.google.android.maps.OverlayItem;

/**
 * A view representing a MapView marker information balloon.
 * <p>
 * The balloon content is inflated from layout/balloon_overlay.xml.
 * </p>
 * 
 * @see android.view.View
 */
public class BalloonOverlayView<Item extends OverlayItem> extends FrameLayout {

	/**
	 * The layout containing the main body of the balloon
	 */
	private LinearLayout layout;

	/**
	 * The embedded TextView to hold the balloon's title.
	 */
	private TextView titleTextView;

	/**
	 * The embedded TextView to hold the balloon's snippet text. This
	 * TextView may be invisible if the balloon's specified item has not
	 * Snippet text.
	 */
	private TextView snippetTextView;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context - The activity context.
	 * @param balloonBottomOffset - Not used; a fixed bottom padding of 37dp
	 * is applied instead.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);

		// The 37dp bottom padding converted to pixels, rounded to nearest. Example: density 1.5
		// gives 37 * 1.5 + 0.5 = 56.
		int padding_in_dp = 37;
		final float scale = getResources().getDisplayMetrics().density;
		int padding_in_px = (int) (padding_in_dp * scale + 0.5f);
		// Only the bottom padding is density-scaled; the side padding of 10 is in raw pixels.
		setPadding(10, 0, 10, padding_in_px);		

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating into layout attaches the balloon content to it, so v is layout itself and the
        // lookups below search inside it.
        View v = inflater.inflate(R.layout.balloon_overlay, layout);
		
		FrameLayout.LayoutParams params;
		
		titleTextView = (TextView)v.findViewById(R.id.balloon_item_title);
		snippetTextView = (TextView)v.findViewById(R.id.balloon_item_snippet);
		
		ImageView close = (ImageView)v.findViewById(R.id.close_img_button);
		close.setOnClickListener(new CloseImageClickedListener());
		
		params = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;		
		
		addView(layout, params);		
	}

	/**
	 * Sets/updates the data to be displayed by this overlay.
	 * 
	 * @param item - The item containing the data that should be
	 * displayed by this view.
	 */
	public void setData(Item item) {
		// Makes the body visible again, since the close button hides it and the same view is
		// reused for later items.
		layout.setVisibility(VISIBLE);
		// A null title or snippet hides its view; an empty string still shows an empty view.
		if (item.getTitle() != null) {
			titleTextView.setVisibility(VISIBLE);
			titleTextView.setText(item.getTitle());
		} else {
			titleTextView.setVisibility(GONE);
		}
		if (item.getSnippet() != null) {
			snippetTextView.setVisibility(VISIBLE);
			snippetTextView.setText(item.getSnippet());
		} else {
			snippetTextView.setVisibility(GONE);
		}
	}

	/**
	 * OnClickListener for the close image.
	 * Hides the body of this balloon.
	 */
	private class CloseImageClickedListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			layout.setVisibility(GONE);
		}
	}
}
