/*
 * Shows the completed gamification tasks for one group from a local cursor loader, while a
 * background task pulls completed, bonus and bonus-rule records from the server into the local
 * store. onActivityCreated starts the network task and then starts the loader with the fragment's
 * arguments, so the local rows appear first. When the task reports that any record set was stored,
 * onPostExecute marks the loader's content as changed, which triggers a reload. onLoadFinished
 * builds the adapter on the first result and caches the popular and featured column indexes that
 * the row binder reads. Clicking a row opens a detail screen or a nested completed list, depending
 * on the row's Type column.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DisplayDateFormater;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;


import org.json.JSONArray;
import org.json.JSONObject;

public class CompletedListFragment extends BaseCustomListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String TAG = CompletedListFragment.class.getSimpleName();
	static final int LOADER_ID = 1;

	/**
	 * Key for the group id in the fragment arguments, and also the intent extra that
	 * CompletedSubTaskActivity reads. The whole arguments bundle is handed to the loader.
	 */
	public static final String ARG_GROUP_ID = "arg_parent_id";
	DisplayDateFormater displayDateFormater;
	private static final String TASK_TYPE = "Type";

	/**
	 * Index of the "featured" column in the current cursor, refreshed in onLoadFinished and read
	 * by the binder for txtPointTag.
	 */
	private int columnFeatured;
	private FetchCompletedTask fetchCompleteListTask;

	public static CompletedListFragment newInstance(long groupID) {
		CompletedListFragment fragment = new CompletedListFragment();

		Bundle args = new Bundle();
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
        // The fetch runs alongside the local load. If it stores anything, onPostExecute makes the
        // loader reload.
        fetchCompleteListTask = new FetchCompletedTask();
        fetchCompleteListTask.execute();
		setListenres();
		// initLoader is used here, so a loader that already exists is reused rather than rebuilt.
		load(false, getArguments());
	}

	private void init() {
		displayDateFormater = new DisplayDateFormater(getActivity());
		getView().setBackgroundColor(Color.WHITE);
		setEmptyViewToListFragment(R.string.noinfo, R.drawable.blank_scavenger_hunt);
		
	}

	private void setListenres() {
		getListView().setFooterDividersEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// Hides the list while the query runs; onLoadFinished shows it again.
		setListShown(false);
		return GamificationDAO.getCompletedList(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		this.setListShown(true);

		// The adapter is built on the first result. Its binder resolves colours through
		// getContext() in field initializers, so it needs an attached fragment.
		if (adapter == null) {
			initAdapter();
		}
		// With a null cursor the indexes keep their previous values. A missing column gives -1.
		if(cursor != null) {
			columnPopular = cursor.getColumnIndex("popular");
			columnFeatured = cursor.getColumnIndex("featured");
		}
		adapter.changeCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}

	private Cursor cursor;

	private SimpleCursorAdapter adapter;

	public int columnPopular;

	/**
	 * The from and to arrays pair by position: task_name→txtTitle, point_value→txtPoint,
	 * complete_time→txtDate and Count→txtSubTaskLbl. The _id entries only give txtlblUPTO and
	 * lblPoint a column so the binder is called for them. It hides or shows those views whatever
	 * the value.
	 */
	private void initAdapter() {
		adapter = new SimpleCursorAdapter(
				getActivity(),
				R.layout.gamification_earn_point_item,
				cursor,
				new String[] { "task_name", "point_value",
						"complete_time", "_id" ,"Count","_id","_id", "featured"},
				new int[] { R.id.txtTitle, R.id.txtPoint, R.id.txtDate,
						R.id.txtlblUPTO, R.id.txtSubTaskLbl,
						R.id.txtlblUPTO, R.id.lblPoint ,R.id.txtPointTag}, 0);

		adapter.setViewBinder(new ListViewBinder());
		setListAdapter(adapter);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		// A Type of "T" (any case) opens the detail screen for the row id, and "B" does nothing.
		// Any other value, including null, opens CompletedSubTaskActivity with the row id as the
		// parent group.
		Cursor cursor = adapter.getCursor();
		if (cursor != null && cursor.moveToPosition(position)) {
			String taskType = cursor.getString(cursor
					.getColumnIndex(TASK_TYPE));
			if ("T".equalsIgnoreCase(taskType)) {
				startActivity(GamificationDetailActivity.getIntent(
						getActivity(), id));
			} else if (!"B".equalsIgnoreCase(taskType)) {
				Intent intent = new Intent(getActivity(),
						CompletedSubTaskActivity.class);
				intent.putExtra(ARG_GROUP_ID, id);
				startActivity(intent);
			}
		}

	}

	/**
	 * With restart true, the existing loader is discarded and rebuilt with the new bundle.
	 * Otherwise the existing loader is reused. forceLoad makes the query run even if the loader
	 * already holds data. Any exception is printed and swallowed.
	 */
	@SuppressWarnings("unchecked")
	public void load(boolean restart, Bundle bundle) {
		try {
			if (restart) {
				this.getLoaderManager().restartLoader(LOADER_ID, bundle, this)
						.forceLoad();
			} else {
				this.getLoaderManager().initLoader(LOADER_ID, bundle, this)
						.forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	private class ListViewBinder implements SimpleCursorAdapter.ViewBinder {
		
		/**
		 * Holds the last bound point value and is shared across all rows.
		 */
		String taskPoint;
		/**
		 * Both tag colours are resolved once, when the binder is created.
		 */
		private int colorPopular = ContextCompat.getColor(
				getContext(), R.color.color_gamification_green);
		private int colorFeatured = ContextCompat.getColor(
				getContext(), R.color.color_gamification_red);
		
		/**
		 * Appended to every complete_time before parsing; the leading space separates it from the
		 * stored time. Without a server_timezone setting, the device zone's short name for the
		 * current standard or daylight period is used.
		 */
		private String timezone = " " + EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID, DateUtil.getDeviceZoneName());
		
		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			// Returning true means the view was fully handled here. Returning false leaves the
			// view to SimpleCursorAdapter's default binding.
			if (view.getId() == R.id.txtTitle) {
				String taskName = cursor.getString(columnIndex);
				if ((taskName != null && taskName.length() > 0)) {
					view.setVisibility(View.VISIBLE);
					((CustomTextView) view).setText(taskName);
				} else
					view.setVisibility(View.GONE);
				return true;
			} else if (view.getId() == R.id.txtlblUPTO) {
				view.setVisibility(View.INVISIBLE);
				return true;
			} else if (view.getId() == R.id.txtPoint) {
				taskPoint = cursor.getString(columnIndex);
				if (!TextUtils.isEmpty(taskPoint)) {
					view.setVisibility(View.VISIBLE);
					((CustomTextView) view).setText(taskPoint);
				} else
					view.setVisibility(View.GONE);
				return true;
			} else if (view.getId() == R.id.txtDate) {
				// For example, a stored time gets the zone suffix before DateUtil parses it. If
				// parsing throws, the exception is printed and control falls through to return
				// false, so the adapter's default binding fills the view.
				String time = cursor.getString(columnIndex);
				try {
					if (!TextUtils.isEmpty(time)) {
						view.setVisibility(View.VISIBLE);
						((CustomTextView) view).setText(getString(
								R.string.gamification_completed_on, 
								DateUtil.getGamifucationDate(DateUtil.getFullDate(time+timezone))));
					} else
						view.setVisibility(View.GONE);
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (view.getId() == R.id.txtSubTaskLbl) {
				// Count is read as an int. For example, 3 gives "3" followed by the task-completed
				// string. Zero or a negative value hides the label.
				int totalSubTask = cursor.getInt(columnIndex);
				if (totalSubTask > 0) {
					view.setVisibility(View.VISIBLE);
					((CustomTextView) view).setText("" + totalSubTask
							+ getString(R.string.gmfc_task_completed));
				} else
					view.setVisibility(View.GONE);
				return true;
			} else if (view.getId() == R.id.txtlblUPTO) {
				view.setVisibility(View.INVISIBLE);
				return true;
			} else if (view.getId() == R.id.lblPoint) {
				view.setVisibility(View.VISIBLE);
				return true;
			} else if (view.getId() == R.id.txtPointTag) {
				// A featured value of "Y" (any case) takes precedence. For example, featured "y"
				// with popular 1 shows the featured tag in red. The popular tag appears only when
				// popular is exactly 1, and otherwise the tag is hidden.
				String taskFeatured = cursor.getString(columnFeatured);
				if (taskFeatured != null && taskFeatured.equalsIgnoreCase("Y")) {
					view.setVisibility(View.VISIBLE);
					((CustomTextView) view).setText(R.string.gamification_tag_featured);
					view.setBackgroundColor(colorFeatured);
				} else {
					
					if (cursor.getInt(columnPopular) == 1){
						view.setVisibility(View.VISIBLE);
						((CustomTextView) view).setText(R.string.gamification_tag_popular);
						view.setBackgroundColor(colorPopular);
					} else {
						view.setVisibility(View.GONE);
					}
				}
				return true;
			}
			return false;
		}

	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
            if (fetchCompleteListTask != null) {
                // cancel(true) may interrupt the background fetch. A cancelled AsyncTask does not
                // run onPostExecute, so no reload reaches the destroyed fragment.
                fetchCompleteListTask.cancel(true);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
	}
	
    private class FetchCompletedTask extends AsyncTask<Void, Void, Boolean> {
        String eventId = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The event id is read on the UI thread before the background work starts, and that
            // same value is used for every insert.
            eventId = EventEdgeApplication.EVENT_ID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean update = false;
            JSONObject response = GamificationAPI.getCompletedTaskList(eventId);

            // Only a response with code 200 is processed. The four arrays are stored
            // independently, and update becomes true if any non-empty one was saved. Because one
            // try covers all four, an exception stops the remaining arrays.
            if (response != null && response.optInt("code") == 200) {
                try {
                    JSONArray completedTaskArray = response.optJSONArray("regular_completed_task");
                    if (completedTaskArray != null && completedTaskArray.length() > 0) {
                        GamificationDAO.insertCompletedTask(completedTaskArray, eventId);
                        CommonsDAO.updateLastModified("gmfn_completed_tasks", eventId);
                        update = true;
                    }

                    JSONArray bonusPointsArray = response.optJSONArray("bonus_completed_task");
                    if (bonusPointsArray != null && bonusPointsArray.length() > 0) {
                        GamificationDAO.insertBonusPoints(bonusPointsArray, eventId);
                        CommonsDAO.updateLastModified("gmfn_bonus_redeem_log", eventId);
                        update = true;
                    }

                    JSONArray bonusRulePointsArray = response.optJSONArray("bonus_rule_redeem_log");
                    if (bonusRulePointsArray != null && bonusRulePointsArray.length() > 0) {
                        GamificationDAO.insertBonusRulePoints(bonusRulePointsArray, eventId);
                        CommonsDAO.updateLastModified("gmfn_bonus_rule_redeem_log", eventId);
                        update = true;
                    }

                    JSONArray bonusRuleCount = response.optJSONArray("gmfn_bonus_rule_master_count");
                    if (bonusRuleCount != null && bonusRuleCount.length() > 0) {
                        GamificationDAO.saveBonusRuleMasterCount(bonusRuleCount);
                        CommonsDAO.updateLastModified("gmfn_bonus_rule_master_count", eventId);
                        update = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return update;
        }


        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // Skipped once the fragment is detached. onContentChanged makes a started loader load
            // again, which delivers the new rows through onLoadFinished.
            if(getActivity() != null && result) {
                try {
                    getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
	
}
