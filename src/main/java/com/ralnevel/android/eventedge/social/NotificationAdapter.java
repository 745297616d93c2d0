/*
 * Binds rows of a notifications cursor to list items, drawing contact requests, team join requests
 * and chat messages each in their own way and any other type as plain text. swapCursor installs a
 * cursor, looks up its column indexes by name and refreshes the list. getView then moves the
 * cursor to each position and fills a recycled row through its ViewHolder. The row's position, id
 * and action id are stored as tags on the ViewGroup holding the accept and decline buttons, and
 * the two shared click listeners read them back to call the fragment's closeOpenedCell with true
 * for accept or false for decline.
 */
package com.ralnevel.android.eventedge.social;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

class NotificationAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Cursor cursor;
	private Context context;
	/**
	 * Profile image base: the service base URL followed by the profile image path resource;
	 * getView appends a row's icon value to it to form the image URL.
	 */
	private Object profileImageUrl;

	private final int COLUMN_INDEX_ID = 0;
	/**
	 * Column positions used until swapCursor replaces them with indexes looked up by name;
	 * COLUMN_INDEX_ICON has no initializer, so it is 0 until then. COLUMN_INDEX_ID is never looked
	 * up and stays 0, where the list query puts its _id column.
	 */
	private int COLUMN_INDEX_MAIN_TITLE = 1, COLUMN_INDEX_SUB_TITLE = 2,
			COLUMN_INDEX_ICON, COLUMN_INDEX_EXTRA_1 = 5, COLUMN_INDEX_EXTRA_2 = 6;

	protected int COLUMN_INDEX_ACTION_ID = 3;

	private int previewMsgColor;

	/**
	 * Static, so these two indexes are shared by every adapter instance and a swapCursor call on
	 * any instance overwrites them for all.
	 */
	static int COLUMN_INDEX_TYPE = 4;
	static int COLUMN_MSG_COUNT = 7;
	/**
	 * Loaded once in the constructor and reused on every row as the type badge, chat for chat rows
	 * and connection for contact and team request rows.
	 */
	private Drawable chatDrawable = null, connectDrawable = null;

	/**
	 * Keeps a row's child views after the first findViewById lookups so recycled rows skip them;
	 * stored as the row view's plain tag.
	 */
	static class ViewHolder {
		TextView txtTitle, subTitle, msgCount;
		ImageView imgNotificationType;
		RoundedImageView ivNotificationIcon;
		CustomTextView txtConfirmLeft, txtDeclineLeft, txtConfirmRight,
				txtDeclineRight;
	}

	private NotificationFragment fragment;

	NotificationAdapter(Context context, Cursor cursor,
			NotificationFragment fragment) {

		inflater = LayoutInflater.from(context);
		this.cursor = cursor;
		this.fragment = fragment;
		this.context = context;
		profileImageUrl = UrlUtil.EE_BASE_URL
				+ context.getString(R.string.profile_image_path);

		chatDrawable = ContextCompat.getDrawable(context,R.drawable.notification_chat);
		connectDrawable = ContextCompat.getDrawable(context,R.drawable.notification_connection);
		previewMsgColor = ContextCompat.getColor(context, R.color.listitem2);
	}

	@Override
	public int getCount() {
		// With no cursor the list reports zero rows.
		return (cursor != null ? cursor.getCount() : 0);
	}

	@Override
	public Object getItem(int position) {
		// Item and item id are both just the position; the notification id travels in the row's
		// keyed view tags instead.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			// Inflated with no parent; the listeners are attached here once, so a recycled row
			// keeps the same two shared listeners.
			convertView = inflater.inflate(
					R.layout.profile_notification_listitem, null);
			holder = new ViewHolder();

			holder.txtTitle = (TextView) convertView
					.findViewById(R.id.txtTitle);
			holder.ivNotificationIcon = (RoundedImageView) convertView
					.findViewById(R.id.ivNotificationIcon);
			holder.imgNotificationType = (ImageView) convertView
					.findViewById(R.id.imgNotificationType);
			holder.subTitle = (TextView) convertView
					.findViewById(R.id.txtSubTitle);
			holder.txtConfirmLeft = (CustomTextView) convertView
					.findViewById(R.id.txtAcceptLeft);
			holder.txtDeclineLeft = (CustomTextView) convertView
					.findViewById(R.id.txtDeclineLeft);
			holder.txtConfirmRight = (CustomTextView) convertView
					.findViewById(R.id.txtAcceptRight);
			holder.txtDeclineRight = (CustomTextView) convertView
					.findViewById(R.id.txtDeclineRight);
			holder.msgCount = (TextView) convertView
					.findViewById(R.id.txt_msg_count);

			holder.ivNotificationIcon.setDefaultImageResId(R.drawable.default_people);
			holder.ivNotificationIcon.setImageResource(R.drawable.default_people);

			holder.txtConfirmLeft.setOnClickListener(confirmOnClickListener);
			holder.txtConfirmRight.setOnClickListener(confirmOnClickListener);
			holder.txtDeclineLeft.setOnClickListener(cancelOnClickListener);
			holder.txtDeclineRight.setOnClickListener(cancelOnClickListener);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Re-enabled on every bind so a recycled row starts with all four buttons enabled,
		// whatever state its previous row left them in.
		holder.txtConfirmLeft.setEnabled(true);
		holder.txtDeclineLeft.setEnabled(true);
		holder.txtConfirmRight.setEnabled(true);
		holder.txtDeclineRight.setEnabled(true);

		// Every column read below comes from this row, so the cursor must be positioned before any
		// getInt or getString.
		cursor.moveToPosition(position);

		final int type = cursor.getInt(COLUMN_INDEX_TYPE);
		final String id = cursor.getString(COLUMN_INDEX_ID);

		// Type and id are kept as keyed tags on the row view, next to the holder stored in the
		// plain tag.
		convertView.setTag(R.id.key_tag_type, type);
		convertView.setTag(R.id.key_tag_id, id);

		int msgCount = 0;

		if (type == NotificationDAO.NEW_CONTACT_REQUEST) {
			String fullName = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
			fullName = (fullName != null ? fullName : "");
			SpannableString sText = new SpannableString(context.getString(R.string.notification_new_contact, fullName));
			// The bold span covers the first fullName.length() characters of the formatted text,
			// so it marks the name only when the string resource puts the name at its start; a
			// null name becomes an empty string, giving a span of length 0.
			sText.setSpan(new StyleSpan(Typeface.BOLD), 0, fullName.length(), 0);
			holder.txtTitle.setText(sText);

			String picUrl = cursor.getString(COLUMN_INDEX_ICON);
			holder.ivNotificationIcon.setVisibility(View.VISIBLE);

			// With no picture, the URL is cleared and the default image is shown, so a recycled
			// view does not keep whatever image it last showed.
			if (!TextUtils.isEmpty(picUrl)) {
				holder.ivNotificationIcon.setImageUrl(profileImageUrl + picUrl, EventEdgeApplication.mImageLoader);
			} else {
				holder.ivNotificationIcon.setImageUrl(null, EventEdgeApplication.mImageLoader);
				holder.ivNotificationIcon.setImageResource(R.drawable.default_people);
			}

			holder.imgNotificationType.setVisibility(View.VISIBLE);
			holder.imgNotificationType.setImageDrawable(connectDrawable);
			holder.subTitle.setText(cursor.getString(COLUMN_INDEX_SUB_TITLE));
		} else if (type == NotificationDAO.TEAM_JOIN_REQUEST) {
			holder.imgNotificationType.setVisibility(View.VISIBLE);
			holder.imgNotificationType.setImageDrawable(connectDrawable);

			String fullName = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
			fullName = (fullName != null ? fullName : "");

			// For team rows the title column holds the team name stored by the DAO, passed here as
			// the second format argument.
			String teamName = cursor.getString(COLUMN_INDEX_EXTRA_1);
			SpannableString sText = new SpannableString(context.getString(R.string.notification_team_join_request,fullName,teamName));
			sText.setSpan(new StyleSpan(Typeface.BOLD), 0, fullName.length(),0);

			holder.txtTitle.setText(sText);

			String picUrl = cursor.getString(COLUMN_INDEX_ICON);
			holder.ivNotificationIcon.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(picUrl))
				holder.ivNotificationIcon.setImageUrl(profileImageUrl + picUrl,EventEdgeApplication.mImageLoader);
			else
				holder.ivNotificationIcon.setImageUrl(null, EventEdgeApplication.mImageLoader);

			holder.subTitle.setText(cursor.getString(COLUMN_INDEX_SUB_TITLE));
		} else if (type == NotificationDAO.CHAT_MSG) {
			holder.imgNotificationType.setVisibility(View.VISIBLE);
			holder.imgNotificationType.setImageDrawable(chatDrawable);

			String picUrl = cursor.getString(COLUMN_INDEX_ICON);
			holder.ivNotificationIcon.setVisibility(View.VISIBLE);

			if (!TextUtils.isEmpty(picUrl))
				holder.ivNotificationIcon.setImageUrl(profileImageUrl + picUrl, EventEdgeApplication.mImageLoader);
			else
				holder.ivNotificationIcon.setImageUrl(null, EventEdgeApplication.mImageLoader);

			// A positive unread count switches the row to bold sender and message text and,
			// further down, shows the count badge; otherwise the same two columns are set as plain
			// text.
			msgCount = cursor.getInt(COLUMN_MSG_COUNT);
			if (msgCount > 0) {
				// Unread messages: show sender and latest message in bold
				String fullName = cursor.getString(COLUMN_INDEX_MAIN_TITLE);
				String msgText = cursor.getString(COLUMN_INDEX_EXTRA_1);
				fullName = !TextUtils.isEmpty(fullName) ? fullName : "";
				SpannableString sText = new SpannableString(fullName);
				sText.setSpan(new StyleSpan(Typeface.BOLD), 0, fullName.length(), 0);
				holder.txtTitle.setText(sText);

				msgText = !TextUtils.isEmpty(msgText) ? msgText : "";
				sText = new SpannableString(msgText);
				sText.setSpan(new StyleSpan(Typeface.BOLD), 0, msgText.length(), 0);
				holder.subTitle.setText(sText);
			} else {
				holder.txtTitle.setText(cursor.getString(COLUMN_INDEX_MAIN_TITLE));
				holder.subTitle.setText(cursor.getString(COLUMN_INDEX_EXTRA_1));
			}
		} else {
			// Types with no case of their own hide both images and show only the two title
			// columns.
			holder.imgNotificationType.setVisibility(View.GONE);

			holder.txtTitle.setText(cursor.getString(COLUMN_INDEX_MAIN_TITLE));

			holder.ivNotificationIcon.setVisibility(View.GONE);
			holder.subTitle.setText(cursor.getString(COLUMN_INDEX_SUB_TITLE));
		}

		((ViewGroup) holder.txtConfirmLeft.getParent()).setTag(R.id.key_tag_position, position);
		((ViewGroup) holder.txtConfirmLeft.getParent()).setTag(R.id.key_tag_id, id);
		((ViewGroup) holder.txtConfirmLeft.getParent()).setTag(R.id.key_tag_actionId, cursor.getString(COLUMN_INDEX_ACTION_ID));

		// The tags set just above on the buttons' parent are what both click listeners read, so
		// all four buttons must sit in that same ViewGroup; the buttons show only for contact and
		// team join requests.
		if (type == NotificationDAO.NEW_CONTACT_REQUEST
				|| type == NotificationDAO.TEAM_JOIN_REQUEST) {

			holder.txtConfirmLeft.setVisibility(View.VISIBLE);
			holder.txtDeclineLeft.setVisibility(View.VISIBLE);
			holder.txtConfirmRight.setVisibility(View.VISIBLE);
			holder.txtDeclineRight.setVisibility(View.VISIBLE);
		} else {
			holder.txtConfirmLeft.setVisibility(View.GONE);
			holder.txtDeclineLeft.setVisibility(View.GONE);
			holder.txtConfirmRight.setVisibility(View.GONE);
			holder.txtDeclineRight.setVisibility(View.GONE);
		}

		// Example: a count of 3 shows the badge container with "3" and a dark gray subtitle; a
		// count of 0 hides the container and restores the preview color.
		if(msgCount > 0){
			((View)holder.msgCount.getParent()).setVisibility(View.VISIBLE);
			holder.msgCount.setText(String.valueOf(msgCount));
			holder.subTitle.setTextColor(Color.DKGRAY);
		} else {
			((View)holder.msgCount.getParent()).setVisibility(View.GONE);
			holder.subTitle.setTextColor(previewMsgColor);
		}

		// Checked after every branch has set the text, so a row whose subtitle is empty, including
		// one set from a null column, drops the line instead of leaving a blank gap.
		if (holder.subTitle.getText().length() == 0) {
			holder.subTitle.setVisibility(View.GONE);
		} else {
			holder.subTitle.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	/**
	 * Both listeners read position and id from the clicked view's parent, where getView stored
	 * them, and differ only in the final flag: true here for accept.
	 */
	private View.OnClickListener confirmOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			ViewGroup view = ((ViewGroup) v.getParent());

			fragment.closeOpenedCell((Integer) view.getTag(R.id.key_tag_position),(String) view.getTag(R.id.key_tag_id),true);
		}
	};

	/**
	 * Same lookup as the confirm listener, passing false for decline.
	 */
	private View.OnClickListener cancelOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ViewGroup view = ((ViewGroup) v.getParent());

			fragment.closeOpenedCell((Integer) view.getTag(R.id.key_tag_position),(String) view.getTag(R.id.key_tag_id),false);
		}
	};

	/**
	 * Installs a new cursor and re-resolves each named column index, so reads follow column names
	 * rather than the defaults; a missing column yields -1. A null cursor keeps the old indexes
	 * and empties the list. The replaced cursor is not closed here.
	 */
	void swapCursor(Cursor cursor) {
		this.cursor = cursor;

		if (cursor != null) {
			COLUMN_INDEX_MAIN_TITLE = cursor.getColumnIndex("main_title");
			COLUMN_INDEX_SUB_TITLE = cursor.getColumnIndex("sub_title");
			COLUMN_INDEX_ACTION_ID = cursor.getColumnIndex("action_id");
			COLUMN_INDEX_TYPE = cursor.getColumnIndex("type");
			COLUMN_INDEX_ICON = cursor.getColumnIndex("icon");
			COLUMN_INDEX_EXTRA_1 = cursor.getColumnIndex("title");
			COLUMN_INDEX_EXTRA_2 = cursor.getColumnIndex("title2");
			COLUMN_MSG_COUNT = cursor.getColumnIndex("msg_count");
		}

		this.notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return cursor;
	}
}
