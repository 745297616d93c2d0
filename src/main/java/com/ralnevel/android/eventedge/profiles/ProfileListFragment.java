/*
 * Shows profiles from a Cursor loader in a sticky-header list, with a floating letter overlay
 * while the user scrolls. onActivityCreated reads featureId from the arguments, sets up the
 * overlay and the empty view, starts the loader with load(false, null) and attaches the listeners.
 * The activity later calls load(true, bundle) with search and sort values; onCreateLoader hands
 * that bundle to ProfileListsDAO, and onLoadFinished maps cursor column indexes into the adapter
 * before swapping the cursor in. The overlay TextView is added to the WindowManager, shown during
 * scrolling, hidden by RemoveWindow 300 ms after the last scroll event and removed in onDestroy.
 */
package com.ralnevel.android.eventedge.profiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProfileListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    public static String TAG = ProfileListFragment.class.getSimpleName();
    public static final String ID = "_id";
    /**
     * Starts from the activity's SORT_MODE. load updates it when its bundle has sortFlag, and it
     * feeds both the default loader bundle and the adapter.
     */
    public int sortBy = ProfileListActivity.SORT_MODE;
    static final int LOADER_ID = 1;
    private ProfileListActivity attendeeListActivity;
    public String searchtext = "";

    /**
     * Built in init as the base URL plus the profile image path, then given to the adapter to
     * resolve pictures.
     */
    private String imageUrl = "";
    protected Bitmap defaultBitmap;
    private LinearLayout emptyView;
    private StickyListHeadersListView stickyList;

    private ProfileStickyHeaderAdpter adapter;
    private Handler mHandler = new Handler();
    private TextView mDialogText;
    /**
     * Last letter shown in the overlay; the overlay only becomes visible again when the top row's
     * letter differs from it.
     */
    private char mPrevLetter = '\0';
    private boolean mShowing;
    /**
     * True between onResume and onPause; scroll events outside that window do not touch the
     * overlay.
     */
    private boolean mReady;
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    private WindowManager mWindowManager;

    ImageView e_imageView;
    TextView e_textView;

    /**
     * Cursor column names used by onLoadFinished and the scroll handler to look up indexes.
     */
    private String SALUTATION = "salutation";
    private String FNAME = "first_name";
    private String LNAME = "last_name";
    private String TYPE_NAME = "designation";
    private String COMPANY = "company";
    private String IMAGE = "picture";
    private String GROUP_BY = "group_by";
    private String NICK_NAME = "nick_name";
    private String IS_CONNECTED = "mstatus";
    private String RESPONCE_NEEDED = "response_needed";
    private String FAVORITED = "favorited";

    /**
     * Default used when the arguments lack extra_feature_id; it selects the module's empty-list
     * text.
     */
    private int featureId=26;

    public static ProfileListFragment newInstance() {

        return new ProfileListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.new_listfragment_layout, null);
        emptyView = (LinearLayout) v.findViewById(R.id.empty);
        e_imageView = (ImageView) emptyView.findViewById(R.id.img_blank);
        e_textView = (TextView) emptyView.findViewById(R.id.txt_err);

        stickyList = (StickyListHeadersListView) v
                .findViewById(R.id.listView);

        stickyList.setDrawingListUnderStickyHeader(true);
        stickyList.setAreHeadersSticky(true);
        stickyList.setDivider(getResources().getDrawable(R.drawable.shape_listview_divider));
        // The list shows emptyView while the adapter has no rows.
        stickyList.setEmptyView(emptyView);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // handleExtras runs before init because init uses featureId for the empty text.
        handleExtras();
        init();
        setAllViews();
        setListeners();
    }

    private void handleExtras() {
        Bundle bundle=getArguments();
        if(bundle!=null){
            if(bundle.containsKey("extra_feature_id")){
                featureId=bundle.getInt("extra_feature_id");
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a ProfileListActivity, or this cast throws; the scroll handler and
        // onResume depend on it.
        attendeeListActivity = (ProfileListActivity) activity;
    }

    private void init() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        mWindowManager = (WindowManager) getActivity().getSystemService(
                Context.WINDOW_SERVICE);

        defaultBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.speakerstandard);
        imageUrl = UrlUtil.EE_BASE_URL
                + getString(R.string.profile_image_path);

        mDialogText = (TextView) inflater.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // Adding the overlay happens in a posted Runnable, so it runs after onActivityCreated
        // returns. Its flags keep the overlay from taking touches or focus.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }
        });

        hideKeyBoard(getView().getWindowToken());
        setEmptyViewToListFragment(CommonsDAO.getModuleEmptyText(featureId,getString(R.string.no_entries)),R.drawable.blank_attendees_indicator);

    }

    private void setAllViews() {
        // restart=false uses initLoader, which reuses an existing loader with LOADER_ID; forceLoad
        // then starts a query.
        load(false, null);
    }

    private void initAdapter() {
        // Created with no cursor; rows arrive when onLoadFinished calls changeCursor.
        adapter = new ProfileStickyHeaderAdpter(getActivity(), null,
                sortBy,imageUrl);
        stickyList.setAdapter(adapter);
    }

    private void setEmptyViewToListFragment(String emptyText, int drawable) {
        e_imageView.setImageResource(drawable);
        e_textView.setText(emptyText);
    }

    private void setListeners() {

        AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long rowid) {

                // Rows with id -1 do nothing; others open the detail screen with
                // adapter.getItemId(position) as a string.
                if (rowid != -1)
                    startActivityForResult(ProfileDetailActivity.getIntent(getActivity(),String.valueOf(adapter.getItemId(position))), 0);
                //bundle: attendee id
            }
        };

        AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Example: sorted by first name with "Maria" as the top row, the overlay shows
                // "M". Each scroll event cancels the pending hide and posts a new one, so the
                // letter stays while scrolling and vanishes 300 ms after the last event.
                if (mReady && adapter != null) {
                    Cursor mCur = (Cursor) adapter
                            .getItem(firstVisibleItem);

                    String sort = "";
                    // Only the first-name and last-name sorts pick a column; any other sort leaves
                    // sort empty and no letter is shown.
                    if (attendeeListActivity.searchView.getSortingPosition() == ProfileListsDAO.FIRST_NAME) {
                        sort = FNAME;
                    } else if (attendeeListActivity.searchView
                            .getSortingPosition() == ProfileListsDAO.LAST_NAME) {
                        sort = LNAME;
                    }

                    if (sort.length() > 0) {
                        if (mCur == null)
                            return;
                        try {

                            // Empty names are skipped so charAt(0) is never called on an empty
                            // string; any other cursor error is caught and printed.
                            if (mCur.getCount() > 0
                                    && !TextUtils.isEmpty(mCur.getString(mCur.getColumnIndex(sort)))) {
                                char firstLetter = mCur.getString(mCur.getColumnIndex(sort)).charAt(0);

                                if (!mShowing && firstLetter != mPrevLetter) {
                                    mShowing = true;
                                    mDialogText.setVisibility(View.VISIBLE);
                                }
                                mDialogText.setText(((Character) firstLetter)
                                        .toString());
                                mHandler.removeCallbacks(mRemoveWindow);
                                mHandler.postDelayed(mRemoveWindow, 300);
                                mPrevLetter = firstLetter;

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        };

        stickyList.setOnItemClickListener(onListItemClickListener);
        stickyList.setOnScrollListener(scrollListener);
    }

    @Override
    public void hideKeyBoard(IBinder windowToken) {
        InputMethodManager im = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(windowToken, 0);
    }

    /**
     * A single instance is reused so removeCallbacks can cancel the pending hide before a new one
     * is posted.
     */
    private final class RemoveWindow implements Runnable {

        @Override
        public void run() {
            removeWindow();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mReady = true;
        attendeeListActivity.setRightActionBtn1Visibility(false);

        attendeeListActivity.setHomeButton();
        attendeeListActivity.setModuleNameByFeature(26);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the overlay and stops scroll handling while the fragment is not in front.
        removeWindow();
        mReady = false;
    }

    private void removeWindow() {
        if (mShowing) {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == ProfileListActivity.REQ_CONNECT) {
            // Result code 2 is passed up: the host activity returns 2 to its own caller and
            // closes.
            if (resultCode == 2) {
                getActivity().setResult(2);
                getActivity().finish();
            }
        }
    }

    @Override
    public void onDestroy() {

        if (mDialogText != null) {
            try {
                // Failures from removeView are caught and printed so super.onDestroy still runs.
                mWindowManager.removeView(mDialogText);
                mReady = false;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        super.onDestroy();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {

        // Without a bundle the query uses the current sortBy and no search filter.
        if (bundle == null) {
            bundle = new Bundle();
            bundle.putInt("sortFlag", sortBy);
            bundle.putString("searchtext", "");
        }

        return ProfileListsDAO.getAttendeesListCursor(getActivity(), bundle);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        // The adapter is created on the first result, and again after onLoaderReset has cleared
        // it.
        if (adapter == null)
            initAdapter();

            // Indexes are read again on every load; a column missing from the cursor gives -1.
            adapter.setIdIndex(cursor.getColumnIndex(ID));
            adapter.setFnameIndex(cursor.getColumnIndex(FNAME));
            adapter.setLnameIndex(cursor.getColumnIndex(LNAME));
            adapter.setTypeIndex(cursor.getColumnIndex(TYPE_NAME));
            adapter.setCompanyIndex(cursor.getColumnIndex(COMPANY));
            adapter.setGroupIndex(cursor.getColumnIndex(GROUP_BY));
            adapter.setImageIndex(cursor.getColumnIndex(IMAGE));
            adapter.setNickNameIndex(cursor.getColumnIndex(NICK_NAME));
            adapter.setStatusIndex(cursor.getColumnIndex(IS_CONNECTED));
            adapter.setFavoritedIndex(cursor.getColumnIndex(FAVORITED));
            adapter.setSalutationIndex(cursor.getColumnIndex(SALUTATION));
            adapter.setResponceNeededIndex(cursor.getColumnIndex(RESPONCE_NEEDED));
            adapter.setGroupBy(adapter.getGroup());
            adapter.setSortBy(sortBy);

        adapter.changeCursor(cursor);


    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the cursor and drops the adapter so the next onLoadFinished rebuilds it.
        adapter.changeCursor(null);
        adapter = null;

    }

    /**
     * sortBy is updated from the bundle before the query so onLoadFinished gives the adapter the
     * new order. restart=true replaces the loader and passes the new bundle to onCreateLoader,
     * while initLoader keeps an existing loader and its first bundle. Exceptions are printed, not
     * thrown.
     */
    public void load(boolean restart, Bundle buddle) {
        try {
            if(buddle!=null) {
                if (buddle.containsKey("sortFlag")) {
                    sortBy = buddle.getInt("sortFlag");
                }
            }
            if (restart) {
                getLoaderManager().restartLoader(LOADER_ID, buddle, this)
                        .forceLoad();

            } else {
                getLoaderManager().initLoader(LOADER_ID, buddle, this)
                        .forceLoad();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void updateFragment() {

        try {
            // Tells the existing loader its data changed; if no loader exists, the resulting
            // exception is caught and printed.
            getLoaderManager().getLoader(LOADER_ID).onContentChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
