/*
 * Shows pod sessions in a list with sticky date headers, filled from a cursor that PodDAO's loader
 * produces. onActivityCreated calls init to wire the list and empty view, then load starts the
 * loader. onLoadFinished stores the cursor's column indexes in fields and hands the cursor to
 * PodListAdapter. The adapter and the click listener both read those shared index fields, so they
 * are only right after a non-empty load. Tapping a row builds a PodVO from the cursor and opens
 * PodDetailActivity, and an OK result from a started activity makes the loader reload.
 */
package com.ralnevel.android.eventedge.pod;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDateUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.world_food2017.R;

import java.text.ParseException;
import java.util.Date;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class PodListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The only loader this fragment uses. The id lets load choose between initLoader and
     * restartLoader.
     */
    static final int LOADER_ID = 0x1;
    public static final String TAG = PodListFragment.class.getSimpleName();

    /**
     * Column indexes are cached from the last non-empty cursor and shared by the adapter and the
     * click listener. They stay 0 until the first load returns a row.
     */
    private int columnTitle, columnLocation, columnTableNumber, columnTableId,
            colStartTime, colEndTime, colGroupBy;
    private StickyListHeadersListView stickyList;
    private PodListAdapter adapter;
    private LinearLayout emptyView;
    TextView e_textView;
    ImageView e_imageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_listfragment_layout, container,
                false);
        emptyView = (LinearLayout) v.findViewById(R.id.empty);
        e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
        e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        load(false, getArguments());
    }

    /**
     * The empty view is filled before it is attached, so an empty cursor shows the module's text
     * and image straight away.
     */
    private void init() {
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(44, getString(R.string.no_entries)),
                R.drawable.blank_pod_sitting_indicator);
        stickyList = (StickyListHeadersListView) getView().findViewById(
                R.id.listView);
        stickyList.setOnItemClickListener(onListViewItemClickListener);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setEmptyView(emptyView);

    }

    private void setEmptyViewToListFragment(String emptyText,
                                            int emptyDrawable) {
        e_imageView.setImageResource(emptyDrawable);
        e_textView.setText(emptyText);

    }

    /**
     * With isRestart false, initLoader reuses an existing loader, so a new bundle is ignored. With
     * true, restartLoader replaces the loader so the new bundle (for example new search text)
     * takes effect. forceLoad starts the query at once in both cases. Any exception is printed and
     * dropped, leaving the list as it was.
     */
    public void load(boolean isRestart, Bundle data) {
        try {
            if (isRestart) {
                getLoaderManager().restartLoader(LOADER_ID, data, this)
                        .forceLoad();
            } else {
                getLoaderManager().initLoader(LOADER_ID, data, this)
                        .forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdapterView.OnItemClickListener onListViewItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

            // The adapter's cursor is moved to the tapped row, and each field is then read through
            // the cached column indexes.
            Cursor cursor = adapter.getCursor();
            cursor.moveToPosition(position);
            PodDetailActivity.PodVO pod = new PodDetailActivity.PodVO();
            pod.title = cursor.getString(columnTitle);
            pod.locaiton = cursor.getString(columnLocation);
            pod.table = cursor.getString(columnTableNumber);
            // The time text is taken from the tapped row's view, where getView has already built
            // it as "start - end", so the detail screen gets the formatted range.
            pod.date = ((TextView) view.findViewById(R.id.podScheduleTime))
                    .getText().toString();
            pod.tableId = cursor.getString(columnTableId);
            Intent detail = new Intent(getActivity(), PodDetailActivity.class);
            detail.putExtra("arg_pod_detail", pod);
            startActivity(detail);

        }
    };

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Loader arguments come straight from load, so whatever bundle was passed there becomes
        // the query input.
        return PodDAO.getSessionList(getActivity(), args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The adapter is created lazily here, after init has set up stickyList, and is then reused
        // for every later cursor.
        if (adapter == null) {
            initAdapter();
        }

        // Indexes are read only when there is at least one row. An empty or null result keeps the
        // earlier indexes, and the adapter then counts 0 rows, so the empty view shows.
        if (data != null && data.moveToFirst()) {
            columnTitle = data
                    .getColumnIndex("agenda_title");
            columnLocation = data
                    .getColumnIndex("location_name");
            colStartTime = data
                    .getColumnIndex("start_time");
            colEndTime = data
                    .getColumnIndex("end_time");
            colGroupBy = data
                    .getColumnIndex("groupby");
            columnTableNumber = data
                    .getColumnIndex("table_num");
            columnTableId = data
                    .getColumnIndex("table_id");
        }
        // The group-by index has to be set before the cursor swap, because notifyDataSetChanged
        // makes the list ask for header ids at once.
        adapter.setGroupBy(colGroupBy);
        adapter.changeCursor(data);


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor once the loader releases it, so no row is read from a
        // closed cursor.
        adapter.changeCursor(null);
    }

    private void initAdapter() {
        adapter = new PodListAdapter(getActivity(), null);
        stickyList.setAdapter(adapter);

    }

    /**
     * Adapts the cursor to the list one row at a time. Each call moves the shared cursor to its
     * position and reads it through the fragment's cached column indexes.
     */
    public class PodListAdapter extends BaseAdapter implements
            StickyListHeadersAdapter {

        private String podLabel;

        private Cursor cursor;
        private LayoutInflater inflater;
        public int agendaId = -1;
        private int groupBy;

        public PodListAdapter(Context context, Cursor cursor) {
            this.cursor = cursor;
            inflater = LayoutInflater.from(context);
            // The label is read once from the event settings, and each newly inflated row shows
            // it.
            podLabel = EventSettings.getString("pod_title",
                    EventEdgeApplication.EVENT_ID);
        }

        public Cursor getCursor() {
            return cursor;
        }

        /**
         * This swaps the cursor without closing the old one and then refreshes the list.
         */
        public void changeCursor(Cursor cursor) {
            this.cursor = cursor;
            notifyDataSetChanged();
        }

        public void setGroupBy(int groupBy) {
            this.groupBy = groupBy;
        }

        @Override
        public int getCount() {
            // moveToFirst fails for both a null and an empty cursor, and either case reports 0
            // rows.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getCount();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            // Items are identified only by position; row data is read from the cursor, not from
            // this value.
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The cursor has to be positioned first, because every getString below reads the
            // current row.
            cursor.moveToPosition(position);
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.pod_list_item, null);

                holder.title = (TextView) convertView
                        .findViewById(R.id.podScheduleTitle);
                holder.date = (TextView) convertView
                        .findViewById(R.id.podScheduleTime);
                holder.location = (TextView) convertView
                        .findViewById(R.id.podScheduleLocationName);
                holder.tableNumber = (TextView) convertView
                        .findViewById(R.id.podTableNumber);
                TextView label = (TextView) convertView
                        .findViewById(R.id.textPodLabel);
                // The label is set only when a row is inflated; a recycled row already shows the
                // same text.
                label.setText(podLabel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(cursor.getString(columnTitle));
            holder.location.setText(cursor.getString(columnLocation));
            holder.tableNumber.setText(cursor.getString(columnTableNumber));
            try {
                StringBuilder builder = new StringBuilder();

                // The start and end strings are each parsed as database dates, formatted, and
                // joined with " - ". If any step throws, the time line is left as it was.
                builder.append(ScheduleDateUtil
                        .getTimeDateLowercase(ScheduleDateUtil
                                .getDBDate(cursor.getString(colStartTime))))
                        .append(" - ");

                builder.append(ScheduleDateUtil
                        .getTimeDateLowercase(ScheduleDateUtil
                                .getDBDate(cursor.getString(colEndTime))));

                holder.date.setText(builder.toString());

            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }

        class ViewHolder {
            TextView title, date, location, tableNumber;
        }

        @Override
        public View getHeaderView(int position, View convertView,
                                  ViewGroup parent) {

            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.header_pod_list, null);
                holder.text = (TextView) convertView
                        .findViewById(R.id.txtLabel);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            cursor.moveToPosition(position);

            // The header text comes from the row's group-by string, parsed as a simple date and
            // shown in display form. On a ParseException the text is not set.
            String str = cursor.getString(groupBy);
            Date date;
            try {
                date = ScheduleDateUtil.getSimpleDate(str);
                String datestr = ScheduleDateUtil.getDisplayDate(date);
                holder.text.setText(datestr);

            } catch (ParseException e) {
                e.printStackTrace();
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            cursor.moveToPosition(position);
            Log.d("Test", cursor.getString(groupBy));
            // Rows next to each other whose group-by strings are equal get the same hash, so the
            // list shows them under one header. A new header starts at the first row whose string
            // differs.
            return cursor.getString(groupBy).hashCode();
        }

        class HeaderViewHolder {
            TextView text;
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            // Marking the content as changed makes the loader query again, and onLoadFinished then
            // refreshes the list.
            getLoaderManager().getLoader(LOADER_ID).onContentChanged();
        }
    }


    private boolean listIsAtTop() {
        // The list counts as at the top when it has no child views or when its first child sits at
        // offset 0.
        return stickyList.getChildCount() == 0 || stickyList.getChildAt(0).getTop() == 0;
    }

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The shadow is switched only when the fragment is attached, the list has rows, and
            // the host is an AttendeePodDetailActivity. It is off at the top and on once the list
            // is scrolled.
            if (getView() != null && stickyList != null) {
                if (stickyList.getChildCount() > 0) {
                    if (getActivity() instanceof AttendeePodDetailActivity) {
                        if (listIsAtTop()) {
                            ((AttendeePodDetailActivity) getActivity()).setShadow(false);
                        } else {
                            ((AttendeePodDetailActivity) getActivity()).setShadow(true);
                        }
                    }
                }
            }
        }
    };
}
