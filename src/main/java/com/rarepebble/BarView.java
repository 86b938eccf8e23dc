package com.rarepebble;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Basic graphical bar which shows amount of progress between 0% and 100% and shows overflow or
 * underflow in extra segments at either end.
 */
public class BarView extends LinearLayout {

	public BarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflate(context, R.layout.bar, this);
	}

	/**
	 * @param percent The fraction currently shown. 0-1 fills the bar, above 1
	 *         is displayed as over-full and below 0 as under-full.
	 * @param progressLevel Drawable level applied to the background of every
	 *         segment.
	 */
	public void setProgress(float percent, int progressLevel) {
		// The fraction is scaled to percent so the four segment weights are on a common 0-100
		// scale. For 1.25 the overflow weight is 25, filled is 100, and empty and underflow are 0.
		percent *= 100;
		setSegment(R.id.barOverflow, Math.max(0, percent - 100), progressLevel);
    setSegment(R.id.barEmpty, Math.max(0, Math.min(100, 100 - percent)), progressLevel);
		setSegment(R.id.barFilled, Math.max(0, Math.min(100, percent)), progressLevel);
		setSegment(R.id.barUnderflow, Math.max(0, -percent), progressLevel);

	}

	/**
	 * The weight is written into the existing layout params, so it only takes effect on the next
	 * layout pass.
	 */
	private void setSegment(int id, float weight, int progress) {
		View barSegment = findViewById(id);
		((LinearLayout.LayoutParams) barSegment.getLayoutParams()).weight = weight;
		barSegment.getBackground().setLevel(progress);
	}
}
