/*
 * Fills a sticky-header list with speakers from a LoaderManager cursor loader and opens a detail
 * screen when a row is tapped. init reads the arguments (feature id, optional "scheduleid"), and
 * load() then starts or restarts loader LOADER_ID with a bundle. onCreateLoader fills in the
 * missing keys and asks SpeakerDAO for the loader. onLoadFinished caches the column indexes in
 * static fields, creates the adapter on first use and swaps in the new cursor. Coming back from
 * any started activity forces a reload, and if a search was ever run, destroying the fragment asks
 * SpeakerActivity to clear its search.
 */
package com.ralnevel.android.eventedge.speakers;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class SpeakerListFragment extends BaseFragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	static final int LOADER_ID = 1;
	public static final String TAG = SpeakerListFragment.class.getSimpleName();
	private static final String ID = "_id";
	private static final String NAME = "name";
	public static final String FNAME = "first_name";
	public static final String LNAME = "last_name";
	public static final String COMPANY = "company_name";
	public static final String JOBNAME = "job_title";
	public static final String IMAGE = "person_image";
	public static final String GROUP_BY = "group_by";
	private static final String FAVORITED = "favorited";
	public static final String SPEACKING_NOW = "isSpeackingNow";
	private static final String FEATURED = "featured";
	/**
	 * These static column indexes are shared by every instance and rewritten on each loaded
	 * cursor, so they hold the latest cursor's positions. They are 0 before the first load, and
	 * any column missing from the cursor gets -1.
	 */
	public static int INDEX_FNAME = 0;
	public static int INDEX_LNAME = 0;
	public static int INDEX_JOB = 0;
	public static int INDEX_COMPANY = 0;
	public static int INDEX_IAMGE = 0;
	public static int INDEX_GROUP = 0;
	public static int INDEX_SPEACKING_NOW = 0;
	public static int INDEX_FAVORITED = 0;
	public static int INDEX_NAME = 0;
	public static int INDEX_ID = 0;
	public static int INDEX_FEATURED = 0;
	public static final int REQUEST_DETAIL = 10;
	private LinearLayout emptyView;
	private SpeakerStickyHeaderAdpter adapter;
	private StickyListHeadersListView stickyList;
	private String imageUrl = "";
	/**
	 * The default sort; load() replaces it whenever a bundle carries "sortFlag".
	 */
	private int sortBy = SpeakerActivity.SORT_MODE;
	private int featureId = 0;
	private String scheduleId = "";
	/**
	 * Set to true in init only when the arguments lack "scheduleid", and passed to the adapter.
	 */
	private boolean showHeader = false;
	/**
	 * Becomes true as soon as any load bundle has "searchtext", including the parent's reloads,
	 * and nothing here resets it.
	 */
	private boolean searchMode = false;
	ImageView e_imageView;
	TextView e_textView;

	/**
	 * Packs the tab and feature id into the arguments, which init and load read back later.
	 */
	public static SpeakerListFragment getInstance(Constants.ListTab activeTab, int featureId) {
		SpeakerListFragment fragment = new SpeakerListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("extra_list_tab", activeTab);
		bundle.putInt("extra_feature_id", featureId);
		fragment.setArguments(bundle);
		return fragment;
	}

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
		// The first load uses initLoader, so a loader that already exists (for example after
		// recreation) is reused rather than rerun.
		load(false, getArguments());
	}

	private void init() {
		stickyList = (StickyListHeadersListView) getView().findViewById(
				R.id.listView);
		stickyList.setOnItemClickListener(itemClickListener);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setEmptyView(emptyView);
		imageUrl = UrlUtil.EE_BASE_URL
				+ getString(R.string.speaker_base_image_url);
		Bundle bundle = getArguments();
		if (bundle != null) {
			featureId = bundle.getInt("extra_feature_id");
			// A list scoped to a schedule shows no group headers.
			if (bundle.containsKey("scheduleid")) {
				showHeader = false;
				scheduleId = bundle.getString("scheduleid");
			} else {
				showHeader = true;
			}
		}

		// getInt gives 0 when "extra_feature_id" is absent, so 0 falls back to the speakers
		// feature's empty text.
		if (featureId != 0) {
			setEmptyViewToListFragment(
					CommonsDAO.getModuleEmptyText(featureId,
							getString(R.string.no_entries)),
					R.drawable.blank_speaker_indicator);
		} else {
			// 4 is the speakers feature
			setEmptyViewToListFragment(
					CommonsDAO.getModuleEmptyText(4,
							getString(R.string.no_entries)),
					R.drawable.blank_speaker_indicator);
		}
		stickyList.setOnItemClickListener(itemClickListener);
	}

	private void setEmptyViewToListFragment(String emptyText,
			int emptyDrawable) {
		e_imageView.setImageResource(emptyDrawable);
		e_textView.setText(emptyText);

	}

	private void initAdapter() {
		// The adapter starts with no cursor; the cursor arrives through changeCursor in
		// onLoadFinished.
		adapter = new SpeakerStickyHeaderAdpter(getActivity(), this, null,
				imageUrl, showHeader, featureId);
		stickyList.setAdapter(adapter);
		stickyList.setDivider(ContextCompat.getDrawable(getContext(),
				R.drawable.shape_listview_divider));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// A null bundle (for example when there are no arguments) becomes an empty search limited
		// to scheduleId. A bundle that is passed in keeps its own keys: "sortFlag" is added only
		// if absent, while "extra_feature_id" is always overwritten with the current featureId.
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putString("searchtext", "");
			bundle.putString("scheduleid", scheduleId);
		}
		if (!bundle.containsKey("sortFlag")) {
			bundle.putInt("sortFlag", sortBy);
		}
		bundle.putInt("extra_feature_id", featureId);
		return SpeakerDAO.getSpeakersListCursor(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Results that arrive after the fragment has left its activity are dropped.
		if (getActivity() != null) {
			if (adapter == null) {
				initAdapter();
			}
			// Indexes are looked up by column name on every result, so the adapter and the static
			// readers match the current cursor.
			INDEX_ID = cursor.getColumnIndex(ID);
			INDEX_NAME = cursor.getColumnIndex(NAME);
			INDEX_FNAME = cursor.getColumnIndex(FNAME);
			INDEX_LNAME = cursor.getColumnIndex(LNAME);
			INDEX_JOB = cursor.getColumnIndex(JOBNAME);
			INDEX_COMPANY = cursor.getColumnIndex(COMPANY);
			INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
			INDEX_SPEACKING_NOW = cursor.getColumnIndex(SPEACKING_NOW);
			INDEX_GROUP = cursor.getColumnIndex(GROUP_BY);
			INDEX_FAVORITED = cursor.getColumnIndex(FAVORITED);
			INDEX_FEATURED = cursor.getColumnIndex(FEATURED);
			adapter.setSortBy(sortBy);
			// This passes the column index of "group_by", not a value from the cursor.
			adapter.setGroupBy(INDEX_GROUP);
			adapter.changeCursor(cursor);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.changeCursor(null);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// Only rows with a non-negative id open the detail screen, and they are started with
			// REQUEST_DETAIL so the list refreshes on return.
			if (id >= 0)
				startActivityForResult(
						SpeakerDetailActivity.getIntent(getActivity(), id),
						REQUEST_DETAIL);
		}
	};

	/**
	 * With needRefresh set, restartLoader drops the old loader and runs onCreateLoader with this
	 * bundle; otherwise initLoader reuses any existing loader. Copying "extra_list_tab" from the
	 * arguments keeps the tab across the parent's reloads, which send only search and sort. Any
	 * exception is printed and swallowed.
	 */
	public void load(boolean needRefresh, Bundle bundle) {
		try {
			if (bundle != null) {
				if (bundle.containsKey("sortFlag")) {
					sortBy = bundle.getInt("sortFlag");
				}
				if (bundle.containsKey("extra_feature_id")) {
					featureId = bundle.getInt("extra_feature_id");
				}
				if (bundle.containsKey("searchtext")) {
					searchMode = true;
				}
				if (!bundle.containsKey("extra_list_tab")
						&& getArguments() != null
						&& getArguments().containsKey("extra_list_tab")) {
					bundle.putSerializable("extra_list_tab", getArguments().getSerializable("extra_list_tab"));
				}
			}
			if (needRefresh) {
				getLoaderManager().restartLoader(LOADER_ID, bundle, this);
			} else {
				getLoaderManager().initLoader(LOADER_ID, bundle, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		try {
			// Only fragments that served a search ask the activity to clear it.
			if (getActivity() != null && searchMode
					&& getActivity() instanceof SpeakerActivity)
				((SpeakerActivity) getActivity()).clearSearch();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateFragment() {
		try {
			// onContentChanged makes the existing loader reload. If no loader exists yet, the
			// exception that follows is caught and printed.
			getLoaderManager().getLoader(LOADER_ID).onContentChanged();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result refreshes the list, whatever its requestCode or resultCode.
		updateFragment();
	}

}
