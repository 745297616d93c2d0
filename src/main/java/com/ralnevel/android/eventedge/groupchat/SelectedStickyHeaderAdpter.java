/*
 * Shows a cursor of members as list rows under sticky section headers, where the header text and
 * header id both come from the cursor column index held in groupBy. Each method moves the one
 * shared cursor to its position before reading, so no caller may rely on where the cursor was
 * left. getView copies columns into per-row buffers to avoid allocating strings. It builds each
 * photo URL by cutting a shared StringBuilder back to the base prefix and appending the file name.
 * Check marks and highlighted backgrounds come from the id lists set through setAddedMembers and
 * setSelectedMembers. isFromUserGroup then overrides both.
 */
package com.ralnevel.android.eventedge.groupchat;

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
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class SelectedStickyHeaderAdpter extends BaseAdapter implements
		StickyListHeadersAdapter {
	/**
	 * Holds the base URL in its first baseUrlLength characters, with the current row's image file
	 * name after it; one builder is reused for every row.
	 */
	private StringBuilder imageUrl;
	/**
	 * Member ids shown with a check icon when the id is not also in addedMembers.
	 */
	private ArrayList<Integer> selectedMembers;
	/**
	 * Member ids that get both the check icon and the selected background; this list is tested
	 * before selectedMembers.
	 */
	private ArrayList<Integer> addedMembers;
	private Context context;
	private LayoutInflater inflater;
	private Cursor cursor;
	private int groupBy;
	private int baseUrlLength = 0;
	private boolean isFromUserGroup = false;

	public SelectedStickyHeaderAdpter(Context context, Cursor c) {
		inflater = LayoutInflater.from(context);
	}

	/**
	 * url is kept as the base prefix for profile images and must not be null, because
	 * StringBuilder(String) and length() both read it.
	 */
	public SelectedStickyHeaderAdpter(Context context, Cursor c, int sortBy,
			String url) {
		this.context = context;
		this.cursor = c;
		imageUrl = new StringBuilder(url);
		baseUrlLength = url.length();
		inflater = LayoutInflater.from(context);
	}

	public void setGroupBy(int groupBy) {
		this.groupBy = groupBy;
	}

	public void setSortBy(int sortBy) {
	}

	@Override
	public int getCount() {
		// moveToFirst returns false on an empty cursor, so both a null and an empty cursor give a
		// count of 0.
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getCount();
		}
		return 0;
	}

	/**
	 * Returns the shared cursor positioned at this row rather than a copy, so any later move by
	 * this adapter changes what the caller reads.
	 */
	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(position);
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		if (cursor == null)
			return position;

		cursor.moveToPosition(position);
		// The id is later cast to int to look it up in the Integer member lists.
		return cursor.getLong(SelectedMemberListFragment.INDEX_ID);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// The cursor must be at this row before any column is read below.
		cursor.moveToPosition(position);
		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			convertView = inflater.inflate(R.layout.member_listitem_new, null);

			holder.salutation = (CustomTextView) convertView
					.findViewById(R.id.txt_salutation);
			holder.first_name = (CustomTextView) convertView
					.findViewById(R.id.txt_fname);
			holder.last_name = (CustomTextView) convertView
					.findViewById(R.id.txt_lname);
			holder.job_title = (CustomTextView) convertView
					.findViewById(R.id.txt_subTitle);
			holder.company_name = (CustomTextView) convertView
					.findViewById(R.id.txt_email);
			holder.label = (CustomTextView) convertView
					.findViewById(R.id.txt_label);
			holder.person_image = (RoundedImageView) convertView
					.findViewById(R.id.iv_userPic);
			holder.person_image.setDefaultImageResId(R.drawable.default_people);
			holder.iv_fav = (ImageView) convertView.findViewById(R.id.iv_fav);
			holder.RelativeLayout1 = convertView
					.findViewById(R.id.RelativeLayout1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// copyStringToBuffer fills the reused buffer without creating a String; sizeCopied is 0
		// for an empty or null column, which hides the view.
		cursor.copyStringToBuffer(
				SelectedMemberListFragment.INDEX_SALUTATION,
				holder.salutationBuffer);
		if (holder.salutationBuffer.sizeCopied > 0) {
			holder.salutation.setVisibility(View.VISIBLE);
			holder.salutation.setText(holder.salutationBuffer.data, 0,
					holder.salutationBuffer.sizeCopied);
		} else {
			holder.salutation.setVisibility(View.GONE);
		}

		cursor.copyStringToBuffer( SelectedMemberListFragment.INDEX_FNAME, holder.firstNameBuffer );
		if (holder.firstNameBuffer.sizeCopied > 0) {
			holder.first_name.setVisibility(View.VISIBLE);
			holder.first_name.setText(holder.firstNameBuffer.data, 0,
					holder.firstNameBuffer.sizeCopied);
		} else {
			holder.first_name.setVisibility(View.GONE);
		}

		// Last name, followed by the nick name in brackets when there is one
		holder.ln=cursor.getString(SelectedMemberListFragment.INDEX_LNAME);
		
		if(cursor.getString(SelectedMemberListFragment.INDEX_NICK_NAME).length()>0)
		{
			holder.ln= holder.ln + " ("+cursor.getString(SelectedMemberListFragment.INDEX_NICK_NAME)+")";
		}
		// With an empty last name and the nick name "Bob", ln is " (Bob)", which is not empty, so
		// the view stays visible.
		if(holder.ln.length() > 0){
			holder.last_name.setVisibility(View.VISIBLE);
			holder.last_name.setText( holder.ln);
		}else{
			holder.last_name.setVisibility(View.GONE);
		}

		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_TYPE,
				holder.jobBuffer);

		if (holder.jobBuffer.sizeCopied > 0) {
			holder.job_title.setVisibility(View.VISIBLE);
			holder.job_title.setText(holder.jobBuffer.data, 0,
					holder.jobBuffer.sizeCopied);
		} else {
			holder.job_title.setVisibility(View.GONE);
		}

		// An empty company name still keeps its space in the layout
		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_COMPANY,
				holder.companyBuffer);
		if (holder.companyBuffer.sizeCopied > 0) {
			holder.company_name.setVisibility(View.VISIBLE);
			holder.company_name.setText(holder.companyBuffer.data, 0,
					holder.companyBuffer.sizeCopied);
		} else {
			holder.company_name.setVisibility(View.INVISIBLE);
		}

		cursor.copyStringToBuffer(SelectedMemberListFragment.INDEX_IAMGE,
				holder.profileBuffer);
		if (holder.profileBuffer.sizeCopied > 0) {
			// With a base of length 20 and the file "a.jpg", deleting from index 20 drops the
			// previous row's file name, and the append leaves base plus "a.jpg".
			imageUrl.delete(baseUrlLength, imageUrl.length());
			imageUrl.append(holder.profileBuffer.data, 0,
					holder.profileBuffer.sizeCopied);
			holder.person_image.setImageUrl(imageUrl.toString(),
					EventEdgeApplication.mImageLoader);
		} else {
			// A null URL keeps a recycled row from showing the previous person's picture.
			holder.person_image.setImageUrl(null,
					EventEdgeApplication.mImageLoader);
		}

		// An added member wins: it gets the check and the selected background, whatever
		// selectedMembers holds.
		if (addedMembers != null
				&& addedMembers.contains((int) getItemId(position))) {
			holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			holder.RelativeLayout1
					.setBackgroundResource(R.drawable.custom_list_selector_selected);

		} else {
			holder.RelativeLayout1
					.setBackgroundResource(R.drawable.custom_list_selector);

			if (selectedMembers != null
					&& selectedMembers.contains((int) getItemId(position))) {
				holder.iv_fav.setImageResource(R.drawable.ic_circle_check);
			} else {
				holder.iv_fav.setImageResource(R.drawable.ic_circle_uncheck);
			}
		}

		// Runs last, so it hides the check and resets the background that the branches above may
		// have set.
		if (isFromUserGroup) {
			holder.iv_fav.setVisibility(View.GONE);
			holder.RelativeLayout1
					.setBackgroundResource(R.drawable.custom_list_selector);
		}
		return convertView;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		cursor.moveToPosition(position);
		HeaderViewHolder holder;

		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.text = (TextView) convertView.findViewById(R.id.txtLabel);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		// header text is the value of the grouped column
		String headerText = String.valueOf(cursor.getString(groupBy));
		// The literal value ZZZ9-$ is shown as the localized unassigned title instead of raw text.
		if ("ZZZ9-$".equals(headerText)) {
			headerText = context.getString(R.string.UnAssignedHeaderTitle);
		}
		holder.text.setText(headerText);

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// return the first character of the grouped column as ID because this
		// is what headers are based upon
		if (cursor != null) {
			cursor.moveToPosition(position);
			String headerChar = cursor.getString(groupBy);
			// Rows group by the character code of the first letter, so "Apple" and "Avocado" both
			// get 65 and share one header; an empty or null value gives 0.
			return TextUtils.isEmpty(headerChar) ? 0 : headerChar.charAt(0);
		}
		return 0;
	}

	class HeaderViewHolder {
		TextView text;
	}

	class ViewHolder {
		CustomTextView salutation, last_name, first_name, company_name,
				job_title, label;
		RoundedImageView person_image;
		ImageView iv_fav;
		View RelativeLayout1;
		/**
		 * These are only starting capacities; copyStringToBuffer can replace data with a larger
		 * array for longer values.
		 */
		CharArrayBuffer jobBuffer = new CharArrayBuffer(128);
		CharArrayBuffer firstNameBuffer = new CharArrayBuffer(128);
		String ln = new String();
		CharArrayBuffer companyBuffer = new CharArrayBuffer(128);
		CharArrayBuffer profileBuffer = new CharArrayBuffer(100);
		CharArrayBuffer salutationBuffer = new CharArrayBuffer(100);

	}

	/**
	 * notifyDataSetChanged makes the list ask for getCount again and rebind its rows from the new
	 * cursor.
	 */
	public void changeCursor(Cursor cursor) {
		this.cursor = cursor;
		notifyDataSetChanged();
	}

	/**
	 * The list is kept by reference without notifying, so changes show only when rows are next
	 * bound.
	 */
	public void setSelectedMembers(ArrayList<Integer> selectedMembers) {
		this.selectedMembers = selectedMembers;
	}

	public void setAddedMembers(ArrayList<Integer> addedMembers) {
		this.addedMembers = addedMembers;
	}

	public void isFromUserGroup(boolean fromUserGroup) {
		this.isFromUserGroup = fromUserGroup;
	}
}
