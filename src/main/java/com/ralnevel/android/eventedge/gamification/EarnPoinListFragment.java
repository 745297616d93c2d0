/*
 * Lists the tasks that earn points, loading rows through a cursor loader and drawing each row with
 * a custom view binder. After the activity is created, the fragment reads its arguments and starts
 * the loader with a forced load. It also runs a background task that fetches the popular-task
 * list, rewrites the popular flags through GamificationDAO and tells the loader to reload. Tapping
 * a row opens a detail or sub-task screen depending on the row's Type column, and an OK result
 * from that screen reloads the list and is passed on to the host activity. The popular and
 * question-count column indexes are captured in onLoadFinished and read later by the binder and
 * getVoFromCursor, so those columns are only valid after a load has finished.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DisplayDateFormater;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class EarnPoinListFragment extends BaseCustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * A single loader id is shared by load, onActivityResult and PopularTask, so all three reach
	 * the same loader.
	 */
	static final int LOADER_ID = 1;
	public static final String TAG = EarnPoinListFragment.class.getSimpleName();
	public static final String ARG_GROUP_ID = "arg_parent_id";
	public static final String ARG_SUB_TASK = "arg_sub_task";
	private static final String STATUS_ERROR = "error";
	private static final int REQUEST_TASK_DETAIL = 100;
	private static final String TASK_TYPE = "Type";
	private Cursor cursor;
	/**
	 * Static, so every instance of this fragment shares it; init sets it from the arguments, and
	 * onCreateLoader falls back to it when it gets no arguments.
	 */
	public static int SORT_MODE = 0;
	private String query;
	private SimpleCursorAdapter adapter;
	private String searchtxt = "";
	DisplayDateFormater displayDateFormater;
	/**
	 * Cursor.getColumnIndex gives -1 for a missing column; the "> 0" checks below treat both -1
	 * and 0 as "no question count".
	 */
	private int columnQuestionCounts;
	private int columnPopular;

	/**
	 * Packs the sort mode, search text and group id into the arguments that onActivityCreated
	 * later hands to load and so to the loader.
	 */
	public static EarnPoinListFragment newInstance(int val, String searchtxt, long groupID) {
		EarnPoinListFragment fragment = new EarnPoinListFragment();
		Bundle args = new Bundle();
		args.putInt("sortFlag", val);
		args.putString("searchText", searchtxt);
		args.putLong(ARG_GROUP_ID, groupID);
		fragment.setArguments(args);
		return fragment;

	}



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		init();
		setListenres();
		// With restartLoader false, an existing loader is reused rather than rebuilt, and
		// forceLoad makes sure a query runs even so.
		load(false, getArguments());
		new PopularTask().execute();
		setRetainInstance(true);
	}

	private void init() {
		displayDateFormater = new DisplayDateFormater(getActivity());
		if (adapter == null) {
			// Hides the list until the first load creates the adapter; initAdapter shows it again.
			setListShown(false);
		}
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(25, getString(R.string.no_entries)),
				R.drawable.blank_scavenger_hunt);

		Bundle b = getArguments();
		if (b != null) {
			// Because of the else-if, searchText is read only when sortFlag is missing, so a
			// bundle built by newInstance, which holds both keys, leaves searchtxt at its empty
			// default.
			if (b.containsKey("sortFlag")) {
				SORT_MODE = b.getInt("sortFlag");
			} else if (b.containsKey("searchText")) {
				searchtxt = b.getString("searchText");
			}
		}
	}

	private void setListenres() {
		getListView().setFooterDividersEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Arguments can be null here when the fragment has none; the fallback bundle is built from
		// the current search text and the shared sort mode.
		if (args == null) {
			args = new Bundle();
			args.putString("searchText", searchtxt);
			args.putInt("sortFlag", SORT_MODE);

		}
		return GamificationDAO.getEarnPointList(getActivity(), args);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (adapter == null) {
			initAdapter();
		}
		if (cursor != null) {
			// Sorting is only enabled when there are entries
			if (getActivity() instanceof GamificationActivity) {
				if (cursor.getCount() == 0) {
					((GamificationActivity) getActivity()).getSearchView().setSortEnable(false);
				} else {
					((GamificationActivity) getActivity()).getSearchView().setSortEnable(true);
				}
			}
			// These indexes are cached for the binder and getVoFromCursor, and each later load
			// replaces them.
			columnPopular = cursor.getColumnIndex("popular");
			columnQuestionCounts = cursor.getColumnIndex("que");

			// In sub-task mode, an empty result closes the host with RESULT_OK so its caller can
			// refresh. The return skips changeCursor because the screen is going away.
			if (cursor.getCount() == 0 && getArguments() != null && getArguments().containsKey(ARG_SUB_TASK)) {
				getActivity().setResult(Activity.RESULT_OK);
				getActivity().finish();
				return;
			}
		}
		// changeCursor also closes the previously bound cursor, so the loader's old result must
		// not be used after this call.
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}

	private void initAdapter() {
		// The cursor field is never assigned in this class, so the adapter starts empty until
		// onLoadFinished supplies data. "_id" is mapped twice only so that the binder gets a call
		// for the "up to" label and the point label.
		adapter = new SimpleCursorAdapter(getActivity(), R.layout.gamification_earn_point_item, cursor, new String[] {
				"task_name", "point_value", "featured", "end_time", "Count", "_id", "_id" }, new int[] {
				R.id.txtTitle, R.id.txtPoint, R.id.txtPointTag, R.id.txtDate, R.id.txtSubTaskLbl,
				R.id.txtlblUPTO, R.id.lblPoint }, 0);
		adapter.setViewBinder(new ListViewBinder());
		setListAdapter(adapter);
		getListView().setCacheColorHint(Color.TRANSPARENT);
		setListShown(true);
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		Intent i;
		Cursor c = adapter.getCursor();
		// Subtracting the header count turns the list position into a cursor row. For example,
		// with one header, position 3 maps to row 2.
		if (c != null && c.moveToPosition(position - listView.getHeaderViewsCount())) {
			// A Type of "T" (in any case) opens the single-task detail screen; every other value
			// opens the sub-task list. Both use the same request code.
			if (c.getString(c.getColumnIndex(TASK_TYPE)).equalsIgnoreCase("T")) {
				i = GamificationDetailActivity.getIntent(getActivity(), id);
				startActivityForResult(i, REQUEST_TASK_DETAIL);
			} else {
				i = GamificationSubTaskActivity.getIntent(getActivity(), id);
				startActivityForResult(i, REQUEST_TASK_DETAIL);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_TASK_DETAIL && resultCode == Activity.RESULT_OK) {
			try {
				// getLoader returns null when no loader has this id; the resulting exception is
				// caught and logged, so only the reload is skipped.
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Passes success up to whoever started the host activity, so a parent list can also
			// refresh.
			getActivity().setResult(Activity.RESULT_OK);
		}
	}

	/**
	 * Returning true for a view stops SimpleCursorAdapter's default text binding for it. Returning
	 * false lets the default binding run.
	 */
	private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
		private int colorPopular = getResources().getColor(R.color.color_gamification_green);
		private int colorFeatured = getResources().getColor(R.color.color_gamification_red);
		int taskPoint;

		@Override
		public boolean setViewValue(View v, Cursor c, int columnIndex) {
			if (v.getId() == R.id.txtTitle) {
				String ttl = c.getString(columnIndex);
				if (ttl != null && ttl.length() > 0) {
					v.setVisibility(View.VISIBLE);
					((CustomTextView) v).setText(ttl);
				} else {
					v.setVisibility(View.GONE);
				}
				return true;
			} else if (v.getId() == R.id.txtPoint) {
				// The base points are multiplied by the question count when it is positive. For
				// example, 10 points with que = 3 shows 30; with que = 0 it shows 10.
				taskPoint = c.getInt(columnIndex);
				if (columnQuestionCounts > 0) {
					int ques = c.getInt(columnQuestionCounts);
					if (ques > 0) {
						taskPoint = taskPoint * ques;
					}
				}
				// A zero or negative total is shown as "0".
				if (taskPoint > 0) {
					((CustomTextView) v).setText(String.valueOf(taskPoint));
				} else {
					((CustomTextView) v).setText("0");
				}
				return true;
			} else if (v.getId() == R.id.txtPointTag) {
				String featured = c.getString(columnIndex);
				if (featured != null && featured.equalsIgnoreCase("Y")) {
					v.setVisibility(View.VISIBLE);
					((CustomTextView) v).setText(R.string.gamification_tag_featured);
					v.setBackgroundColor(colorFeatured);
				} else {
					// The popular flag is checked only when the task is not featured, so featured
					// wins. INVISIBLE keeps the tag's space in the row, unlike GONE.
					if (c.getInt(columnPopular) == 1) {
						v.setVisibility(View.VISIBLE);
						((CustomTextView) v).setText(R.string.gamification_tag_popular);
						v.setBackgroundColor(colorPopular);
					} else {
						v.setVisibility(View.INVISIBLE);
					}
				}
				return true;
			} else if (v.getId() == R.id.txtSubTaskLbl) {
				int subTaskCount = c.getInt(columnIndex);
				if (subTaskCount > 0) {
					v.setVisibility(View.VISIBLE);
					((CustomTextView) v).setText(getString(R.string.gamification_way_to_earn, subTaskCount));
				} else {
					v.setVisibility(View.GONE);
				}
				return true;
			} else if (v.getId() == R.id.txtlblUPTO) {
				// Both labels carry the "_id" column only to trigger this call, and they are
				// always made visible.
				v.setVisibility(View.VISIBLE);
				return true;
			} else if (v.getId() == R.id.lblPoint) {
				v.setVisibility(View.VISIBLE);
				return true;
			} else if (v.getId() == R.id.txtDate) {
				String endTimeDate = c.getString(columnIndex);

				if (endTimeDate != null && endTimeDate.length() > 0) {
					try {
						Date dt = dateFormat.parse(endTimeDate);
						// The all-zero date string counts as "no end time" and hides the date.
						if (dt != null && !endTimeDate.equalsIgnoreCase("0000-00-00 00:00:00")) {
							v.setVisibility(View.VISIBLE);
							StringBuilder sb = new StringBuilder();
							sb.append(getString(R.string.ends)).append(' ')
									.append(displayDateFormater.getDisplayDate(dt));
							((CustomTextView) v).setText(sb.toString());
						} else {
							v.setVisibility(View.GONE);
						}
					} catch (ParseException e) {
						// When parsing fails, the view's visibility and text are left as they
						// were.
						e.printStackTrace();
					}

				} else {
					v.setVisibility(View.GONE);
				}
				return true;
			}

			return false;
		}

	}

	/**
	 * Reads fixed column positions 0–7, so it depends on the loader query's column order. Points
	 * are scaled by the question count in the same way as in the binder.
	 */
	private GamificationVO getVoFromCursor(Cursor c) {
		GamificationVO gamificationVO = new GamificationVO();
		gamificationVO.setGmfn_task_id(c.getInt(0));
		gamificationVO.setTask_name(c.getString(1));
		gamificationVO.setTask_description(c.getString(2));
		gamificationVO.setImage(c.getString(3));
		gamificationVO.setStart_time(c.getString(4));
		gamificationVO.setEnd_time(c.getString(5));
		gamificationVO.setFeatured(c.getString(6));
		int taskPoint = c.getInt(7);
		if (columnQuestionCounts > 0) {
			int ques = c.getInt(columnQuestionCounts);
			if (ques > 0) {
				taskPoint = taskPoint * ques;
			}
		}
		gamificationVO.setPoint_value(String.valueOf(taskPoint));
		return gamificationVO;
	}

	/**
	 * A single static formatter is shared by all rows; the binder uses it to parse end_time
	 * strings such as "yyyy-MM-dd HH:mm:ss".
	 */
	public static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Records the search text for getQuery. restartLoader discards the existing loader so the new
	 * arguments take effect, whereas initLoader keeps an existing loader and its original
	 * arguments.
	 */
	public void load(boolean restartLoader, Bundle args) {
		if (args != null && args.containsKey("searchText")) {
			query = args.getString("searchText");
		} else {
			query = null;
		}
		try {
			if (restartLoader) {
				getLoaderManager().restartLoader(LOADER_ID, args, this).forceLoad();
			} else {
				getLoaderManager().initLoader(LOADER_ID, args, this).forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public String getQuery() {
		return query;
	}

	/**
	 * Fetches popular tasks off the UI thread and applies them to the local store on the UI
	 * thread.
	 */
	private class PopularTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

		}


		@Override
		protected JSONArray doInBackground(Void... params) {
			JSONArray popular = null;
			JSONObject data = GamificationAPI.getPopularTaskList();
			// Only a response whose "code" is 200 is accepted; any other response leaves the
			// popular flags untouched.
			if (data != null && data.optInt("code") == 200) {
				popular = data.optJSONArray("popular_tasks");
			}
			return popular;
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			super.onPostExecute(result);
			if (result != null) {
				// Clearing every flag first ensures that tasks dropped from the server's list lose
				// their popular tag before the new list is marked.
				GamificationDAO.resetPopularWithZero();
				GamificationDAO.updatePopular(result);
				try {
					getLoaderManager().getLoader(LOADER_ID).onContentChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

	}

}
