/*
 * Turns a click on a tagged view into an outgoing intent: onClick reads a type code and a url from
 * the view's tags and picks one action, which is an in-app web view, the browser, the dialer, a
 * mail app or a map. The url and type fields are overwritten on each click and then read by
 * openLink, openDialer and openEmail, so those helpers need onClick to have run first. When a link
 * opens in the web view with an empty label, openLink fills label from the module title and keeps
 * it for later clicks.
 */
package com.ralnevel.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;

public class AutoLinkClickListener implements View.OnClickListener {
	private String url;
	private String type;

	private Context context;
	private String label;
	private String moduleTitleString;

	public AutoLinkClickListener(Context context, int moduleTitleResource) {
		this.context = context;
		// The title string is read from the resource once, here.
		this.moduleTitleString = context.getString(moduleTitleResource);
	}

	public AutoLinkClickListener(Context context, String moduleTitleString) {
		this.context = context;
		this.moduleTitleString = moduleTitleString;
	}

	public AutoLinkClickListener(Context context, String moduleTitleString,
			String label) {
		this.context = context;
		this.label = label;
		this.moduleTitleString = moduleTitleString;

		if (TextUtils.isEmpty(label) && !TextUtils.isEmpty(moduleTitleString)) {
		}
	}

	@Override
	public void onClick(View v) {
		// Both tags must be set on the view before it is clicked, because toString on a missing
		// tag throws a NullPointerException.
		type = v.getTag(R.string.tag_type).toString(); // type as per api
		url = v.getTag(R.string.tag_url).toString();

		// Codes are compared as strings, and a code matched by no branch does nothing.
		if (type.equals("17")) {// twitter
			if (url.startsWith("@")) { // twitter handle
				// The handle, "@" included, is the format argument of twitter_handle_url.
				url = context.getString(R.string.twitter_handle_url, url);
			} else {
				// Drops a leading "#", e.g. "#food" becomes "food" for the search URL.
				String hashTag = url.replaceFirst("^#", "");
				url = context.getString(R.string.twitter_search_url, hashTag);
			}
			openLink();
		} else if (type.equals("3")) { // tel
			openDialer();
		} else if (type.equals("20")) { // secure url
			// This branch has no try block, so an ActivityNotFoundException from startActivity
			// reaches the caller.
			url = CommonUtil.getSecureUrl(url);

			Intent browserIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse(url));
			context.startActivity(browserIntent);
		} else if (type.equals("4")) {

			// Type 4 passes label as it is and skips the module-title fallback that openLink
			// applies.
			Intent intent = WebViewActivityNew.getIntent(context, url, label,
					true);
			context.startActivity(intent);
		} else if (
		type.equals("18") || type.equals("15") || type.equals("16")
				|| type.equals("21") || type.equals("22") || type.equals("24")
				|| type.equals("23")) { // URL
			openLink();
		} else if (type.equals("2")) { // email
			openEmail();
		} else if (type.equals("9")) {
			// The address goes in encoded as the map query, e.g. "geo:0,0?q=Main%20St%201".
			openAddress("geo:0,0?q=" + Uri.encode(url));
			// open address
		}
	}

	private void openAddress(String url) {
		try {
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// resolveActivity returns null when no installed app handles the geo URI.
			if (viewIntent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse(url)));
			} else {
				// no map app installed, fall back to the web map
				url = "https://maps.google.com/maps?q="
						+ url.substring(url.indexOf("=") + 1);
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
						.parse(url)));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void openLink() {

		if (TextUtils.isEmpty(label) && !TextUtils.isEmpty(moduleTitleString)) {
			// This writes the field, so the title stays as the label for every later link.
			label = moduleTitleString;
		}
		Intent intent = WebViewActivityNew.getIntent(context, url, label, true);
		context.startActivity(intent);
	}

	private void openDialer() {
		// ACTION_DIAL only fills in the dialer and does not place the call. A missing dialer app
		// is not caught.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + url));
		context.startActivity(callIntent);
	}

	private void openEmail() {

		// SENDTO with a mailto URI limits the choice to mail apps, and the case where none is
		// installed is caught below.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setData(Uri.parse("mailto:" + url));
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
