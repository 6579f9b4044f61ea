package com.nordatra.video;

import android.content.Context;

/**
 * The one pane of RecordVideoRenderer: an EseeVideo that keeps its own zoom and pan.
 */
public class RecordVideo extends EseeVideo {

	public boolean isrecord;
	/** Zoom committed at the end of a pinch, and the live zoom. */
	public float lscaleRate = 1, nscaleRate = 1;
	/** The pinch focus, in pixels until setScaleCenter makes it a fraction of the view. */
	public float centerX, centerY;
	/** Fling speed in pixels a second; the renderer keeps panning with it. */
	public float mLastSpeedX, mLastSpeedY;
	/** The point of the picture under the focus. */
	private float lastX, lastY;

	public RecordVideo(float x, float y, float w, float h, Context context, int index) {
		super(x, y, w, h, context, index);
	}

	/**
	 * Anchors the zoom at the point of the picture now under the focus.
	 */
	public void setScaleCenter(int width, int height) {
		// Divides the pixels in place, so call once per pinch; a second call divides again.
		centerX = centerX / width;
		centerY = centerY / height;
		// Picture point under the focus: window left plus focus times window width.
		lastX = scaletexturecoord[6] + centerX / nscaleRate;
		lastY = scaletexturecoord[7] + centerY / nscaleRate;
	}

	/**
	 * Moves the picture with the finger by dx, dy pixels.
	 */
	public void panVideo(float dx, float dy, int width, int height) {
		// Example: 120 pixels of 1200 at zoom 2 moves the anchor by 0.05.
		lastX = inside(lastX + dx / width / nscaleRate, centerX);
		lastY = inside(lastY + dy / height / nscaleRate, centerY);
	}

	/**
	 * The anchor moved so that the window it gives stays inside the picture.
	 */
	private float inside(float last, float center) {
		final float size = 1 / nscaleRate;
		// Clamps the window left to 0..1 - size. Example: size 0.5, center 0.5, last 0.1 gives
		// 0.25.
		return Math.max(0, Math.min(1 - size, last - center * size)) + center * size;
	}

	@Override
	void updateWindow() {
		lastX = inside(lastX, centerX);
		lastY = inside(lastY, centerY);
		scaletexturecoord = window(lastX - centerX / nscaleRate, lastY - centerY / nscaleRate,
				1 / nscaleRate);
	}
}
