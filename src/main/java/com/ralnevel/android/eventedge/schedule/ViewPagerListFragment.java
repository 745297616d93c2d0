/*
 * Shows one page of a schedule list inside a pager, loading its rows through a cursor loader whose
 * id comes from a static counter. The fragment arguments choose a sort mode, or a speaker's
 * schedule when a speaker id is passed. Each loaded cursor feeds a SimpleCursorAdapter with a
 * ListViewBinder, and the host ScheduleActivity is told to show or remove its title depending on
 * whether the page is empty. Tapping a row opens details for a result, while a long press opens
 * MyScheduleDialog. The dialog's outcome comes back as a local broadcast that may start a share
 * post and then refreshes this page or the whole pager. When the host is a FragmentScrollListner,
 * a speaker list adds a header placeholder and reports scrolls.
 */
package com.ralnevel.android.eventedge.schedule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.social.stream.SocialStreamNewPostActivity;
import com.ralnevel.android.eventedge.speakers.SpeakerDAO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.parallax.FragmentScrollListner;
import com.ralnevel.android.ui.parallax.ScrollableHeaderFragment;

public class ViewPagerListFragment extends BaseCustomListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener, ScrollableHeaderFragment {
	/**
	 * Key for the pager position; init reads it back with the literal "position", so the two
	 * strings must stay equal.
	 */
	private static final String ARGUMENT_TAG = "position";
	private SimpleCursorAdapter mAdapter;
	private ListView mListView;
	private FragmentScrollListner mFragmentScrollListner;
	private String scheduleTitle;
	/**
	 * Id of the agenda row last long-pressed on this page; it is compared in the broadcast
	 * receiver and cleared after every broadcast, so only the page that opened the dialog starts a
	 * share.
	 */
	private String pendingAgendaId;
	/**
	 * Shared by all instances: each onActivityCreated takes the next value as LOADER_ID, so pages
	 * get distinct loader ids (first 0, second 1, and so on), and it keeps growing as fragments
	 * are recreated.
	 */
	static int count = 0;
	private int mTabPosition;

	int LOADER_ID = 0;

	/**
	 * Compared with ScheduleActivity.BY_HAPPENING_NOW by the title and empty-view logic and passed
	 * to ListViewBinder; init forces it to 2 for a speaker schedule.
	 */
	private int sortMode = 0;
	/**
	 * -1 means no speaker; any value of 0 or more makes onCreateLoader query the speaker's
	 * schedule instead of the sorted list.
	 */
	private long speakerId = -1;

	/**
	 * The keys "isInMtSc" and "sortmode" written here must match the ones init reads.
	 */
	public static ViewPagerListFragment newInstance(int position,
			boolean isInMySc, int sortmode) {
		ViewPagerListFragment f = new ViewPagerListFragment();
		Bundle b = new Bundle();
		b.putInt(ARGUMENT_TAG, position);
		b.putBoolean("isInMtSc", isInMySc);
		b.putInt("sortmode", sortmode);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The id must be set before load() runs, because load and every later refresh look the
		// loader up by LOADER_ID.
		LOADER_ID = count++;
		init();
		load(getArguments());
	}

	private void init() {
		setListShownNoAnimation(true);
		mListView = getListView();
		mListView.setOnItemClickListener(onListViewItemClickListener);
		mListView.setOnItemLongClickListener(longclicklistener);

		final Activity activity = getActivity();
		if (activity instanceof ScheduleActivity) {
			scheduleActivity = (ScheduleActivity) activity;
		}

		// This is the same bundle later handed to the loader, so the "sorting" entry put here
		// reaches the query.
		Bundle args = getArguments();
		if (args != null) {
			if (scheduleActivity != null) {
				int pos = getArguments().getInt("position");
				// With a position past the end of sortingList no "sorting" key is added; for
				// example, position 3 with a list of size 3 adds nothing.
				if (activity != null && scheduleActivity.sortingList.size() > pos)
					args.putString("sorting", scheduleActivity.sortingList.get(pos).get("id"));
			}

			isInMySchedule = args.containsKey("isInMtSc") && args.getBoolean("isInMtSc");
			// if extra_speaker_id was passed - we are fetching speaker's
			// schedule
			if (args.containsKey("extra_speaker_id")) {
				speakerId = args
						.getLong("extra_speaker_id");
				sortMode = 2;
				// Only a host implementing FragmentScrollListner gets the header setup; otherwise
				// a speaker list has no placeholder and reports no scrolls.
				if (getActivity() instanceof FragmentScrollListner) {
					mFragmentScrollListner = (FragmentScrollListner) getActivity();
					mListView.setOnScrollListener(this);
					mTabPosition = args.getInt("extra_tab_position");
					// The placeholder takes list position 0, which adjustScroll relies on when it
					// selects position 1.
					mListView.addHeaderView(View.inflate(
							getActivity(), R.layout.view_header_placeholder,
							null));
					// Pads the empty view's blank area by header_height so it sits below the
					// shared header.
					getListView()
							.getEmptyView()
							.findViewById(R.id.blacnkView)
							.setPadding(
									0,
									getResources().getDimensionPixelSize(
											R.dimen.header_height), 0, 0);
				}
			} else if (args.containsKey("sortmode")) {
				sortMode = args.getInt("sortmode");
			}

		}

	}

	private void setEmptyView() {
		if (isInMySchedule)
			getListView()
			.getEmptyView()
			.findViewById(R.id.img_blank)
			.setBackgroundResource(
					R.drawable.blank_my_schedule_indicator);
		else getListView().getEmptyView().findViewById(R.id.img_blank).setBackgroundResource(R.drawable.blank_agenda_indicator);

		TextView txtEmpty = (TextView) getListView().getEmptyView()
				.findViewById(R.id.txt_err);

		// Variant 2 of the empty text, in grey, applies only to My Schedule outside happening-now
		// with at least one sorting entry; every other case uses variant 1.
		if (isInMySchedule && sortMode != ScheduleActivity.BY_HAPPENING_NOW && scheduleActivity != null
				&& scheduleActivity.getSortingList().size() >= 1) {
			txtEmpty.setTextColor(Color.GRAY);
			txtEmpty.setText(CommonsDAO.getModuleEmptyText(
					2, getString(R.string.no_entries)));
		} else {
			txtEmpty.setText(CommonsDAO.getModuleEmptyText(
					1, getString(R.string.no_entries)));
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Ensures both DAO calls always receive a non-null bundle.
		if (args == null)
			args = new Bundle();

		if (speakerId >= 0) {
			// fetching speaker's schedule
			return SpeakerDAO.getSchedulesForSpeaker(getActivity(),
					args);
		}
		return ScheduleDAO.getSortingList(
				getActivity(), args);
	}

	AdapterView.OnItemLongClickListener longclicklistener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			// Rows with id -1 are ignored, and nothing happens unless feature 2 is on; the
			// listener returns true in every case, consuming the long press.
			if (CommonsDAO.hasFeature(2) && id != -1) {
				long agendaId = id;
				// The title and id are kept for the broadcast receiver, which builds the share
				// text once the dialog answers; the dialog flag is true when the agenda is not yet
				// in My Schedule.
				scheduleTitle = ScheduleDAO.getScheduleName(agendaId + "");
				pendingAgendaId = String.valueOf(agendaId);
				if (!ScheduleDAO.isInMySchedule(agendaId + ""))
					MyScheduleDialog.newInstance(String.valueOf(agendaId),
							true).show(getFragmentManager(), "");
				else
					MyScheduleDialog.newInstance(String.valueOf(agendaId),
							false).show(getFragmentManager(), "");
			}
			return true;

		}
	};

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The first cursor creates the adapter and binder; later cursors replace the current one
		// through changeCursor, which closes the old cursor.
		if (mAdapter == null)
			initAdapter(cursor);
		else {
			((SimpleCursorAdapter) getListAdapter()).changeCursor(cursor);
		}
		if(cursor!=null){
			// Column indexes are taken only when the cursor has a row, so an empty cursor leaves
			// the binder with its earlier indexes.
			if (cursor.moveToFirst()) {
				mViewBinder.setColumnLocation(
						cursor.getColumnIndex("location_name"));
				mViewBinder.setColumnStartTime(cursor.getColumnIndex("start_time"));
				mViewBinder.setColumnOnSchedule(cursor.getColumnIndex("on_schedule"));
			}
			if (scheduleActivity != null) {

				// The title is removed for an empty page outside happening-now when either it is
				// My Schedule with exactly one sorting entry or there are no sorting entries; for
				// example, My Schedule with one entry and zero rows removes it, while two entries
				// show it.
				if (isInMySchedule && scheduleActivity.getSortingList().size() == 1
				&& sortMode != ScheduleActivity.BY_HAPPENING_NOW && cursor.getCount() == 0)
					scheduleActivity.removeTitle();
				else if (scheduleActivity.getSortingList().size() == 0
				&& sortMode != ScheduleActivity.BY_HAPPENING_NOW && cursor.getCount() == 0)
					scheduleActivity.removeTitle();
				else
					scheduleActivity.showTitle();
			}
		}
		// Runs after every load, including a null cursor, so the empty view follows the current
		// isInMySchedule and sortMode.
		setEmptyView();
	}

	private ScheduleActivity scheduleActivity = null;
	private ListViewBinder mViewBinder;

	private void initAdapter(Cursor cursor) {
		// Columns and view ids pair up by position, so both arrays must keep the same length and
		// order; start_time feeds both start_date and txt_label2.
		mAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.schedulelistitem, cursor,
				new String[] { "start_time",
						"end_time",
						"agenda_title",
						"start_time",
						"category_color_code",
						"_id",
						"is_happening",
						"featured", },
				new int[] { R.id.start_date, R.id.end_date, R.id.txt_label1,
						R.id.txt_label2, R.id.img_track, R.id.img_mysc,
						R.id.img_ishappening, R.id.img_featured }, 0);
		setListAdapter(mAdapter);
		// sortMode is passed only here, so the binder keeps the mode that was set when the first
		// cursor arrived.
		mViewBinder = new ListViewBinder(false, sortMode, getActivity());
		mAdapter.setViewBinder(mViewBinder);
	}

	private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Negative ids, such as the header placeholder's, are ignored; request code 100 is not
			// checked in onActivityResult.
			if (id >= 0)
				startActivityForResult(
						ScheduleDetailsActivity.getIntent(getActivity(),
								String.valueOf(id), isInMySchedule), 100);
		}
	};
	private boolean isInMySchedule = false;

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		((SimpleCursorAdapter) getListAdapter()).changeCursor(null);
	}

	/**
	 * An existing loader with this id is restarted with the new bundle, otherwise one is created;
	 * forceLoad starts the query at once. Any exception is printed and the list stays unloaded.
	 */
	private void load(Bundle bundle) {
		try {
			if (getLoaderManager().getLoader(LOADER_ID) == null) {
				getLoaderManager().initLoader(LOADER_ID, bundle, this)
						.forceLoad();
			} else {
				getLoaderManager().restartLoader(LOADER_ID, bundle, this)
						.forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Puts a fixed string entry into the saved state before the superclass adds its own.
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
		super.onSaveInstanceState(outState);
	}

	/**
	 * initLoader returns the existing loader when there is one, so this marks that loader's
	 * content as changed; otherwise it creates the loader first.
	 */
	public void onContentChanged() {
		getLoaderManager().initLoader(LOADER_ID, getArguments(), this)
				.onContentChanged();
	}

	@Override
	public void onPause() {
		super.onPause();
		// The receiver is registered only between onResume and onPause, so dialog results sent
		// while paused are not seen by this page.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				myscheduleBroadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				myscheduleBroadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.MyScheduleDialog"));
	}

	private BroadcastReceiver myscheduleBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {

			Bundle extras = intent.getExtras();
			// getInt returns 0 when "status" is missing.
			int status = extras.getInt("status");
			String mAgendaID = extras.getString("id");
			// The binder is told which agenda changed and its new status before the refresh below
			// redraws the rows.
			ListViewBinder vBinder = (ListViewBinder) mAdapter.getViewBinder();
			vBinder.agendaId = Integer.parseInt(mAgendaID);
			vBinder.status = status;
			// Only status 2 opens the share composer, and only on the page whose long click opened
			// the dialog. Every status then goes on to refresh below.
			switch (status) {
			case MyScheduleDialog.STATUS_ADDED_WITH_SHARE:
				if (!mAgendaID.equals(pendingAgendaId))
					break;

				String msg = CommonsDAO.getSharingText(
						1, mAgendaID);
				if (!CommonsDAO.isSharingTypeCustom()) {
					msg = getString(R.string.social_share_schedule,
							scheduleTitle, msg);
				}

				startActivity(SocialStreamNewPostActivity
						.getSocialShareIntent(getActivity(), msg));

				break;
			}
			// Cleared for every status, so a repeated broadcast for the same id does not open the
			// composer again.
			pendingAgendaId = null;

			// In My Schedule the host rebuilds the whole pager with the current sortMode after 100
			// ms; otherwise only this page's loader reloads.
			if (isInMySchedule)
				getListView().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (scheduleActivity != null)
							scheduleActivity.loadViewPagerAndSetProperties(
									sortMode, false);
					}
				}, 100);
			else {
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			}

		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any OK result, whatever the request code, reloads this page; in My Schedule the pager is
		// also rebuilt 100 ms later.
		if (resultCode == Activity.RESULT_OK) {
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			if (isInMySchedule)
				getListView().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (scheduleActivity != null)
							scheduleActivity.loadViewPagerAndSetProperties(
									sortMode, false);
					}
				}, 100);
		}
	}

	@Override
	public void adjustScroll(int scrollHeight, int headerHeight) {
		// With scroll 0 and header 0, nothing moves unless the first visible position is 0; then
		// row 1 is put at the top, hiding the placeholder. Otherwise row 1 is placed overallscroll
		// pixels from the top.
		int overallscroll = (scrollHeight + headerHeight);
		if (mListView != null
				&& (overallscroll != 0 || mListView.getFirstVisiblePosition() < 1))
			mListView.setSelectionFromTop(1, overallscroll);

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Only set for speaker lists hosted by a FragmentScrollListner; it passes 0 as the offset,
		// with the tab position and first visible item.
		if (mFragmentScrollListner != null)
			mFragmentScrollListner.onScroll(view, 0,
					mTabPosition, firstVisibleItem);

	}
}
