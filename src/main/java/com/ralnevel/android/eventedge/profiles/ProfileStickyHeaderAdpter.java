/*
 * Feeds a sticky-header list of profiles straight from a Cursor, positioning the cursor on the
 * requested row in each call before reading it. Column positions are not looked up here: the
 * caller sets each index through the setters, and any index left unset stays 0. getView copies
 * text columns into per-row CharArrayBuffers held in the ViewHolder and builds each image URL by
 * appending the row's image path to a fixed base prefix. Headers are drawn from, and identified
 * by, the value in the groupBy column.
 */
package com.ralnevel.android.eventedge.profiles;

import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ProfileStickyHeaderAdpter extends BaseAdapter implements
		StickyListHeadersAdapter {
	private LayoutInflater inflater;
	private Context context;
	private Cursor cursor;
	/**
	 * Column index, not a mode: getHeaderView shows this column's text and getHeaderId uses its
	 * first character.
	 */
	private int groupBy;
	private int sortBy = 1;
	/**
	 * Read once at construction; when false, no row shows the connection icon.
	 */
	private boolean showConnections;

	class ViewHolder {
		CustomTextView salutation, first_name, last_name, job_title,
				company_name, speaking, label, txt_pendding;
		RoundedImageView person_image;
		/**
		 * These buffers belong to one recycled row view and are refilled on each bind, so binding
		 * does not allocate new strings for these fields.
		 */
		CharArrayBuffer jobBuffer = new CharArrayBuffer(128);
		CharArrayBuffer firstNameBuffer = new CharArrayBuffer(128);
		String ln = new String();
		CharArrayBuffer companyBuffer = new CharArrayBuffer(128);
		CharArrayBuffer profileBuffer = new CharArrayBuffer(100);
		CharArrayBuffer salutationBuffer = new CharArrayBuffer(100);
		ImageView ivConnected;
	}

	private int fnameIndex;
	private int lnameIndex;
	private int typeIndex;
	private int companyIndex;
	private int imageIndex;
	private int groupIndex;
	private int idIndex;
	/**
	 * Holds the base URL in its first baseUrlLength characters; each bind cuts it back to that
	 * length before appending the row's path. For example, a 20-character base plus "a.jpg" gives
	 * 25 characters, and the next row deletes characters 20 to 25 first.
	 */
	private StringBuilder imageUrl;
	private int baseUrlLength = 0;

	private int nickNameIndex;
	private int statusIndex;
	private int responceNeededIndex;
	private int favoritedIndex;
	private int salutationIndex;

	/**
	 * This constructor leaves cursor null, so getCount returns 0 until changeCursor supplies one,
	 * and image URLs are built with an empty base.
	 */
	public ProfileStickyHeaderAdpter(Context context, Cursor c) {
		this.context = context;
		this.imageUrl = new StringBuilder();
		inflater = LayoutInflater.from(context);

		showConnections = CommonsDAO.isSocialFeatureAvailale("contact_swap");
	}

	public ProfileStickyHeaderAdpter(Context context, Cursor c, int sortBy,
			String imageUrl) {
		this.context = context;
		this.sortBy = sortBy;
		this.cursor = c;
		this.imageUrl = new StringBuilder(imageUrl);
		this.baseUrlLength = imageUrl.length();
		inflater = LayoutInflater.from(context);

		showConnections = CommonsDAO.isSocialFeatureAvailale("contact_swap");
	}

	public void setGroupBy(int groupBy) {
		this.groupBy = groupBy;
	}

	public void setSortBy(int sortBy) {
		this.sortBy = sortBy;
	}

	@Override
	public int getCount() {

		// moveToFirst returns false on an empty cursor, so that case also reports 0 rows.
		return cursor != null && cursor.moveToFirst() ? cursor.getCount() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the shared cursor moved to the row, so the caller must read from it before
		// anything else moves it.
		cursor.moveToPosition(position);

		return cursor;
	}

	@Override
	public long getItemId(int position) {
		if (cursor == null) {
			return position;
		}
		cursor.moveToPosition(position);
		// idIndex is a column index; the value read from that column becomes the item id.
		return cursor.getLong(idIndex);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		cursor.moveToPosition(position);
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.profile_listitem_new, null);
			viewHolder.salutation = (CustomTextView) convertView.findViewById(
					R.id.txt_salutation);
			viewHolder.first_name = (CustomTextView) convertView
					.findViewById(R.id.txt_fname);
			viewHolder.last_name = (CustomTextView) convertView.findViewById(R.id.txt_lname);
			viewHolder.job_title = (CustomTextView) convertView.findViewById(
					R.id.txt_subTitle);
			viewHolder.company_name = (CustomTextView) convertView.findViewById(
					R.id.txt_email);
			viewHolder.speaking = (CustomTextView) convertView.findViewById(R.id.iv_speaking);
			viewHolder.label = (CustomTextView) convertView.findViewById(R.id.txt_label);
			viewHolder.txt_pendding = (CustomTextView) convertView.findViewById(R.id.txt_pendding);
			viewHolder.person_image = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
			viewHolder.ivConnected = (ImageView) convertView.findViewById(R.id.ivFavorite);
			
			viewHolder.person_image.setDefaultImageResId(R.drawable.default_people);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Each text field is hidden when its column copies zero characters, covering both null and
		// empty values.
		cursor.copyStringToBuffer(salutationIndex, viewHolder.salutationBuffer);

		if (viewHolder.salutationBuffer.sizeCopied > 0) {
			viewHolder.salutation
					.setVisibility(View.VISIBLE);
			viewHolder.salutation.setText(viewHolder.salutationBuffer.data, 0,
					viewHolder.salutationBuffer.sizeCopied);

		} else {
			viewHolder.salutation
					.setVisibility(View.GONE);
		}

		/* First name */
		cursor.copyStringToBuffer(fnameIndex, viewHolder.firstNameBuffer);

		if (viewHolder.firstNameBuffer.sizeCopied > 0) {
			viewHolder.first_name
					.setVisibility(View.VISIBLE);
			viewHolder.first_name.setText(viewHolder.firstNameBuffer.data, 0,
					viewHolder.firstNameBuffer.sizeCopied);

		} else {
			viewHolder.first_name
					.setVisibility(View.GONE);
		}

		// The last name gains the nickname in parentheses, e.g. "Doe" and "JD" give "Doe (JD)"; an
		// empty last name with nickname "JD" gives " (JD)".
		viewHolder.ln = TextUtils.isEmpty(cursor.getString(lnameIndex)) ? "" : cursor.getString(lnameIndex);
		if (!TextUtils.isEmpty(cursor.getString(nickNameIndex)))
			viewHolder.ln = viewHolder.ln
					+ " ("+cursor.getString(nickNameIndex)+")";

		/* Display Last Name */
		if (viewHolder.ln.length() > 0) {
			viewHolder.last_name.setVisibility(View.VISIBLE);
			viewHolder.last_name.setText(viewHolder.ln);
		} else {
			viewHolder.last_name.setVisibility(View.GONE);
		}
		/* Display Job title */
		cursor.copyStringToBuffer(typeIndex, viewHolder.jobBuffer);
		if (viewHolder.jobBuffer.sizeCopied > 0) {
			viewHolder.job_title.setVisibility(View.VISIBLE);
			viewHolder.job_title.setText(viewHolder.jobBuffer.data, 0,
					viewHolder.jobBuffer.sizeCopied);
		} else {
			viewHolder.job_title.setVisibility(View.GONE);
		}
		
		/* Display Company Name */
		cursor.copyStringToBuffer(companyIndex, viewHolder.companyBuffer);
		if (viewHolder.companyBuffer.sizeCopied > 0) {
			viewHolder.company_name.setVisibility(View.VISIBLE);
			viewHolder.company_name.setText(viewHolder.companyBuffer.data, 0,
					viewHolder.companyBuffer.sizeCopied);
		} else {
			// INVISIBLE rather than GONE, so the row keeps the company line's space even when it
			// is empty.
			viewHolder.company_name.setVisibility(View.INVISIBLE);
		}
		
		// A null or empty status counts as "N". Status "C" hides the pending label, "P" shows it
		// with one of two texts depending on whether the response-needed column is 0, and any
		// other value hides it.
		String status = cursor.getString(statusIndex);
		if(TextUtils.isEmpty(status)) {
			status = "N";
		}
		if (status.equalsIgnoreCase("C")) {
			viewHolder.txt_pendding.setVisibility(View.GONE);
		} else if (status.equalsIgnoreCase("P")) {
			viewHolder.txt_pendding.setVisibility(View.VISIBLE);
			if (cursor.getInt(responceNeededIndex) == 0) {
				viewHolder.txt_pendding.setText(context
						.getString(R.string.profile_label_padding));
			} else {
				viewHolder.txt_pendding.setText(context
						.getString(R.string.profile_label_requested));
			}
		} else{
			viewHolder.txt_pendding.setVisibility(View.GONE);
		}

		/* Display profile image */

		cursor.copyStringToBuffer(imageIndex, viewHolder.profileBuffer);
		if (viewHolder.profileBuffer.sizeCopied > 0) {
			// Truncating to baseUrlLength removes the previous row's path from the shared builder.
			imageUrl.delete(baseUrlLength, imageUrl.length());
			imageUrl.append(viewHolder.profileBuffer.data, 0,
					viewHolder.profileBuffer.sizeCopied);
			viewHolder.person_image.setImageUrl(imageUrl.toString(),
					EventEdgeApplication.mImageLoader);
		} else {
			viewHolder.person_image.setImageUrl(null,
					EventEdgeApplication.mImageLoader);
		}

		// The icon is shown only when contact swap is available and the row's id differs from the
		// user's own profile id, with a different drawable for status "C" than for every other
		// status.
		if (showConnections && !cursor.getString(idIndex).equals(EventEdgeApplication.PROFILE_ID)) {
			viewHolder.ivConnected.setVisibility(View.VISIBLE);
			if (status.equalsIgnoreCase("C")) {
				viewHolder.ivConnected
						.setBackgroundResource(R.drawable.connected_icon);
			} else {
				viewHolder.ivConnected
						.setBackgroundResource(R.drawable.not_connected_icon);
			}
		}
		else {
			viewHolder.ivConnected.setVisibility(View.GONE);
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		cursor.moveToPosition(position);

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// String.valueOf turns a null column into the text "null"; the "ZZZ9-$" group value is
		// shown as the unassigned-header title instead.
		String headerText = String.valueOf(cursor.getString(groupBy));

		if ("ZZZ9-$".equals(headerText)) {
			headerText = context.getString(R.string.UnAssignedHeaderTitle);
		}

		holder.text.setText(headerText);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		long headerId = 0;
		if (cursor != null) {
			cursor.moveToPosition(position);
			String s = cursor.getString(groupBy);
			if (!TextUtils.isEmpty(s)) {
				// The id is the first character's code, so "Apple" and "Avocado" both get 65 and
				// share a header. Null or empty values, or a null cursor, give 0.
				headerId = s.charAt(0);
			}
		} 
		return headerId;
	}

	class HeaderViewHolder {
		TextView text;
	}

	/**
	 * Swaps in the new cursor and notifies the list to redraw, so counts and rows are read from it
	 * from then on.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	/**
	 * Each index is a column position in the current cursor and must match its projection before
	 * rows are bound.
	 */
	public void setIdIndex(int index) {
		idIndex = index;
	}

	public void setFnameIndex(int index) {
		fnameIndex = index;
	}

	public void setLnameIndex(int index) {
		lnameIndex = index;
	}

	public void setTypeIndex(int index) {
		typeIndex = index;
	}

	public void setCompanyIndex(int index) {
		companyIndex = index;
	}

	public int getImageIndex() {
		return imageIndex;
	}

	public void setImageIndex(int index) {
		imageIndex = index;
	}

	/**
	 * Stored separately from groupBy and only returned by getGroup.
	 */
	public void setGroupIndex(int index) {
		groupIndex = index;
	}

	public int getGroup() {
		return groupIndex;
	}

	public void setNickNameIndex(int index) {
		this.nickNameIndex = index;
	}

	public void setStatusIndex(int index) { 
		this.statusIndex = index;
	}

	public void setResponceNeededIndex(int index) {
		this.responceNeededIndex = index;
	}

	public void setFavoritedIndex(int index) {
		this.favoritedIndex = index;
	}
	
	public void setSalutationIndex(int index) {
		this.salutationIndex = index;
	}
}
