/*
 * Builds one tappable contact-info row and routes taps on it. The tag type picks both the icon and
 * the action: email composer, dialer, map, or in-app web page. getActionbaleView inflates the row
 * and stores the type, id and screen title as tags on the clickable layout. It then attaches one
 * shared listener, which reads those tags back and calls the matching open helper. All fields are
 * static, so every later tap starts its activity from the context passed in the most recent call.
 */
package com.ralnevel.android.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;

public class InfoActionbaleView {

	/**
	 * Shared by every row built here and replaced on each call; the open helpers start activities
	 * from whichever context was passed last.
	 */
	private static Context context;
	private static String value;
	private static TextView title;
	private static ImageView iv;

	private static LinearLayout mainLayout;

	private static View view;

	/**
	 * tag_type must be non-null because equals is called on it. A type not listed below leaves the
	 * icon as inflated. The per-row values live only in the view tags, since the listener is
	 * shared by all rows.
	 */
	public static View getActionbaleView(Context ctx, String displayValue, String tag_type, String tag_id, String scrn_title) {
		context = ctx;
		value = displayValue;
		view = LayoutInflater.from(context).inflate(R.layout.info_iconable_item_1, null);
		title = (TextView) view.findViewById(R.id.txt_title);
		iv = (ImageView) view.findViewById(R.id.icon);
		mainLayout = (LinearLayout) view.findViewById(R.id.mainLayout);

		if (tag_type.equals("17")) { // twitter
			iv.setImageResource(R.drawable.info_twitter_icon);
		} else if (tag_type.equals("15")) { // facebook
			iv.setImageResource(R.drawable.info_facebook_icon);
		} else if (tag_type.equals("16")) { // linkedin
			iv.setImageResource(R.drawable.info_linkedin_icon);
		} else if (tag_type.equals("18")) { // google plus
			iv.setImageResource(R.drawable.info_g_plus_icon);
		} else if (tag_type.equals("2")) { // email
			iv.setImageResource(R.drawable.info_email_icon);
		} else if (tag_type.equals("3")) { // phone
			iv.setImageResource(R.drawable.info_phone_icon);
		} else if (tag_type.equals("14")) { // address
			iv.setImageResource(R.drawable.info_address_icon);
		} else if (tag_type.equals("4")) { // website
			iv.setImageResource(R.drawable.info_website_icon);
		}
		title.setText(value);
		// Each tag is keyed by a resource id so one view can hold all three; the listener reads
		// them back with the same keys.
		mainLayout.setTag(R.id.key_tag_type, tag_type);
		mainLayout.setTag(R.id.key_tag_id, tag_id);
		mainLayout.setTag(R.id.key_tag_title, scrn_title);
		mainLayout.setOnClickListener(info_tag_clickListener);
		return view;
	}

	private static View.OnClickListener info_tag_clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FlurryAgent.logEvent("AttendeeContactInfoTouchedNum");
			AnalyticsUtil.logEvent("AttendeeContactInfoTouchedNum");
			String tag_type = (String) v.getTag(R.id.key_tag_type);
			String id = (String) v.getTag(R.id.key_tag_id);
			String scrn_title = (String) v.getTag(R.id.key_tag_title);
			// Types "15", "16" and "18" open the id itself as a URL, as a website does, while "5"
			// shares the Twitter branch. A type with no case only logs the touch events.
			switch (tag_type) {
			case "2": // email
				openEmail(id);
				break;
			case "4": // Website
			case "15":
			case "16":
			case "18":
				openLink(id);
				break;
			case "3": // phone
				openDialer(id);
				break;
			case "14": // address
				openAddress(id, scrn_title);
				break;
			case "17": // twitter handle
			case "5":
				// A leading "@" is stripped to build a profile URL. Otherwise a leading "#" is
				// dropped and the rest goes to the search URL.
				if (id.startsWith("@")) {
					// For example "@food" becomes "food" and is formatted into the handle URL,
					// while "#food" or plain "food" both put "food" into the search URL.
					id = id.replaceFirst("@", "");
					id = context.getString(R.string.twitter_handle_url, id);
				} else {
					id = context.getString(R.string.twitter_search_url, id.replaceFirst("^#", ""));
				}
				openLink(id);
				break;
			}
		}
	};

	/**
	 * First tries any app that can view strRef directly. If none resolves, it keeps the text from
	 * the first "=" on, appends it to a map query and opens that in the web view. With no "=",
	 * substring throws and the catch below leaves nothing opened.
	 */
	private static void openAddress(String strRef, String scrn_title) {
		String strUri = null;
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strRef));
			if (intent.resolveActivity(context.getPackageManager()) != null) {
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(strRef)));
			} else {
				strRef = strRef.substring( strRef.indexOf("="));
				strUri = "https://www.google.com/maps?q=" + strRef;
				context.startActivity(WebViewActivityNew.getIntent(context, strUri, scrn_title, true));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Every link, social profiles included, opens in the in-app web view with no screen title.
	 */
	private static void openLink(String id) {
		context.startActivity(WebViewActivityNew.getIntent(context, id, null, true));
	}

	private static void openDialer(String id) {
		// ACTION_DIAL only fills the number into the dialer; the user still has to place the call.
		Intent callIntent = new Intent(Intent.ACTION_DIAL);
		callIntent.setData(Uri.parse("tel:" + id));
		context.startActivity(callIntent);

	}

	private static void openEmail(String id) {
		// ACTION_SENDTO with a mailto URI narrows handlers to email apps; if none exists the
		// exception is caught and logged.
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setData(Uri.parse("mailto:" + id));
		try {
			context.startActivity(i);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

}
