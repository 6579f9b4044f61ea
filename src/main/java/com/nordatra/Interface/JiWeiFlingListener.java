/*
 * Callback that carries a fling's two motion events and its velocities.
 */
package com.nordatra.Interface;

import android.view.MotionEvent;

public interface JiWeiFlingListener {
	void onJiWeiFlingListener(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY);
}
