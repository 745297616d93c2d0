package com.ralnevel.android.ui;

import android.view.View;

/**
 * Told which link (a #hashtag, an @mention or a web address, as written) was tapped in a
 * LinkEnabledTextView.
 */
public interface TextLinkClickListener {

	void onTextLinkClick(View textView, String clickedString);
}
