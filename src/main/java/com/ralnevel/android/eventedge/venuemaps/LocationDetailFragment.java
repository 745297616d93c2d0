/*
 * Lists the locations of one venue in a cursor-backed list and passes the chosen location's id to
 * VenueDetailsActivity. The venue id comes from the fragment arguments or from a loader bundle,
 * and the loader fetches the rows through VenueMapsDAO. The first loaded cursor builds the adapter
 * and the list setup, and later cursors are swapped into that adapter.
 */
package com.ralnevel.android.eventedge.venuemaps;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.world_food2017.R;

public class LocationDetailFragment extends BaseCustomListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	String venueID;
	static final int LOADER_ID = 51;
	public static String TAG = LocationDetailFragment.class.getSimpleName();
	VenueDetailsActivity venueDetailsActivity;

	Handler handler = new Handler();
	SimpleCursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The venue id must be read from the arguments before load runs, because load passes a
		// null bundle and onCreateLoader then falls back to the venueID field.
		init();
		handleArguements();
		setEmptyTextColor(Color.DKGRAY);
		setEmptyText(getString(R.string.venuemap_noloc), null);
		load(false, null);
	}

	private void handleArguements() {
		venueID = getArguments().getString("venueID");
	}

	private void init() {
		venueDetailsActivity = (VenueDetailsActivity) getActivity();
		setListShown(false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Loads locations with Venue Id 'venueID'
	 */
	public void load(boolean restart, Bundle bundle) {
		try {
			// Restarting discards the existing loader so a new bundle, such as another venue id,
			// takes effect; both paths then force a fresh query.
			if (restart)
				getLoaderManager().restartLoader(LOADER_ID, bundle, this)
						.forceLoad();
			else
				getLoaderManager().initLoader(LOADER_ID, bundle, this)
						.forceLoad();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// A venueID in the bundle also replaces the field, so it is kept for later loads that pass
		// no bundle.
		if (args != null)
			venueID = args.getString("venueID");
		return VenueMapsDAO.getLocationData(getActivity(), venueID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		setListShownNoAnimation(true);
		// Only the first cursor creates the adapter and sets up the list; changeCursor swaps in
		// later cursors and closes the old one.
		if (adapter == null) {
			initAdapter(cursor);
		} else
			adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		adapter.changeCursor(null);
	}

	private void initAdapter(Cursor cursor) {
		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.venuemap_drawer_item, cursor,
				new String[] { "location_name" },
				new int[] { R.id.txt_location }, 0);
		ListView listView = getListView();
		listView.setDividerHeight(1);
		listView.setBackgroundColor(Color.WHITE);

		View header = new View(getActivity());
		// The empty header shifts every list position by one, which the click handler subtracts
		// before reading the cursor.
		listView.addHeaderView(header);

		listView.setHeaderDividersEnabled(true);
		listView.setOnItemClickListener(itemClickListener);
		setListAdapter(adapter);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Clicks are ignored when the fragment is detached or is hosted by another activity
			// type.
			if (getActivity() == null
					|| !(getActivity() instanceof VenueDetailsActivity))
				return;

			Cursor listCursor = (Cursor) parent.getItemAtPosition(position);

			// moveToFirst confirms the cursor has rows; the row is then the list position minus
			// the header count, so with one header, position 3 reads row 2.
			if (listCursor.moveToFirst()) {

				listCursor.moveToPosition(position
						- getListView().getHeaderViewsCount());

				((VenueDetailsActivity) getActivity())
						.showLocation(listCursor
								.getLong(listCursor
										.getColumnIndex("location_id")));
			}
		}
	};

}
