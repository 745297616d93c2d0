package com.ralnevel.android.ui;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CustomTextView that turns the #hashtags, @mentions and web addresses of its text into links
 * and tells its TextLinkClickListener which one was tapped.
 */
public class LinkEnabledTextView extends CustomTextView {

	private static final Pattern HASHTAG = Pattern.compile("#\\w+");
	private static final Pattern MENTION = Pattern.compile("@\\w+");

	private TextLinkClickListener listener;
	private final List<Object> links = new ArrayList<Object>();

	public LinkEnabledTextView(Context context) {
		super(context);
	}

	public LinkEnabledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnTextLinkClickListener(TextLinkClickListener listener) {
		this.listener = listener;
	}

	/** Shows this text with its links. */
	public void gatherLinksForText(String text) {
		setText(text == null ? "" : text);
		gatherLinksForText();
	}

	/** Makes links of the hashtags, mentions and web addresses in the current text. */
	public void gatherLinksForText() {
		links.clear();
		SpannableString text = new SpannableString(getText());
		String plain = text.toString();
		boolean found = false;
		for (Pattern pattern : new Pattern[] { Patterns.WEB_URL, HASHTAG, MENTION }) {
			Matcher m = pattern.matcher(plain);
			while (m.find()) {
				if (text.getSpans(m.start(), m.end(), LinkSpan.class).length > 0) {
					continue; // part of a link found before, e.g. an anchor inside an address
				}
				LinkSpan span = new LinkSpan(m.group());
				text.setSpan(span, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				links.add(span);
				found = true;
			}
		}
		if (found) {
			setText(text);
			if (!(getMovementMethod() instanceof LinkMovementMethod) && getLinksClickable()) {
				setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}

	/** Drops the links of the text shown before. */
	public void clearLinks() {
		links.clear();
		setText(getText().toString());
	}

	private class LinkSpan extends ClickableSpan {
		private final String value;

		LinkSpan(String value) {
			this.value = value;
		}

		@Override
		public void onClick(View widget) {
			if (listener != null) {
				listener.onTextLinkClick(widget, value);
			}
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
