/*
 * Binds a search-result Cursor to a list with sticky section headers. Each row shows a title, a
 * subtitle, a description and an image, whose formats are chosen from the module and
 * main_feature_id columns. Headers show the header column and group rows by module id. Every bind
 * method moves the one shared cursor with moveToPosition before reading it. changeCursor swaps the
 * data and refreshes the list, and onImageDownload also triggers a refresh.
 */
package com.ralnevel.android.eventedge.universalsearch;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class UniversalSearchAdapter extends BaseAdapter implements
		RemoteBitmapCallback, StickyListHeadersAdapter {
	/**
	 * Caches the header label so recycled header views skip findViewById.
	 */
	static class HeaderViewHolder {
		CustomTextView txtHeader;
	}

	/**
	 * Caches row children for recycled rows; both image views are kept because setImage shows at
	 * most one of them.
	 */
	static class ViewHolder {
		RoundedImageView imgUserPic;
		NetworkImageView imgOtherPic;
		CustomTextView txtTitle;
		CustomTextView txtSubTitle;
		CustomTextView txtDescription;
	}

	/**
	 * The cursor is shared by getView, getHeaderView and getHeaderId, each of which repositions
	 * it; changeCursor replaces it without closing the old one.
	 */
	private Cursor cursor;

	private LayoutInflater inflater;
	private Context context;
	/**
	 * Read once when the adapter is built; it chooses between the map-location branch and the
	 * description branch for feature 8 rows.
	 */
	boolean interactive = EventSettings.getBoolean("exhibitor_interactive",
			EventEdgeApplication.EVENT_ID);
	private int headerColumnIndex = UniversalSearchListFragment.COLUMN_HEADER;
	/**
	 * StickyListHeaders merges consecutive rows with the same header id into one section, so rows
	 * must arrive grouped by module id.
	 */
	private int headerIdIndex = UniversalSearchListFragment.COLUMN_MODULE_ID;

	public UniversalSearchAdapter(Context context, Cursor c) {
		cursor = c;
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * This method shows the text of the given column, or hides the view when
	 * it is empty
	 *
	 * @param txtName
	 * @param cursor
	 * @param index
	 */
	private void setTitle(CustomTextView txtName, Cursor cursor, int index) {
		String name = cursor.getString(index);

		// isEmpty covers both null and "". Visibility is set in both branches because a recycled
		// row may have been hidden by an earlier bind.
		if (TextUtils.isEmpty(name)) {
			txtName.setVisibility(View.GONE);
		} else {
			txtName.setVisibility(View.VISIBLE);
			txtName.setText(name);
		}
	}

	/**
	 * This method sets the image associated with this view
	 *
	 * @param holder
	 * @param cursor
	 * @param index
	 */
	private void setImage(ViewHolder holder, Cursor cursor, int index) {

		// Getting the image resource
		if (cursor.isNull(index)) {
			// Both views are hidden so a recycled row does not keep the previous row's image.
			holder.imgOtherPic.setVisibility(View.GONE);
			holder.imgUserPic.setVisibility(View.GONE);
		} else {
			// round picture for people, plain image for everything else
			int sourceModuleId = cursor
					.getInt(UniversalSearchListFragment.COLUMN_MODULE_ID);
			if (sourceModuleId == 26
					|| DashBoardActivity.checkExtraModule(sourceModuleId, 4)) {
				holder.imgUserPic.setVisibility(View.VISIBLE);
				holder.imgOtherPic.setVisibility(View.GONE);
				holder.imgUserPic.setImageUrl(getImageURL(sourceModuleId,
						cursor.getString(index)),
						EventEdgeApplication.mImageLoader);

			} else {
				holder.imgOtherPic.setVisibility(View.VISIBLE);
				holder.imgUserPic.setVisibility(View.GONE);
				holder.imgOtherPic.setImageUrl(getImageURL(sourceModuleId,
						cursor.getString(index)),
						EventEdgeApplication.mImageLoader);
			}
		}
	}

	/**
	 * This method builds the server image URL for the given module
	 *
	 * @param moduleId
	 * @param imageName
	 * @return
	 */

	private String getImageURL(int moduleId, String imageName) {
		// The URL is the base, then a module-specific path, then the image name. The first
		// matching check wins, and if none match, the name is appended directly to the base.
		StringBuffer imageURL = new StringBuffer(UrlUtil.EE_BASE_URL);
		if (DashBoardActivity.checkExtraModule(moduleId, 4))
			imageURL.append(context.getResources().getString(
					R.string.speaker_base_image_url));
		else if (DashBoardActivity.checkExtraModule(moduleId, 26))
			imageURL.append(context.getResources().getString(
					R.string.profile_image_path));
		else if (DashBoardActivity.checkExtraModule(moduleId, 6))
			imageURL.append(context.getResources().getString(
					R.string.video_image_url));

		imageURL.append(imageName);
		return imageURL.toString();
	}

	@Override
	public void onImageDownload(int id) {
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Returns 0 for a null or empty cursor. moveToFirst also moves the shared cursor, which is
		// harmless because each reader repositions it.
		if (cursor != null && cursor.moveToFirst()) {
			return cursor.getCount();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not row data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		if (cursor != null && cursor.moveToPosition(position)) {
			// _id is looked up by name. The method returns 0 when there is no cursor or the
			// position is out of range.
			return cursor.getLong(cursor.getColumnIndex("_id"));
		}
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Must come first because every column read below uses the cursor's current row.
		cursor.moveToPosition(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.universal_search_listitem,
					null);
			holder.imgUserPic = (RoundedImageView) convertView
					.findViewById(R.id.iv_userPic);
			holder.imgOtherPic = (NetworkImageView) convertView
					.findViewById(R.id.iv_otherPic);
			holder.txtTitle = (CustomTextView) convertView
					.findViewById(R.id.txtTitle);
			holder.txtSubTitle = (CustomTextView) convertView
					.findViewById(R.id.txtSubTitle);
			holder.txtDescription = (CustomTextView) convertView
					.findViewById(R.id.txtDescription);

			// Placeholders are set once per inflated row and shown until a network image loads.
			holder.imgUserPic.setDefaultImageResId(R.drawable.default_people);
			holder.imgOtherPic
					.setDefaultImageResId(R.drawable.shape_flat_gray_light);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		setTitle(holder.txtTitle, cursor,
				UniversalSearchListFragment.COLUMN_TITLE);
		// The feature value picks the subtitle and description formats below.
		int feature = cursor.getInt(cursor
				.getColumnIndex("main_feature_id"));

		// check if subtitle data is not empty
		String subtitle = cursor
				.getString(UniversalSearchListFragment.COLUMN_SUBTITLE);

		if (!TextUtils.isEmpty(subtitle)) {
			holder.txtSubTitle.setVisibility(View.VISIBLE);
			// For feature 1, a non-empty subtitle column is only a trigger. The shown text becomes
			// "<start time> - <end time> on <date>" built from start_time and end_time.
			switch (feature) {
			case 1:
				holder.txtSubTitle.setText(getAgendaDisplayDateFormat(cursor));
				break;
			default:
				holder.txtSubTitle.setText(subtitle);
				break;
			}
		} else {
			holder.txtSubTitle.setVisibility(View.GONE);
		}

		String description = cursor
				.getString(UniversalSearchListFragment.COLUMN_DESCRIPTION);

		switch (feature) {
		case 6:

			// The description becomes the addedon label plus the "created" date. A parse failure
			// is logged and hides the description.
			String videoAddedOnDateStr = cursor.getString(cursor
					.getColumnIndex("created"));

			// The description is hidden first, so an empty date or an exception from parsing
			// leaves it hidden.
			holder.txtDescription.setVisibility(View.GONE);
			if (!TextUtils.isEmpty(videoAddedOnDateStr)) {
				try {
					holder.txtDescription
							.setText(context.getResources().getString(
									R.string.addedon)
									+ ScheduleDateUtil
											.getMaterialDisplayDate(ScheduleDateUtil
													.getDBDate(videoAddedOnDateStr)));
					holder.txtDescription.setVisibility(View.VISIBLE);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			break;
		case 8:
		
			if (interactive) {
				String mapLocation = cursor
						.getString(UniversalSearchListFragment.COLUMN_EXHIBITOR_LOCATION_MAP);
				if (mapLocation != null && mapLocation.length() > 0) {

					// Strip the dashes when the value ends with one
					if (mapLocation.trim().endsWith("-"))
						mapLocation = mapLocation.replace("-", "");

					holder.txtDescription.setText(mapLocation);
					holder.txtDescription.setVisibility(View.VISIBLE);
				} else {
					holder.txtDescription.setVisibility(View.GONE);
				}
			} else {
				// Without interactive mode the fallback order is description, then exhibitor
				// location, then hidden.
				String exhibDesc = cursor
						.getString(UniversalSearchListFragment.COLUMN_DESCRIPTION);

				if (exhibDesc != null && exhibDesc.length() > 0) {

					// Strip the dashes when the value ends with one
					if (exhibDesc.trim().endsWith("-"))
						exhibDesc = exhibDesc.replace("-", "");

					holder.txtDescription.setText(exhibDesc);
					holder.txtDescription.setVisibility(View.VISIBLE);
				} else {

					String location = cursor
							.getString(UniversalSearchListFragment.COLUMN_EXHIBITOR_LOCATION);

					if (location != null && location.length() > 0) {

						holder.txtDescription.setText(location);
						holder.txtDescription.setVisibility(View.VISIBLE);
					} else {
						holder.txtDescription.setVisibility(View.GONE);
					}
				}
			}
			break;

		default:
			if (!TextUtils.isEmpty(description)) {
				holder.txtDescription.setVisibility(View.VISIBLE);
				holder.txtDescription.setText(description);
			} else {
				holder.txtDescription.setVisibility(View.GONE);
			}
			break;
		}

		setImage(holder, cursor,
				UniversalSearchListFragment.COLUMN_IMAGE_NAME);

		return convertView;

	}

	private String getAgendaDisplayDateFormat(Cursor cursor) {
		// An empty string is returned if parsing fails, so the subtitle stays visible but blank.
		String returnString = "";
		try {
			String stDateStr = cursor.getString(cursor
					.getColumnIndex("start_time"));
			Date stDate = ScheduleDateUtil.getDBDate(stDateStr);
			String stdatestr = ScheduleDateUtil.getTimeDate(stDate);
			String fulldate = ScheduleDateUtil.getVideoDisplayDate(stDate);
			String etdatestr = ScheduleDateUtil
					.getTimeDate(ScheduleDateUtil.getDBDate(cursor
							.getString(cursor.getColumnIndex("end_time"))));
			returnString = stdatestr + " - " + etdatestr + " on " + fulldate;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnString;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// Headers read the same shared cursor, so it must be repositioned here too.
		cursor.moveToPosition(position);
		HeaderViewHolder holder;
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = inflater.inflate(R.layout.header_speaker, null);
			holder.txtHeader = (CustomTextView) convertView
					.findViewById(R.id.txtLabel);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}

		holder.txtHeader.setText(cursor.getString(headerColumnIndex));
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		cursor.moveToPosition(position);
		return cursor.getInt(headerIdIndex);
	}

	public void changeCursor(Cursor newCursor) {
		this.cursor = newCursor;
		// Forces the list to rebind every visible row and header against the new cursor.
		notifyDataSetChanged();
	}

	public Cursor getCursor() {
		return this.cursor;
	}

}
