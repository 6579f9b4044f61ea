/*
 * Callback with no arguments; LiveViewTest counts its calls on taps.
 */
package com.nordatra.video;

public interface ClickTitaniumListener {
	void clickListener();
}
