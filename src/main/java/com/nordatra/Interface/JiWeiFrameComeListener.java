package com.nordatra.Interface;

import com.nordatra.eseenet.model.MediaType;

/**
 * Gets each playback frame the connector hands out.
 */
public interface JiWeiFrameComeListener {
	/**
	 * Takes each frame in turn; GL calls made here must run on the GL thread.
	 */
	void onJiWeiFrameComeListener(MediaType frame);
}
