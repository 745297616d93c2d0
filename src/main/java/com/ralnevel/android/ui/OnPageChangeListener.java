package com.ralnevel.android.ui;

/**
 * Told by PageControl which page dot was tapped.
 */
public interface OnPageChangeListener {

	void onPageChange(int pageNo);
}
