/*
 * Detects an upward swipe. ACTION_DOWN stores the touch point, and on ACTION_UP onSwipeTop() runs
 * when the finger rose more than 50 dp and more than it moved sideways.
 */
package com.zalbevo.cubisdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that reports an upward swipe through onSwipeTop().
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

	private static final float SWIPE_DISTANCE_DP = 50;

	private final float swipeDistance;
	private float downX;
	private float downY;

	public OnSwipeTouchListener(Context context) {
		swipeDistance = SWIPE_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float up = downY - event.getY();
			// At density 2 the threshold is 100 px; a touch down at y=300 and up at y=100 rises
			// 200, which beats both 100 and a 10 px sideways drift.
			if (up > swipeDistance && up > Math.abs(event.getX() - downX))
				onSwipeTop();
		}
		return true;
	}

	public void onSwipeTop() {
	}
}
