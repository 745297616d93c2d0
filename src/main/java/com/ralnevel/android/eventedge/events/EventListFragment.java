/*
 * Lists events in a list fragment by loading them through a cursor Loader from EventDAO and
 * binding each row with a custom view binder. onActivityCreated reads the time filter and starts
 * the loader. onLoadFinished builds the adapter on the first result, swaps in each new cursor and
 * caches the column indexes the binder reads. Clicking a row hands its _id to the hosting
 * EventListActivity.
 */
package com.ralnevel.android.eventedge.events;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.io.Serializable;
import java.text.ParseException;

public class EventListFragment extends BaseCustomListFragment implements 
LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	public static enum EventTime{
		Upcoming, Past
	}
	
	/**
	 * Values of the running_now column as read by the tag binder; any other value is shown as
	 * past.
	 */
	public static final int EVENT_NOW =1;
	public static final int EVENT_UPCOMING =2;
	public static String ARG_EVENT_TIME ="arg_event_time";

	private static final int LOADER_ID = 1;
	
	private SimpleCursorAdapter adapter;
	private int selectedRowColor;
	private int colorTagComingUp;
	private int colorTagNow;
	private int colorTagPast;
	/**
	 * Compared by identity to EventTime.Upcoming; a null or Past value both select the past
	 * wording.
	 */
	private Serializable eventTime;
	private Drawable defaultDrawable;
	private String imageBaseUrl;
	/**
	 * Indexes into the current cursor, refreshed in onLoadFinished; the binder reads the icon,
	 * date and id columns through them rather than through the column index it is handed.
	 */
	private int columnEventId;
	private int columnEventIcon;
	private int columnStartDate;
	private int columnEndDate;
	
	public static EventListFragment newInstance(){
		EventListFragment instance = new EventListFragment();
		return instance;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		setListShownNoAnimation(true);
		
		// The arguments bundle must exist here because newInstance attaches none; the same bundle
		// is passed to the loader as its query arguments.
		Bundle args = getArguments();
		eventTime =args.getSerializable(ARG_EVENT_TIME);
		load(args);
		
		getListView().setOnItemClickListener(this);
		imageBaseUrl =UrlUtil.EE_BASE_URL + getString(R.string.events_icon_path);
		defaultDrawable = ContextCompat.getDrawable(getContext(), R.drawable.shape_flat_gray_light_rounded);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return EventDAO.getEvents(getActivity(), args);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		adapter.changeCursor(null);
		
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if(adapter == null){
			initAdapter();	
		}
		adapter.changeCursor(cursor);
		adapter.notifyDataSetChanged();
		if(cursor !=null){
			if(cursor.getCount()==0){
				// An empty result shows the message for the selected time: Upcoming gives the
				// upcoming text, anything else the past text.
				setEmptyViewToListFragment(getString(eventTime ==EventTime.Upcoming?R.string.events_not_available_upcoming : R.string.events_not_available_past),
						R.drawable.blank_event_list_indicator);
			}
			columnEventId = cursor.getColumnIndex("_id");
			columnEventIcon = cursor.getColumnIndex("icon");
			columnStartDate = cursor.getColumnIndex("start_date");
			columnEndDate = cursor.getColumnIndex("end_date");
		}
	}

	private void initAdapter() {
		// Columns map to views in matching order; running_now drives the tag and _id the row
		// background, both handled in the binder, while event_name and location fall through to
		// the adapter's default text binding.
		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.event_list_item, null, new String[] { "event_name","icon", "location",
						"start_date", "running_now", "_id" }, new int[] { R.id.txtEventName,
				R.id.ivEventIcon, R.id.txtEventLocation,
				R.id.txtEventDate, R.id.txtEventTag, R.id.eventListItemMain }, 0);
		adapter.setViewBinder(listViewBinder);
		setListShownNoAnimation(true);
		getListView().setAdapter(adapter);
	
		colorTagNow = ContextCompat.getColor(getContext(), R.color.event_list_tag_now);
		colorTagComingUp = ContextCompat.getColor(getContext(), R.color.event_list_tag_coming_up);
		colorTagPast = ContextCompat.getColor(getContext(), R.color.event_list_tag_past);
		selectedRowColor = Color.parseColor("#66BFBFBF");
		
	}

	/**
	 * Returning true tells SimpleCursorAdapter the view is bound; false lets it apply its default
	 * binding.
	 */
	SimpleCursorAdapter.ViewBinder listViewBinder = new SimpleCursorAdapter.ViewBinder() {

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			boolean done = false;
			if (view.getId() == R.id.ivEventIcon) {
				StringBuilder buffer = new StringBuilder(imageBaseUrl);
				String image = cursor.getString(columnEventIcon);

				// A row with no icon name shows the placeholder drawable directly; otherwise the
				// image loader fetches base URL plus name, with the same drawable as placeholder.
				if (!TextUtils.isEmpty(image)) {
					buffer.append(image);

					EventEdgeApplication.mImageLoader.get(
							buffer.toString(), (ImageView) view, defaultDrawable);
				} else {
					((ImageView) view).setImageDrawable(defaultDrawable);
				}
				done = true;
			} else if(view.getId() == R.id.txtEventDate){
				StringBuilder builder = new StringBuilder(  );
				String start_date = cursor.getString(columnStartDate);
				String end_date = cursor.getString(columnEndDate);

				// Each date is parsed separately so one bad value does not hide the other; if the
				// start date fails, the " - " separator is skipped too and only the end date
				// shows.
				try {
					builder.append(DateUtil.EVENT_DATE_FORMAT.format(DateUtil.getDBDate(start_date)));
					builder.append(" - ");
				} catch (ParseException e) {
					e.printStackTrace();
				}
				try {
					builder.append(DateUtil.EVENT_DATE_FORMAT.format(DateUtil.getDBDate(end_date)));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				TextView txtEventDate = (TextView) view.findViewById(R.id.txtEventDate);
				txtEventDate.setText(builder.toString());
				
				done = true;
			} else if(view.getId() == R.id.txtEventTag){
				int tag = cursor.getInt(columnIndex);
				TextView txtEventTag = (TextView)view;

				// Example: running_now 1 gives the now label and color, 2 the coming-up ones, and
				// 0 or any other value the past ones.
				if(tag ==EVENT_NOW){
					txtEventTag.setText(R.string.events_tag_now);	
					txtEventTag.setBackgroundColor(colorTagNow);
				}else if(tag ==EVENT_UPCOMING){
					txtEventTag.setText(R.string.events_tag_coming_up);	
					txtEventTag.setBackgroundColor(colorTagComingUp);
				}else{
					txtEventTag.setText(R.string.events_tag_past);	
					txtEventTag.setBackgroundColor(colorTagPast);
				}

				done = true;
			}else if(view.getId() == R.id.eventListItemMain){
				// Rows are recycled, so non-matching rows must be reset to transparent or a
				// previous highlight would stay.
				String eventId = cursor.getString(columnEventId);
				if(eventId.equals(EventEdgeApplication.EVENT_ID)){
					view.setBackgroundColor(selectedRowColor);
				}else{
					view.setBackgroundColor(Color.TRANSPARENT);
				}
				done = true;
			} 
			return done;
		}
	};

	/**
	 * The first call creates the loader; later calls restart it so the new bundle replaces the old
	 * query arguments, and forceLoad starts loading at once.
	 */
	public void load(Bundle arg) {
		try {
			Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
			if (loader == null) {
				getLoaderManager().initLoader(LOADER_ID, arg, this).forceLoad();
			} else {
				getLoaderManager().restartLoader(LOADER_ID, arg, this)
						.forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long id) {
		// A cursor adapter's row id is the _id column; it is passed as a string to the host, which
		// must be an EventListActivity.
		String eventId = String.valueOf(id);
		((EventListActivity)getActivity()).openEvent(eventId);
	}
}
