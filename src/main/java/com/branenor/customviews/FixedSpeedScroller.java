package com.branenor.customviews;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller whose scrolls always take the duration given to the constructor, whatever duration the
 * caller asks for. OnBoarding puts it into its ViewPager for a fixed page change speed.
 */
public class FixedSpeedScroller extends Scroller {

	private int mDuration;

	public FixedSpeedScroller(Context context, Interpolator interpolator, int duration) {
		super(context, interpolator);
		mDuration = duration;
	}

	@Override
	public void startScroll(int startX, int startY, int dx, int dy, int duration) {
		// The four-argument startScroll also ends here, so every scroll uses mDuration.
		super.startScroll(startX, startY, dx, dy, mDuration);
	}
}
