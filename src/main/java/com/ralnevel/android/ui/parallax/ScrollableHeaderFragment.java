package com.ralnevel.android.ui.parallax;

/**
 * A tab under a parallax header: when it is shown, it scrolls its content so it lines up with the
 * header (its height and current translation).
 */
public interface ScrollableHeaderFragment {

	void adjustScroll(int scrollHeight, int headerHeight);
}
