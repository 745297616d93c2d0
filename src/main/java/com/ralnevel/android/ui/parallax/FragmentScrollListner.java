package com.ralnevel.android.ui.parallax;

import android.widget.AbsListView;

/**
 * Implemented by a screen with a parallax header over tabs: each tab reports its scrolling (its
 * list, or null for a scroll view, the scroll offset, its tab position and first visible item).
 */
public interface FragmentScrollListner {

	void onScroll(AbsListView view, int scrollY, int page, int firstVisibleItem);
}
