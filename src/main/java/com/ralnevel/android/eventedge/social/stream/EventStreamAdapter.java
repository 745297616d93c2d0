/*
 * Binds a JSONArray of social stream feed items to list rows, inflating the row layout only when
 * no recycled view is offered and caching its child views in a ViewHolder. Each row's JSON fields
 * decide its texts, images, visibility and which of reply, report and favourite are enabled, and
 * posts with usr_id "0" are treated as admin posts. Clickable row views carry their list position
 * as a view tag, so the shared listeners read that position back and hand it to the owning
 * EventStreamFragment, which performs the action. getCount reads data directly, so setData must
 * supply an array before the list queries the adapter.
 */
package com.ralnevel.android.eventedge.social.stream;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List adapter for the social stream feed items.
 */
public class EventStreamAdapter extends BaseAdapter {

	/** Adapter data. */
	private JSONArray data;

	/** Layout inflater. */
	private LayoutInflater inflater;

	/** Context. */
	private Context context;
	/**
	 * Receives every row action (title, reply, report, favourite, image, hashtag, long click) as a
	 * list position.
	 */
	private EventStreamFragment fragment;

	/** Default images for media and profile pictures. */
	private Drawable defaultDrawable;
	/**
	 * Placeholder profile picture for admin posts, whose usr_id is "0".
	 */
	private Drawable defaultAdminDrawable;
	/**
	 * Placeholder profile picture for all other posts.
	 */
	private Drawable defaultUserDrawable;

	/**
	 * When this equals "anc", reporting and favouriting are turned off for every row.
	 */
	private String feedType;
	/**
	 * In detail view, items with p_id 0 are hidden and the reply control is disabled on every row.
	 */
	private boolean isDetailview;

	/**
	 * Base URL for thumbnails shown in rows; imageClickListener opens full images from a different
	 * path.
	 */
	private String mediaUrl;

	private Calendar calendar;

	/**
	 * Used to re-enable a favourite button 1500 ms after it is tapped.
	 */
	Handler handler = new Handler();

	/**
	 * When true, each bound row hides its favourite and reply controls.
	 */
	private boolean isFromUserGroupChat = false;

	/**
	 * Event name looked up once at construction and passed as the optString fallback for admin
	 * titles.
	 */
	private String defaultAdminName;
	/**
	 * Base URL that each row's "pic" file name is appended to.
	 */
	private String profilePicImageUrl;
	/**
	 * Scratch field overwritten on every bind; it only holds the movement method of the last row
	 * bound.
	 */
	private MovementMethod movementMethod;

	/**
	 * Child views found once at inflation and stored as the row's tag, so recycled rows skip
	 * findViewById.
	 */
	private static class ViewHolder {

		CustomTextView txtDate;
		CustomTextView txtTitle;
		LinkEnabledTextView txtFeed;
		CustomTextView txtCompany;
		CustomTextView txtJob;
		CustomTextView txtReplyCount;
		RoundedImageView profilePic;
		ImageView media;
		ImageView iv_favourite;
		LinearLayout lytReply;
		CustomTextView textReply;
		ImageView imgReport;
	}

	private View.OnClickListener onFeedClickedListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A tap on the feed text passes a null string and false, unlike a tapped link, which
			// passes the link text and true.
			fragment.hashTagClicked(v, null, false);
		}
	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			// Returning false reports the long click as not consumed.
			int pos = (Integer) v.getTag(com.facebook.R.id.homeAsUp);
			fragment.onLongClick(pos);
			return false;
		}
	};

	private TextLinkClickListener textLinkClickListener = new TextLinkClickListener() {

		@Override
		public void onTextLinkClick(View textView, String clickedString) {
			// Link text starting with "#" or "@" goes to the fragment as a tag; any other link
			// text is opened as a URL in WebViewActivityNew.
			if (clickedString.startsWith("#") || clickedString.startsWith("@")) {
				fragment.hashTagClicked(textView, clickedString, true);
			} else {
				fragment.startActivity(WebViewActivityNew.getIntent(fragment.getActivity(), clickedString, null, true));
			}
		}
	};

	private View.OnClickListener onTitleClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag(com.facebook.R.id.homeAsUp);
			fragment.onTitleClick(pos);
		}
	};

	private View.OnClickListener reportClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag(com.facebook.R.id.homeAsUp);
			fragment.report(pos);
		}
	};

	private View.OnClickListener imageClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag(com.facebook.R.id.homeAsUp);
			// The full-size URL is base URL plus media path plus the item's "media" name, and the
			// item's "feed" text is passed along with it.
			String image = data.optJSONObject(pos).optString("media");
			String text = data.optJSONObject(pos).optString("feed");
			fragment.openImage(UrlUtil.EE_BASE_URL + context.getString(R.string.social_stream_media_path) + image, text);
		}
	};

	private View.OnClickListener replyClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int pos = (Integer) v.getTag(com.facebook.R.id.homeAsUp);
			fragment.reply(pos);
		}
	};

	/**
	 * Constructor.
	 */
	public EventStreamAdapter(Context context, EventStreamFragment fragment, boolean isDetailview, String feedType) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.fragment = fragment;
		this.isDetailview = isDetailview;
		this.feedType = feedType;

		// Profile and thumbnail base URLs are built once here; getView only appends file names.
		profilePicImageUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.profile_image_path);

		mediaUrl = UrlUtil.EE_BASE_URL + context.getString(R.string.social_stream_media_thumbs_path);

		defaultDrawable = context.getResources().getDrawable(R.drawable.social_feed_default_back);
		defaultAdminDrawable = context.getResources().getDrawable(R.drawable.app_launcher_flat);
		defaultUserDrawable = context.getResources().getDrawable(R.drawable.default_people);

		defaultAdminName = EventDAO.getEventName(context, EventEdgeApplication.EVENT_ID);

	}

	
	@Override
	public int getCount() {
		return data.length();
	}

	
	@Override
	public Object getItem(int position) {
		return data.optJSONObject(position);
	}

	
	@Override
	public long getItemId(int position) {
		// Returns the item's feed_id, or 0 when there is no array, no object at that position or
		// no feed_id key.
		return (data != null && data.optJSONObject(position) != null) ? data.optJSONObject(position).optLong("feed_id") : 0;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {

			holder = new ViewHolder();
			// Inflated without a parent, so the row is not attached here; the list attaches the
			// returned view.
			convertView = inflater.inflate(R.layout.social_feed_item, null);

			holder.txtTitle = (CustomTextView) convertView.findViewById(R.id.txtTitle);
			holder.txtFeed = (LinkEnabledTextView) convertView.findViewById(R.id.txtDetail);
			holder.txtDate = (CustomTextView) convertView.findViewById(R.id.txtDate);
			holder.txtReplyCount = (CustomTextView) convertView.findViewById(R.id.replyCount);
			holder.txtJob = (CustomTextView) convertView.findViewById(R.id.txtSubTitle1);
			holder.txtCompany = (CustomTextView) convertView.findViewById(R.id.txtSubTitle2);
			holder.profilePic = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
			holder.iv_favourite = (ImageView) convertView.findViewById(R.id.iv_favourite);
			holder.lytReply = (LinearLayout) convertView.findViewById(R.id.lytReply);
			holder.textReply = (CustomTextView) convertView.findViewById(R.id.textReply);
			holder.imgReport = (ImageView) convertView.findViewById(R.id.iv_report);
			holder.media = (ImageView) convertView.findViewById(R.id.imgPhoto);

			convertView.setTag(holder);

		} else {

			holder = (ViewHolder) convertView.getTag();
		}

		// Any exception while binding is printed and the possibly half-bound view is still
		// returned.
		try {

			final JSONObject currentObject = data.optJSONObject(position);

			// Only in detail view is a p_id 0 item hidden; it still counts in getCount and simply
			// takes no space.
			if (isDetailview && currentObject.optInt("p_id") == 0) {
				convertView.findViewById(R.id.root).setVisibility(View.GONE);
			} else {

				convertView.findViewById(R.id.root).setVisibility(View.VISIBLE);
				final String userId = currentObject.optString("usr_id");

				if (userId.equals("0")) {
					holder.txtTitle.setText(currentObject.optString("usr_nm", defaultAdminName));
					// optString returns "" for a missing key and "null" for a JSON null, so both
					// cases fall back to the ss_admin string.
					if (TextUtils.isEmpty(currentObject.optString("usr_nm")) || currentObject.optString("usr_nm").equalsIgnoreCase("null")) {
						holder.txtTitle.setText(fragment.getString(R.string.ss_admin));
					}
				} else {
					holder.txtTitle.setText(currentObject.optString("usr_nm", ""));
				}

				// Setting Job Title
				if (!TextUtils.isEmpty(currentObject.optString("job_title"))) {
					holder.txtJob.setText(currentObject.optString("job_title"));
					holder.txtJob.setVisibility(View.VISIBLE);
				} else {
					holder.txtJob.setVisibility(View.GONE);
				}
				// Setting Company
				if (!TextUtils.isEmpty(currentObject.optString("company"))) {
					holder.txtCompany.setText(currentObject.optString("company"));
					holder.txtCompany.setVisibility(View.VISIBLE);
				} else {
					holder.txtCompany.setVisibility(View.GONE);
				}

				holder.txtCompany.setText(currentObject.optString("company"));

				if (!TextUtils.isEmpty(currentObject.optString("feed"))) {
					holder.txtFeed.setVisibility(View.VISIBLE);

					holder.txtFeed.clearLinks();
					// The text shown is an optional reply prefix, one separating space, then the
					// feed text.
					StringBuffer stringBuffer = new StringBuffer();
					String replyProfielName = null;
					// p_profile_id 0 takes the name from admin_nm; otherwise the name comes from
					// SocailStreamActivity.profileHashMap and the prefix is added only when that
					// entry exists and is not empty.
					if (currentObject.optInt("p_profile_id") == 0) {
						// The prefix is a space, ss_re, the name and two spaces; with a
						// 4-character ss_re and a 3-character name it is 10 characters long.
						replyProfielName = " " + fragment.getString(R.string.ss_re) + currentObject.optString("admin_nm") + "  ";
						stringBuffer.append(replyProfielName);
						stringBuffer.append(" ");
					} else {
						if (SocailStreamActivity.profileHashMap != null && SocailStreamActivity.profileHashMap.size() > 0 && SocailStreamActivity.profileHashMap.containsKey(currentObject.optInt("p_profile_id")) && !TextUtils.isEmpty(SocailStreamActivity.profileHashMap.get(currentObject.optInt("p_profile_id")))) {
							replyProfielName = " " + fragment.getString(R.string.ss_re) + SocailStreamActivity.profileHashMap.get(currentObject.optInt("p_profile_id")) + "  ";
							stringBuffer.append(replyProfielName);
							stringBuffer.append(" ");
						}
					}
					stringBuffer.append(currentObject.optString("feed"));
					// clearLinks above drops links left from a recycled row, and
					// gatherLinksForText here must follow setText so links are found in the new
					// text.
					holder.txtFeed.setOnTextLinkClickListener(textLinkClickListener);
					holder.txtFeed.setText(stringBuffer.toString());
					holder.txtFeed.gatherLinksForText();

					movementMethod = holder.txtFeed.getMovementMethod();
					// LinkMovementMethod is installed only if links are clickable and it is not
					// already set, so taps on links reach the listener.
					if ((movementMethod == null || !(movementMethod instanceof LinkMovementMethod)) && holder.txtFeed.getLinksClickable()) {
						holder.txtFeed.setMovementMethod(LinkMovementMethod.getInstance());
					}

					// All styles span offsets 0 to the prefix length, so the separating space and
					// the feed text keep the default style; in the 10-character example offsets 0
					// to 10 are styled.
					if (!TextUtils.isEmpty(replyProfielName)) {
						Spannable wordtoSpan = new SpannableString(holder.txtFeed.getText());

						wordtoSpan.setSpan(new StyleSpan(Typeface.NORMAL), 0, replyProfielName.length(), 0);
						wordtoSpan.setSpan(new ForegroundColorSpan(Color.BLACK), 0, replyProfielName.length(), 0);

						wordtoSpan.setSpan(new BackgroundColorSpan(0xffececec), 0, replyProfielName.length(), 0);

						wordtoSpan.setSpan(new RelativeSizeSpan(0.8f), 0, replyProfielName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

						holder.txtFeed.setText(wordtoSpan);
					}
				} else {
					holder.txtFeed.setVisibility(View.GONE);
				}

				if (!TextUtils.isEmpty(currentObject.optString("pic"))) {

					// The placeholder shown is the admin one for usr_id "0" and the user one
					// otherwise.
					EventEdgeApplication.mImageLoader.get(profilePicImageUrl + currentObject.optString("pic"), holder.profilePic, (currentObject.optString("usr_id").equalsIgnoreCase("0") ? defaultAdminDrawable : defaultUserDrawable));

					if (TextUtils.isEmpty(currentObject.optString("feed"))) {
						holder.txtFeed.setVisibility(View.GONE);
					}

				} else {

					// Rows without a pic still make a loader call, with a null URL and the same
					// placeholder choice.
					EventEdgeApplication.mImageLoader.get(null, holder.profilePic, (currentObject.optString("usr_id").equalsIgnoreCase("0") ? defaultAdminDrawable : defaultUserDrawable));
				}

				if (!TextUtils.isEmpty(currentObject.optString("media"))) {
					holder.media.setVisibility(View.VISIBLE);
					EventEdgeApplication.mImageLoader.get(mediaUrl + currentObject.optString("media"), holder.media, defaultDrawable);
				} else {
					holder.media.setVisibility(View.GONE);
					EventEdgeApplication.mImageLoader.get(null, holder.media, defaultDrawable);
				}

				// imageClickListener reads this position to find the item's media name.
				holder.media.setTag(com.facebook.R.id.homeAsUp, position);

				if (!TextUtils.isEmpty(currentObject.optString("ts"))) {
					holder.txtDate.setVisibility(View.VISIBLE);
					// ts is in seconds and Date needs milliseconds; ts 60 becomes 60000 ms.
					holder.txtDate.setText(DateUtil.getFeedTimeString(new Date(currentObject.optLong("ts") * 1000)));
				} else {
					holder.txtDate.setVisibility(View.GONE);
				}

				// Setting Report Icon
				if (currentObject.has("rptd") && currentObject.optInt("rptd") == 1) {
					Log.d("SocialTesting", currentObject.toString());
					holder.imgReport.setImageResource(R.drawable.social_report_icon_on);
				} else {
					holder.imgReport.setImageResource(R.drawable.social_report_icon);
				}

				// Reply starts enabled only outside detail view, and the p_id check below can
				// still disable it.
				if (isDetailview) {
					holder.textReply.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.social_reply_icon_off, 0);
					holder.lytReply.setEnabled(false);
				} else {
					holder.textReply.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.social_reply_icon, 0);
					holder.lytReply.setEnabled(true);
				}

				// Items with a non-zero p_id are replies, so the reply control is disabled; only
				// items with p_id 0 get replyClickListener.
				if (currentObject.optInt("p_id") != 0) {
					holder.textReply.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.social_reply_icon_off, 0);
					holder.lytReply.setEnabled(false);
				} else {
					holder.lytReply.setOnClickListener(replyClickListner);
				}

				// The user's own posts, admin posts and "anc" feeds get the off icon and a
				// disabled report button, overriding the rptd icon set above.
				if ((userId.equals(EventEdgeApplication.PROFILE_ID) || userId.equals("0") || (!TextUtils.isEmpty(feedType) && feedType.equals("anc")))) {
					holder.imgReport.setImageResource(R.drawable.social_report_icon_off);
					holder.imgReport.setEnabled(false);
				} else {
					holder.imgReport.setEnabled(true);
				}

				// Repeats the own-post case and re-enables report for any other post that is
				// neither admin nor in an "anc" feed.
				if (currentObject.optString("usr_id").equals(EventEdgeApplication.PROFILE_ID)) {
					holder.imgReport.setEnabled(false);
					holder.imgReport.setImageResource(R.drawable.social_report_icon_off);
				} else if (!(userId.equals("0") || (!TextUtils.isEmpty(feedType) && feedType.equals("anc")))) {
					holder.imgReport.setEnabled(true);
				}

				// Setting Favourite Icon
				final int fav = currentObject.optInt("fav");
				if (fav == 1) {
					holder.iv_favourite.setImageResource(R.drawable.social_like_icon_on);
				} else {
					holder.iv_favourite.setImageResource(R.drawable.social_like_icon);
				}

				// Admin posts cannot be favourited, whatever their fav value.
				if (userId.equals("0")) {
					holder.iv_favourite.setImageResource(R.drawable.social_like_icon_off);
					holder.iv_favourite.setEnabled(false);
				} else {
					holder.iv_favourite.setEnabled(true);
				}

				// Setting Reply Count
				if (currentObject.optInt("cnt") > 0) {
					holder.txtReplyCount.setVisibility(View.VISIBLE);
					holder.txtReplyCount.setText(currentObject.optString("cnt"));
				} else {
					holder.txtReplyCount.setVisibility(View.INVISIBLE);
					holder.txtReplyCount.setText("");
				}

				// Each clickable view stores its position under the same key the listeners read;
				// the favourite view also stores its holder under its own id.
				holder.txtTitle.setTag(com.facebook.R.id.homeAsUp, position);
				holder.lytReply.setTag(com.facebook.R.id.homeAsUp, position);
				holder.iv_favourite.setTag(com.facebook.R.id.homeAsUp, position);
				holder.iv_favourite.setTag(R.id.iv_favourite, holder);
				holder.imgReport.setTag(com.facebook.R.id.homeAsUp, position);
				holder.txtFeed.setTag(com.facebook.R.id.homeAsUp, position);
				holder.profilePic.setTag(com.facebook.R.id.homeAsUp, position);

				holder.txtTitle.setOnClickListener(onTitleClickListener);
				holder.media.setOnClickListener(imageClickListener);

				// The same three conditions as the icon check decide the listener, and null
				// removes a listener left by a recycled row.
				if (!(userId.equals(EventEdgeApplication.PROFILE_ID) || userId.equals("0") || (!TextUtils.isEmpty(feedType) && feedType.equals("anc")))) {
					holder.imgReport.setOnClickListener(reportClickListener);
				} else {
					holder.imgReport.setOnClickListener(null);
				}

				// Favourite taps are wired only for non-admin posts outside an "anc" feed.
				if (!userId.equals("0") && (TextUtils.isEmpty(feedType) || !feedType.equals("anc"))) {
					holder.iv_favourite.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(final View view) {
							// The view is disabled at once, its icon flipped against fav, pulsed
							// and reported to the fragment, then re-enabled after 1500 ms so
							// repeated taps are ignored meanwhile.
							view.setEnabled(false);
							view.setClickable(false);
							if (fav == 1) {
								((ImageView) view).setImageResource(R.drawable.social_like_icon);
							} else {
								((ImageView) view).setImageResource(R.drawable.social_like_icon_on);
							}
							Animation pulseAnimation = AnimationUtils.loadAnimation(context, R.anim.social_anim_pulse);
							view.startAnimation(pulseAnimation);
							int pos = (Integer) view.getTag(com.facebook.R.id.homeAsUp);
							fragment.favorite(pos);

							// Re-enable the button after a short delay to avoid repeated taps
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									view.setClickable(true);
									view.setEnabled(true);
								}
							}, 1500);
						}
					});
				}

				holder.txtFeed.setOnClickListener(onFeedClickedListener);
				holder.txtFeed.setOnLongClickListener(onLongClickListener);
				holder.profilePic.setOnLongClickListener(onLongClickListener);
				holder.txtTitle.setOnLongClickListener(onLongClickListener);

				// INVISIBLE keeps the hidden controls' space in the row.
				if (isFromUserGroupChat) {
					holder.iv_favourite.setVisibility(View.INVISIBLE);
					holder.lytReply.setVisibility(View.INVISIBLE);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	/**
	 * Set the data to the adapter.
	 * 
	 * @param data feed items
	 */

	public void setData(JSONArray data) {
		// Only stores the reference; nothing here tells the list that the data changed.
		this.data = data;
	}

	/**
	 * Read on every later getView call, so it affects rows bound after it is set.
	 */
	public void setFromGroup(boolean isFromUserGroupChat) {
		this.isFromUserGroupChat = isFromUserGroupChat;
	}

	public boolean isFromUserGroupChat() {
		return isFromUserGroupChat;
	}

}
