/*
 * Lists the attendees of one pod table, or other attendee results, through a cursor loader and a
 * SimpleCursorAdapter. Arguments from newInstance go to PodDAO.getAttendeesListCursor in
 * onCreateLoader. onLoadFinished swaps the cursor in, caches the column indices the view binder
 * needs and, when hosted in PodDetailActivity, updates the heading count. A click opens either the
 * attendee's pod page or the profile, depending on whether a table id was given.
 */
package com.ralnevel.android.eventedge.pod;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import java.io.Serializable;

/**
 * Implementation related to the attendee listing of a POD
 */
public class PodDetailsListFragment extends BaseListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener {
	public final static String TAG = "POD_ATTENDEE";
	/**
	 * There is a single loader id, so restartLoader in load replaces the loader that initLoader
	 * created.
	 */
	final static int LOADER_ID = 1;
	public final static String ARG_TABLE_ID = "arg_table_id";

	private SimpleCursorAdapter adapter;
	private String tableId;
	private String imageUrl;
	private Drawable defaultPlaceHolder;
	/**
	 * Cursor column indices cached in onLoadFinished for PodViewBinder; they stay 0 until the
	 * first load finishes.
	 */
	private int columnName = 0;
	private int columnNickName = 0;
	private int columnPicture = 0;

	public static PodDetailsListFragment newInstance(String tableId) {
		Bundle args = new Bundle();
		// This key makes PodDAO.getAttendeesListCursor choose the table query over search.
		args.putString(ARG_TABLE_ID, tableId);

		PodDetailsListFragment frag = new PodDetailsListFragment();
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			// Loading starts before the adapter below is created; the cursor reaches that adapter
			// only in onLoadFinished.
			load(false, args);
			tableId = args.getString(ARG_TABLE_ID);
		}

		init();
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.pod_attendee_list_item, null, new String[] { "name",
				"designation", "company", "picture" }, new int[] { R.id.txt_name, R.id.txt_job, R.id.txt_company,
				R.id.iv_userPic }, 0);

		// The binder handles the picture and name views; designation and company are bound by the
		// adapter as plain text.
		adapter.setViewBinder(new PodViewBinder());
		setListAdapter(adapter);
	}

	private void init() {
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
		defaultPlaceHolder = getResources().getDrawable(R.drawable.default_people);
		getListView().setOnItemClickListener(this);

		// 44 is the POD module id
		String emptyText = CommonsDAO.getModuleEmptyText(44, getString(R.string.no_entries));
		setEmptyViewToListFragment(getActivity(), emptyText, R.drawable.blank_pod_sitting_indicator);
	}

	/**
	 * With forceReload true, the loader restarts with the new args and the old one is discarded;
	 * with false, an existing loader with this id is reused. forceLoad then runs the query in both
	 * cases, and exceptions are printed and swallowed.
	 */
	public void load(boolean forceReload, Bundle args) {
		try {
			if (forceReload) {
				getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle args) {
		return PodDAO.getAttendeesListCursor(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// swapCursor does not close the previous cursor; changeCursor in onLoaderReset does close
		// the one it replaces.
		adapter.swapCursor(cursor);
		adapter.notifyDataSetChanged();
		if (cursor != null) {
			columnName = cursor.getColumnIndex("name");
			columnNickName = cursor.getColumnIndex("nick_name");
			columnPicture = cursor.getColumnIndex("picture");
		}
		setListShown(true);
		if (getActivity() instanceof PodDetailActivity) {
			// moveToFirst is false for an empty cursor, so an empty or null result reports 0 and
			// shows the no-attendees heading.
			if (cursor != null && cursor.moveToFirst()) {
				((PodDetailActivity) getActivity()).setHeading(cursor.getCount());
			} else {
				((PodDetailActivity) getActivity()).setHeading(0);
			}
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		adapter.changeCursor(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		final Cursor cursor = adapter.getCursor();
		// With no table id, a PodAttendeeVO is built from the clicked row and its pod page opens.
		// Name, job and company come from the bound views, so the name is the displayed form, such
		// as "A B (Bo)".
		if (TextUtils.isEmpty(tableId)) {
			// Positioned so the picture column can be read for this row.
			cursor.moveToPosition(position);
			PodAttendeeVO attendeeVO = new PodAttendeeVO();
			attendeeVO.name = ((TextView) v.findViewById(R.id.txt_name)).getText().toString();
			attendeeVO.job = ((TextView) v.findViewById(R.id.txt_job)).getText().toString();
			attendeeVO.company = ((TextView) v.findViewById(R.id.txt_company)).getText().toString();
			attendeeVO.picture = cursor.getString(columnPicture);
			// id is the row id, i.e. the _id column, which both attendee queries alias from
			// profile_id.
			attendeeVO.id = String.valueOf(id);
			Intent intent = new Intent(getActivity(), AttendeePodDetailActivity.class);
			intent.putExtra(AttendeePodDetailActivity.ARG_ATTENDEE_DETAIL, attendeeVO);
			startActivity(intent);
		} else {
			// Starting profile detail activity
			startActivity(ProfileDetailActivity.getIntent(getActivity(), String.valueOf(id)));
		}

	}

	private class PodViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean result = false;
			// Returning true tells the adapter this view is bound; false leaves other views to its
			// default binding. The picture URL is imageUrl plus the file name in the picture
			// column.
			if (view.getId() == R.id.iv_userPic) {
				result = true;
				EventEdgeApplication.mImageLoader.get(imageUrl + cursor.getString(columnIndex),
						(RoundedImageView) view, defaultPlaceHolder);
			} else if (view.getId() == R.id.txt_name) {
				result = true;
				// Uses the cached name and nick_name indices rather than columnIndex, because both
				// columns are combined.
				String name = cursor.getString(columnName);
				String nickName = cursor.getString(columnNickName);

				// Name "A B" with nickname "Bo" shows "A B (Bo)". A blank name falls back to the
				// untrimmed nickname. If both are blank, the view is cleared.
				if (name != null && name.trim().length() > 0) {
					if (nickName != null && nickName.trim().length() > 0) {
						((CustomTextView) view).setText(name.trim() + " (" + nickName.trim() + ")");
					} else {
						((CustomTextView) view).setText(name.trim());
					}
				} else if (nickName != null && nickName.trim().length() > 0) {
					((CustomTextView) view).setText(nickName);
				} else {
					((CustomTextView) view).setText("");
				}
			}
			return result;
		}
	}

	/**
	 * VO class related to attendee details
	 */
	public static class PodAttendeeVO implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Carried in ARG_ATTENDEE_DETAIL extras; built from list rows in onItemClick and from the
		 * signed-in profile by PodDAO.getMyAttendeeVO.
		 */
		public String name;
		public String job;
		public String company;
		public String id;
		public String picture;
	}
}
