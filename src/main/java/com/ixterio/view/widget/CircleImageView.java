/*
 * Clips the normal image drawing to the largest circle centred in the view, then draws the
 * optional border over the whole view without the clip.
 */
package com.ixterio.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows its image in a circle, with a border drawn over it.
 */
public class CircleImageView extends ImageView {
	private final Path circle = new Path();
	private Drawable border;

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setBorderDrawable(int resId) {
		border = getResources().getDrawable(resId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// For example, a 100 by 60 view gets a circle centred at (50, 30) with radius 30.
		int width = getWidth(), height = getHeight();
		// The path is reused on each draw and reset first, so it doesn't keep the circle from the
		// last size.
		circle.reset();
		circle.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(circle);
		super.onDraw(canvas);
		// The clip is restored before the border is drawn, so the border covers the full bounds,
		// corners included.
		canvas.restore();
		if (border != null) {
			border.setBounds(0, 0, width, height);
			border.draw(canvas);
		}
	}
}
