package com.nordatra.video;

/**
 * Told when the layout or the page of EseeVideoContainer changes.
 */
public interface OnVideoChange {
	void onVideoPage(int pageCount, int currentPage, int screenMode);

	/**
	 * Called once for each page turn, as the page-turn test counts it.
	 */
	void onPageMove(int move, int pageCount, int currentPage, int screenMode);
}
