/*
 * Shows event surveys in a list backed by a loader. The feature id defaults to 12 and is replaced
 * by the "extra_feature_id" argument when present, then passed in the loader bundle to
 * SurveyDAO.getEventSurvey. The first finished load creates a SimpleCursorAdapter, and each later
 * load swaps its cursor. ListViewBinder draws the completed badge, the description and a date
 * line, while the title uses default binding. Tapping a row asks the hosting SurveyActivity to
 * open SurveyStartActivity for that row's id.
 */
package com.ralnevel.android.eventedge.survey;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EventSurveyFragment extends BaseCustomListFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {
	public static final String TAG = EventSurveyFragment.class.getSimpleName();
	private final String IS_ATTENDED = "is_attended";
	private final String MODIFIED = "modified";

	private SimpleCursorAdapter adapter;
	static final int LOADER_ID = 1;

	private Cursor cursor;
	private int featureId = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Arguments must be set on this fragment, because they are read without a null check.
		if (getArguments().containsKey("extra_feature_id")) {
			featureId = getArguments().getInt("extra_feature_id");
		}
		init();
		setListenres();

		Bundle bundle = new Bundle();
		bundle.putInt("extra_feature_id", featureId);
		// The bundle carries featureId to onCreateLoader, which reads and rewrites it there.
		load(false, bundle);

	}

	private void init() {
		getView().setBackgroundColor(Color.WHITE);
		setEmptyViewToListFragment(
				CommonsDAO.getModuleEmptyText(featureId,
						getString(R.string.no_entries)),
				R.drawable.blank_survey_indicator);

	}

	private void setListenres() {
		getListView().setOnItemClickListener(onItemClickListener);
		getListView().setFooterDividersEnabled(true);
	}

	/**
	 * The id is the row's _id column as supplied by the cursor adapter; the host activity must be
	 * a SurveyActivity, or the cast fails.
	 */
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			((SurveyActivity) getActivity())
					.openSurveyActivity(SurveyStartActivity.getIntent(
							getActivity(), id));
		}
	};

	@Override
	public void onResume() {

		super.onResume();
	}

	private void setValues() {
		load(false, null);

	}

	// ****************************************************************
	// Loader Manager Callback Methods
	// ****************************************************************
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// The bundle must not be null here, because featureId is written into it before the query
		// is built.
		bundle.putInt("extra_feature_id", featureId);
		return SurveyDAO.getEventSurvey(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter is created on the first result. It starts from the cursor field, which
		// nothing in this class assigns, so data always arrives through changeCursor.
		if (adapter == null) {
			initAdapter();
		}

		SimpleCursorAdapter adapter = ((SimpleCursorAdapter) getListAdapter());
		// changeCursor swaps in the new data and closes the cursor it replaces.
		adapter.changeCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}

	private void initAdapter() {
		// Columns map to views in order: is_attended to the badge, modified to the date line,
		// title and description to their text views. The cursor must also contain an _id column
		// for the adapter.
		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.survey_listitem, cursor, new String[] { IS_ATTENDED,
						MODIFIED, "survey_title",
						"survey_description" }, new int[] {
						R.id.iv_survey, R.id.txt_label2, R.id.txt_title,
						R.id.txt_label1 });

		adapter.setViewBinder(new ListViewBinder());
		setListAdapter(adapter);

	}

	/**
	 * restart true discards any existing loader and builds one from the new bundle. false reuses
	 * an existing loader for this id if there is one; both paths then force a fresh load.
	 */
	public void load(boolean restart, Bundle bundle) {
		try {
			// featureId overwrites the bundle value only when the key is already present.
			if (bundle != null && bundle.containsKey("extra_feature_id")) {
				bundle.putInt("extra_feature_id", featureId);
			}
			if (restart) {
				getLoaderManager().restartLoader(LOADER_ID, bundle, this)
						.forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, bundle, this)
						.forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Handles the badge, the description and the date line, returning true for each. For any other
	 * view it returns false, so the adapter's default text binding fills the title.
	 */
	private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean val = false;

			if (view.getId() == R.id.iv_survey) {
				// A value of 1 shows the badge with the completed text and color; any other value
				// hides it.
				if (cursor.getInt(columnIndex) == 1) {
					view.setVisibility(View.VISIBLE);
					view.setBackgroundColor(getResources()
							.getColor(R.color.color_my_schedule));
					((CustomTextView) view)
							.setText(getString(R.string.indicator_completed));
				} else {
					view.setVisibility(View.GONE);
				}
				val = true;
			} else if (view.getId() == R.id.txt_label1) {

				String desc = cursor.getString(columnIndex);

				// A null or empty description collapses the view rather than showing a blank line.
				if (desc != null && desc.length() > 0) {
					view.setVisibility(View.VISIBLE);
					((CustomTextView) view).setText(desc);
				} else {
					view.setVisibility(View.GONE);
				}

				val = true;

			} else if (view.getId() == R.id.txt_label2) {

				try {
					// Stored values in the form year-month-day hours:minutes:seconds are shown as
					// weekday, month name and two-digit day, using the device's default locale.
					SimpleDateFormat DISPLAY_FORMAT = new SimpleDateFormat(
							"EEEE, MMMM dd");
					SimpleDateFormat DB_DATE_FORMAT = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");

					// Attended rows show the completed text with the stored modified date from
					// the bound column.
					if (cursor.getInt(cursor.getColumnIndex(IS_ATTENDED)) == 1) {
						String modified = cursor.getString(columnIndex);
						if (!TextUtils.isEmpty(modified)) {
							((TextView) view)
									.setText(getString(R.string.completedon)
											+ DISPLAY_FORMAT.format(DB_DATE_FORMAT
													.parse(modified)));
						} else {
							((TextView) view).setText(getString(R.string.completedon));
						}
					} else {
						// Rows that are not attended show the "created" column instead of the
						// bound one, so the query must supply that column.
						String datestr = cursor.getString(cursor
								.getColumnIndex("created"));
						if (!TextUtils.isEmpty(datestr)) {

							Date date = DB_DATE_FORMAT.parse(datestr);

							((TextView) view).setText(getString(R.string.addedon)
									+ DISPLAY_FORMAT.format(date));

						} else {

							((TextView) view).setText(getString(R.string.addedon));
						}

					}
				} catch (ParseException e) {
					// When a date fails to parse, the label keeps whatever text it had before this
					// bind.
					e.printStackTrace();
				}

				val = true;

			}
			return val;
		}

	}

}
