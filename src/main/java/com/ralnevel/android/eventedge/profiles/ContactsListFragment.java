/*
 * Shows contacts in a sticky-header list fed by a cursor loader, and handles a tapped row in one
 * of two ways: it returns the row to a chat screen as a result, or it opens that profile's detail
 * screen. onActivityCreated reads the arguments, prepares bitmaps and the image base URL, starts
 * the loader and attaches the click listener. The adapter is only created when the first cursor
 * arrives in onLoadFinished, which maps column indexes into it, preloads images for the top rows
 * and swaps the cursor in. Image-download callbacks post an adapter refresh through the fragment's
 * Handler, and is_from_chat decides which host activity field onResume drives.
 */
package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.chat.ConnectedChatListActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.remotebitmap.RemoteBitmapDescriptor;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsListFragment extends BaseFragment implements
		RemoteBitmapCallback,
		LoaderManager.LoaderCallbacks<Cursor> {
	public static String TAG = ContactsListFragment.class.getSimpleName();
	/**
	 * Sent to the loader as "sortFlag" and to the adapter; load() overwrites it from a caller's
	 * bundle before the loader starts, so query and adapter agree.
	 */
	public int sortBy = 1;
	public String searchtext = "";
	/**
	 * Set from the "is_chat" argument; it picks between returning a result and opening details on
	 * a tap, and picks which host field onResume uses.
	 */
	public boolean is_from_chat = false;
	private StickyListHeadersListView stickyList;
	private Handler handler = new Handler();
	private RemoteBitmapDescriptor imageDescriptor;
	protected Bitmap defaultBitmap;
	protected Bitmap errorBitmap;
	private ProfileStickyHeaderAdpter adapter;
	public SQLiteCursorLoader cursorLoader;
	private String imageUrl = "";
	/**
	 * Defaults to 26 and is replaced by "extra_feature_id" in handleExtras.
	 */
	private int featureId = 26;
	/**
	 * Only one of these two fields is set in onAttach, depending on the host's type; the other
	 * stays null.
	 */
	private ProfileListActivity attendeeListActivity;
	private ConnectedChatListActivity chatAttendeeListActivity;
	/**
	 * Column names that onLoadFinished resolves to indexes on each new cursor.
	 */
	private String FNAME = "first_name";
	private String LNAME = "last_name";
	private String TYPE_NAME = "designation";
	private String COMPANY = "company";
	private String IMAGE = "picture";
	private String GROUP_BY = "group_by";
	private String NICK_NAME = "nick_name";
	private String IS_CONNECTED = "mstatus";
	private String SALUTATION = "salutation";
	private LinearLayout emptyView;
	private ImageView e_imageView;
	private TextView e_textView;
	private TextView mDialogText;

	/**
	 * Argument keys here must match the ones handleExtras reads back.
	 */
	public static ContactsListFragment newInstance(boolean isChat, int feaureId) {
		ContactsListFragment fragment = new ContactsListFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("is_chat", isChat);
		bundle.putInt("extra_feature_id", feaureId);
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

		stickyList = (StickyListHeadersListView) v.findViewById(R.id.listView);
		stickyList.setDrawingListUnderStickyHeader(true);
		stickyList.setAreHeadersSticky(true);
		stickyList.setDivider(getResources().getDrawable(
				R.drawable.shape_listview_divider));
		// onCreateView runs before onActivityCreated calls handleExtras, so this lookup uses
		// whatever featureId holds at view creation.
		setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId,
				getString(R.string.contact_no_connection)),
				R.drawable.blank_attendees_indicator);
		// The list shows emptyView whenever its adapter has no rows, including before the first
		// load.
		stickyList.setEmptyView(emptyView);
		return v;
	}

	private void setEmptyViewToListFragment(String emptyText,
			int emptyDrawable) {
		e_imageView.setImageResource(emptyDrawable);
		e_textView.setText(emptyText);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// handleExtras must run first so is_from_chat and featureId are set; init must precede the
		// load because the adapter and the image preloading need imageUrl and imageDescriptor.
		handleExtras();
		init();
		setAllViews();
		setListeners();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host that is not a ConnectedChatListActivity is cast to ProfileListActivity, so any
		// other host type throws ClassCastException here.
		if (activity instanceof ConnectedChatListActivity)
			chatAttendeeListActivity = ((ConnectedChatListActivity) activity);
		else
			attendeeListActivity = ((ProfileListActivity) activity);
	}

	/**
	 * Missing keys keep the defaults false and 26.
	 */
	private void handleExtras() {
		Bundle bundle = getArguments();
		if (bundle != null) {
			if (bundle.containsKey("is_chat")) {
				is_from_chat = getArguments().getBoolean("is_chat");
			}

			if (bundle.containsKey("extra_feature_id"))
				featureId = bundle.getInt("extra_feature_id");
		}

	}

	/**
	 * Init Views
	 */
	private void init() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		defaultBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.speakerstandard);
		errorBitmap = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.speakerstandard);
		// Prefix only; each row's picture value is appended to it.
		imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
		mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
		mDialogText.setVisibility(View.INVISIBLE);
		// Passing this as the callback makes finished downloads arrive in onImageDownload.
		imageDescriptor = new RemoteBitmapDescriptor(getActivity(), this,
				defaultBitmap, defaultBitmap, true, "attendee");
		// getView() is non-null here because onCreateView has already returned the root.
		hideKeyBoard(getView().getWindowToken());
	}

	/**
	 * Load the cursor; the adapter is set once loading finishes
	 */
	private void setAllViews() {
		// With a null bundle, onCreateLoader builds the default sort and empty-search bundle.
		load(false, null);
	}

	/**
	 * Created with no cursor; rows appear only when onLoadFinished calls changeCursor.
	 */
	private void initAdapter() {
		adapter = new ProfileStickyHeaderAdpter(getActivity(), null, sortBy,
				imageUrl);
		stickyList.setAdapter(adapter);

	}

	/**
	 * set listeners to the Views
	 */
	private void setListeners() {
		AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				// Rows whose id is -1 are ignored; otherwise the row id is used as the profile id
				// string.
				if (id != -1) {
					if (is_from_chat) {
						// While the "block_chat_admin" preference is true, taps in chat mode do
						// nothing.
						boolean is_blocked = SharedPreferenceUtil.getBoolean(
								"block_chat_admin", false);
						if (!is_blocked) {
							Intent data = new Intent();
							data.putExtra("extra_id", String.valueOf(id));
							getActivity().setResult(Activity.RESULT_OK, data);
							getActivity().finish();
						}
					} else {
						startActivityForResult(ProfileDetailActivity
								.getIntent(getActivity(), String.valueOf(id)),
								0);
					}

				}
			}
		};
		stickyList.setOnItemClickListener(onListItemClickListener);
	}

	@Override
	public void hideKeyBoard(IBinder windowtoken) {
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(windowtoken, 0);
	}

	/**
	 * Preloads the images of the first 10 rows
	 */
	private void loadTopImages(Cursor cursor) {
		// Needs adapter.getImageIndex() to be set already, and leaves the cursor moved past the
		// rows it read; with 25 rows it requests 10 images, with 4 rows it requests 4.
		if (cursor != null) {
			int count = cursor.getCount();
			cursor.moveToFirst();
			String str;
			for (int i = 0; i < (count > 10 ? 10 : count); i++) {
				str = imageUrl + cursor.getString(adapter.getImageIndex());
				EventEdgeApplication.imageHandler.getRemoteImage(str,
						imageDescriptor, 0);
				cursor.moveToNext();
			}

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (is_from_chat) {
			chatAttendeeListActivity.setRightActionBtn1Visibility(false);
			chatAttendeeListActivity.setHomeButton();
			chatAttendeeListActivity.searchLayout.setVisibility(View.VISIBLE);
		} else {
			attendeeListActivity.setRightActionBtn1Visibility(false);
			attendeeListActivity.setHomeButton();
			attendeeListActivity.searchView.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A REQ_CONNECT child that returns 2 passes 2 up to this activity's caller and closes it.
		if (requestCode == ProfileListActivity.REQ_CONNECT && resultCode == 2) {
			getActivity().setResult(2);
			getActivity().finish();
		}
		// For REQ_SUCCESS the child's result code is passed through unchanged.
		if (requestCode == REQ_SUCCESS) {
			getActivity().setResult(resultCode);
			getActivity().finish();
		}

	}

	public static final int REQ_SUCCESS = 100;

	@Override
	public void onImageDownload(int fieldIndex) {
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (adapter != null)
					adapter.notifyDataSetChanged();

			}
		});

	}

	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle bundle) {
		// A caller-supplied bundle is passed through unchanged; only a null one gets the default
		// sort and an empty search text.
		if (bundle == null) {
			bundle = new Bundle();
			bundle.putInt("sortFlag", sortBy);
			bundle.putString("searchtext", "");
		}
		return ProfileListsDAO.getContactListCursor(getActivity(), bundle);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		// The adapter is created lazily so it exists only once a cursor is ready.
		if (adapter == null)
			initAdapter();
		// getColumnIndex returns -1 for a column the query does not return.
		adapter.setFnameIndex(cursor.getColumnIndex(FNAME));
		adapter.setLnameIndex(cursor.getColumnIndex(LNAME));
		adapter.setTypeIndex(cursor.getColumnIndex(TYPE_NAME));
		adapter.setCompanyIndex(cursor.getColumnIndex(COMPANY));
		adapter.setGroupIndex(cursor.getColumnIndex(GROUP_BY));
		adapter.setImageIndex(cursor.getColumnIndex(IMAGE));
		adapter.setNickNameIndex(cursor.getColumnIndex(NICK_NAME));
		adapter.setStatusIndex(cursor.getColumnIndex(IS_CONNECTED));
		adapter.setSalutationIndex(cursor.getColumnIndex(SALUTATION));
		// Must follow setImageIndex, because the preload reads that index.
		loadTopImages(cursor);
		adapter.setGroupBy(adapter.getGroup());
		adapter.setSortBy(sortBy);
		adapter.changeCursor(cursor);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The adapter is discarded so the next onLoadFinished builds a fresh one.
		adapter.changeCursor(null);
		adapter = null;
	}

	static final int LOADER_ID = 1;

	/**
	 * true calls restartLoader, which replaces the loader and uses the new bundle; false calls
	 * initLoader, which reuses an existing loader with LOADER_ID and then ignores the bundle.
	 * forceLoad starts the query either way, and any exception is printed and swallowed.
	 */
	public void load(boolean isReset, Bundle bundle) {
		try {

			if (bundle != null && bundle.containsKey("sortFlag"))
				sortBy = bundle.getInt("sortFlag");

			if (isReset)
				getLoaderManager().restartLoader(LOADER_ID, bundle, this)
						.forceLoad();
			else
				getLoaderManager().initLoader(LOADER_ID, bundle, this)
						.forceLoad();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
