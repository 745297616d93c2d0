/*
 * Loads the user's surveys through a LoaderManager cursor loader and shows them in a sticky-header
 * list. onActivityCreated reads the feature id and sort flag from the arguments and calls
 * load(false, ...), which starts the loader. The parent fragment later calls load(true, ...) with
 * new search and sort values, which rebuilds the loader with those values. When a load finishes,
 * onLoadFinished stores column indexes in public static fields that the adapter reads. It then
 * decides whether headers are shown and swaps in the new cursor. Tapping a row asks the host
 * activity, which must be a SurveyActivity, to open the survey start screen.
 */
package com.ralnevel.android.eventedge.survey;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class MySurveyListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String START = "Start";
    public static final String COMPLETED = "Completed";
    public static final String STAR_OR_COMPLETE = "is_attended";
    public static final String LABEL1 = "survey_title";
    public static final String LABEL2 = "subtitle";
    public static final String GROUP_BY = "group_by";
    /**
     * Used by the parent fragment to find this list in its child fragment manager.
     */
    public static final String TAG = MySurveyListFragment.class.getSimpleName();
    private static final int LOADER_ID = 1;
    /**
     * These indexes are static, so they are shared by every instance and read directly by
     * MySurveyStickyHeaderAdpter.getView. They stay 0 until the first load finishes.
     */
    public static int INDEX_LABEL2 = 0;
    public static int INDEX_LABEL1 = 0;
    public static int INDEX_LABEL3 = 0;
    public static int INDEX_START_COMPLETED = 0;
    public static int INDEX_GROUP = 0;
    private final String IS_ATTENDED = "is_attended";
    private final String MODIFIED = "modified";
    private LinearLayout emptyView;
    private ImageView e_imageView;
    private TextView e_textView;
    private StickyListHeadersListView stickyList;
    // The adapter that maps the cursor rows to the list items
    private MySurveyStickyHeaderAdpter adapter;
    /**
     * The current sort position from "sortFlag". It is forwarded to the adapter, which uses it to
     * choose the header text.
     */
    private int sortBy;
    private int featureId = 12;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_listfragment_layout, container, false);
        emptyView = (LinearLayout) v.findViewById(R.id.empty);
        e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
        e_textView = (TextView) emptyView.findViewById(R.id.txt_err);
        stickyList = (StickyListHeadersListView) v.findViewById(R.id.listView);
        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        // The list shows emptyView whenever the adapter's count is 0, which includes the time
        // before any cursor arrives.
        stickyList.setEmptyView(emptyView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments().containsKey("extra_feature_id")) {
            featureId = getArguments().getInt("extra_feature_id");
        }
        // init writes to the empty view, so it needs the views found in onCreateView, and it
        // reads the feature id set above.
        init();
        if (getArguments().containsKey("sortFlag")) {
            sortBy = getArguments().getInt("sortFlag");
        }
        // add click listeners to the listview
        setListeners();
        // Start loading the surveys
        Bundle data = new Bundle();
        data.putInt("extra_feature_id", featureId);
        data.putInt("sortFlag", sortBy);
        load(false, data);
    }

    private void init() {
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId, getString(R.string.no_entries)), R.drawable.blank_survey_indicator);
    }

    /**
     * Set the correct text in the empty view
     *
     * @param emptyText the text to be displayed
     * @param emptyDrawable       the drawable to be displayed
     */
    private void setEmptyViewToListFragment(String emptyText, int emptyDrawable) {
        e_imageView.setImageResource(emptyDrawable);
        e_textView.setText(emptyText);
    }

    private void setListeners() {
        stickyList.setOnItemClickListener(itemClickListener);
    }

    /**
     * List item click listener
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Moves the shared cursor to the tapped row and reads "_id", "moduleId" and "id". The
            // "id" column must hold a numeric string, because Long.parseLong throws on anything
            // else.
            Cursor cursor = adapter.getCursor();
            if (cursor != null) {
                cursor.moveToPosition(position);
                ((SurveyActivity) getActivity()).openSurveyActivity(SurveyStartActivity.getIntent(getActivity(),
                        cursor.getLong(cursor.getColumnIndex("_id")),
                        cursor.getInt(cursor.getColumnIndex("moduleId")),
                        Long.parseLong(cursor.getString(cursor.getColumnIndex("id")))));
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Used only when no arguments reach the loader: it then loads with empty search text and
        // the current sort and feature.
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putString("searchText", "");
            bundle.putInt("sortFlag", sortBy);
            bundle.putInt("extra_feature_id", featureId);
        }

        return SurveyDAO.getMySurvey(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Instantiate an adapter to the list
        if (adapter == null) {
            initAdapter();
        }
        // The indexes must be set before changeCursor, because the adapter's rows read them as
        // soon as it rebinds.
        INDEX_LABEL2 = cursor.getColumnIndex(LABEL2);
        INDEX_LABEL1 = cursor.getColumnIndex(LABEL1);
        INDEX_START_COMPLETED = cursor.getColumnIndex(STAR_OR_COMPLETE);
        INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
        adapter.setGroupBy(INDEX_GROUP);
        adapter.setSortBy(sortBy);

        // For example, with rows grouped "0", "0", "Dessert", the loop stops at the third row and
        // turns headers on. An empty cursor, or one where every group is null, empty or "0",
        // leaves headers hidden.
        adapter.setShowHeader(false);
        // Show headers only if some row has a group other than "0"
        if (cursor.moveToFirst()) {
            do {
                if (!TextUtils.isEmpty(cursor.getString(INDEX_GROUP)) && !cursor.getString(INDEX_GROUP).equals("0")) {
                    adapter.setShowHeader(true);
                    break;
                }
            } while (cursor.moveToNext());
        }
        // Scrolls back to the top so a new search or sort result starts at its first row.
        stickyList.setSelection(0);
        adapter.changeCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
        adapter.changeCursor(null);
    }

    /**
     * Setting the adapter with required parameters
     */
    private void initAdapter() {
        adapter = new MySurveyStickyHeaderAdpter(getActivity(), null, sortBy);
        stickyList.setAdapter(adapter);
    }

    /**
     * A restart discards the current loader and builds a new one from data. initLoader instead
     * keeps an existing loader with id 1 and its earlier arguments. A "sortFlag" in data is pushed
     * to the adapter right away, creating the adapter if needed, so headers redraw before the new
     * rows arrive.
     */
    public void load(boolean restart, Bundle data) {
        if (data != null && data.containsKey("sortFlag")) {
            this.sortBy = data.getInt("sortFlag");
            if (adapter == null) {
                initAdapter();
            }
            // This uses whatever group index the last finished load set, or 0 before any load.
            adapter.setGroupBy(INDEX_GROUP);
            adapter.setSortBy(sortBy);
            adapter.notifyDataSetChanged();
        }
        try {
            if (restart) {
                getLoaderManager().restartLoader(LOADER_ID, data, this);
            } else {
                getLoaderManager().initLoader(LOADER_ID, data, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
