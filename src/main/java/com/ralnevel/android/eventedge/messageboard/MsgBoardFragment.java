/*
 * Shows the message board as a cursor-backed list that a LoaderManager loader fills from
 * MsgBoardDAO, with an optional search term passed in a Bundle under KEY_SEARCH. Setup runs in
 * onActivityCreated: init picks the name colour and the timezone suffix, then setAllValues builds
 * the adapter and starts the first load behind a progress bar. Pull-to-refresh runs ProfileSync on
 * a background thread and then sends a local broadcast. The receiver, registered only between
 * onResume and onPause, stops the spinner and tells the loader its content changed. onLoadFinished
 * swaps in the new cursor, caches the column indexes the view binder reads, and switches the
 * empty-state view on or off.
 */
package com.ralnevel.android.eventedge.messageboard;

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
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;


public class MsgBoardFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Static handle set in init and cleared in onDestroy only while it still points at this
     * fragment, so destroying an older fragment cannot clear a newer one's reference.
     */
    public static MsgBoardFragment instance;
    private MsgBoardListActivity activity;
    private ListView listView;
    private ErrorView errorView;

    private SimpleCursorAdapter adapter;
    public static final String KEY_SEARCH = "key_search";
    public static final String KEY_PAGE_NO = "page_no";

    /**
     * Set in onLoadFinished only when the cursor has at least one row; it keeps its old value
     * after an empty or null result.
     */
    private static int COLUMN_SOURCE;


    private static final int LOADER_ID = 500;
    public static String TAG = MsgBoardFragment.class.getSimpleName();

    private int defaultMsgColor;
    private int adminNameColor;

    private String timezone = "";

    private SwipeRefreshLayout refreshLayout;
    /**
     * Index of the "read" column, cached on every load before changeCursor so the binder can
     * colour message text for each row it binds.
     */
    private int columnIndexRead;

    private static final String SOURCE = "source";


    private ProgressBar progressBar;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException unless the host is a MsgBoardListActivity, which
        // setContentLayoutBackground and refresh rely on.
        this.activity = (MsgBoardListActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.messageboard_listfragment_layout, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        // The view is inflated without a parent, so its own layout params are not applied and
        // fill-parent params are set here explicitly.
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (ListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Text colour for messages already read; unread ones are drawn black by the binder.
        defaultMsgColor = getResources().getColor(R.color.listitem2);
        init();
        setAllValues();
    }

    void init() {
        instance = this;

        // A transparent cache color hint keeps the list from drawing a solid background
        // while scrolling.
        listView.setCacheColorHint(Color.TRANSPARENT);

        listView.setClickable(false);

        listView.setDividerHeight(1);
        // When the top gradient colour is set (non-zero), poster names use the bottom gradient
        // colour; otherwise they fall back to dark grey.
        if (EventEdgeApplication.graphicsVO.getTop_gradient_color() != 0) {
            adminNameColor = EventEdgeApplication.graphicsVO.getBottom_gradient_color();
        } else {
            adminNameColor = Color.DKGRAY;
        }

        // The leading space lets the zone be appended straight onto the raw post_time string in
        // msgListViewBinder before parsing. If the event setting is blank, the device's short zone
        // name (daylight form only while daylight time is in effect) is used instead.
        timezone = " " + EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID);
        if (timezone.trim().length() == 0) {
            timezone = " " + DateUtil.getDeviceZoneName();
        }
    }

    private void sync() {
        // The application context is captured before the thread starts because getActivity() can
        // return null once the fragment detaches.
        final Context appContext = getActivity().getApplicationContext();

        new Thread(new Runnable() {

            @Override
            public void run() {
                // The fetch runs off the UI thread; the broadcast sent afterwards is what ends the
                // spinner and reloads the list.
                new ProfileSync(EventEdgeApplication.EVENT_ID).fetchMessages();
                //Send update UI broadcast here...
                LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("com.ralnevel.android.eventedge.SyncUpdates"));
            }
        }).start();
    }

    /**
     * Receives sync update broadcasts and reloads the message list
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // getLoader returns null if no loader exists yet; the resulting exception is
                // caught and only logged, and the spinner has already been stopped.
                refreshLayout.setRefreshing(false);
                // onContentChanged asks the existing loader to reload with its current arguments,
                // so any active search filter is kept.
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Broadcasts sent while the fragment is paused are not received, so a sync that ends then
        // does not reload the list.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralnevel.android.eventedge.SyncUpdates");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, filter);

        MsgBoardListActivity msgBoardListActivity = ((MsgBoardListActivity) getActivity());

        // The compose button is shown only when the "user_post_message" setting is true, the same
        // check the activity applies on click.
        if (EventSettings.getBoolean("user_post_message", EventEdgeApplication.EVENT_ID)) {
            msgBoardListActivity.setRightActionBtn1Resource(R.attr.new_post_icon, false, true);
        }
        msgBoardListActivity.showSearchBar(true);

    }

    protected boolean loadListView(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True only when the last adapter item is on screen and the bottom of the last child fits
        // inside the list. Example: first 10, visible 5, total 15 gives 15 == 15, then child 4
        // must exist with its bottom at or above the list height.
        return (firstVisibleItem + visibleItemCount) == totalItemCount
                && listView.getChildAt(visibleItemCount - 1) != null
                && listView.getChildAt(visibleItemCount - 1).getBottom() <= listView.getHeight();

    }

    void setAllValues() {
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(CommonsDAO.getModuleEmptyText(9, getString(com.ralnevel.android.eventedge.world_food2017.R.string.no_entries)));
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_message_indicator);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                sync();
            }
        });
        refreshLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        // Created with no cursor; the loader supplies one in onLoadFinished. Each column maps to
        // the view at the same position, and the binder overrides all of them except the source
        // column.
        adapter = new SimpleCursorAdapter(getActivity(),
                R.layout.msgboard_listitem, null,
                new String[]{"nick_name", SOURCE, "post_time", "message_text",
                        "sync", "img"},
                new int[]{R.id.txt_usrname, R.id.img_priority, R.id.txt_date, R.id.txt_msg, R.id.lbl_Sending, R.id.img_icon},
                0);

        adapter.setViewBinder(msgListViewBinder);
        listView.setAdapter(adapter);

        // The progress bar shown next stays up until onLoadFinished calls hideProgress.
        load(null);
        showProgress();

    }

    public void load(Bundle bundle) {

        try {
            // A null bundle means an unfiltered load with no search term.
            if (bundle == null) {
                bundle = new Bundle();
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(LOADER_ID);
            // initLoader is used for the first load and restartLoader afterwards, so new search
            // arguments replace the old ones; forceLoad starts the query at once in both cases.
            if (loader == null) {
                getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
            } else {
                getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
            }
        } catch (Exception e) {
            // Failures, for example when the fragment cannot reach its LoaderManager, are only
            // logged and leave the list unchanged.
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle data) {
        // The loader id is ignored because this fragment creates only one loader.
        if (data == null) {
            data = new Bundle();
        }
        return MsgBoardDAO.getMsgList(getActivity(), data);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {

        if (cursor != null) {
            columnIndexRead = cursor.getColumnIndex("read");
        }

        // changeCursor also closes the previous cursor, so no earlier cursor may be used after
        // this call.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();

        // moveToFirst is true only for a cursor with at least one row; a null or empty result
        // counts as blank.
        if (cursor != null && cursor.moveToFirst()) {
            COLUMN_SOURCE = cursor.getColumnIndex(SOURCE);
            activity.setContentLayoutBackground(false);

        } else {
            activity.setContentLayoutBackground(true);

        }

        // hideProgress makes the error view visible, so the check that follows must run after it
        // to hide that view again when there are rows.
        hideProgress();

        if (cursor != null && cursor.moveToFirst()) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> arg0) {
    }

    /**
     * Returning true means the view has been bound here; returning false lets SimpleCursorAdapter
     * apply its default binding, which is what happens for img_priority.
     */
    SimpleCursorAdapter.ViewBinder msgListViewBinder = new SimpleCursorAdapter.ViewBinder() {

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {

            if (view.getId() == R.id.txt_usrname) {

                ((TextView) view).setTextColor(adminNameColor);
                String postName = cursor.getString(columnIndex);
                // A null or empty nickname shows the application name instead.
                if (TextUtils.isEmpty(postName)) {
                    postName = getString(com.ralnevel.android.eventedge.world_food2017.R.string.application_name);
                }
                ((TextView) view).setText(postName);
                return true;
            } else if (view.getId() == R.id.lbl_Sending) {
                int syncValue = cursor.getInt(columnIndex);
                // A sync value of 0 shows the sending label; any other value hides it.
                if (syncValue == 0) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);
                }
                return true;
            } else if (view.getId() == R.id.txt_date) {
                try {

                    // The raw post_time gets the space-prefixed zone appended before parsing. The
                    // text up to the first space is bolded, so a result like "Today 10:30" bolds
                    // "Today". With no space, indexOf returns -1, setSpan throws, and the catch
                    // leaves the view's text as it was.
                    String fulldate = DateUtil.getMsgDisplayDate(DateUtil.getFullDate(cursor.getString(columnIndex) + timezone));
                    SpannableString spanString = new SpannableString(fulldate);
                    spanString.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, fulldate.indexOf(' '), 0);

                    ((TextView) view).setText(spanString);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else if (view.getId() == R.id.txt_msg) {

                ((TextView) view).setText(cursor.getString(columnIndex));

                // A read value of 0 draws the message in black; any other value uses
                // defaultMsgColor.
                if (cursor.getInt(columnIndexRead) == 0) {
                    ((TextView) view).setTextColor(Color.BLACK);
                } else {
                    ((TextView) view).setTextColor(defaultMsgColor);
                }

                return true;
            } else if (view.getId() == R.id.img_icon) {
                // The image name is stored in the tag for the click listener. The view is hidden
                // when the name is empty, so clicks can only come from rows that have an image.
                view.setTag(cursor.getString(columnIndex));
                if (!TextUtils.isEmpty(cursor.getString(columnIndex))) {
                    ((NetworkImageView) view).setImageUrl(UrlUtil.EE_BASE_URL + getString(com.ralnevel.android.eventedge.world_food2017.R.string.message_image_thumbs_url) + cursor.getString(columnIndex),
                            EventEdgeApplication.mImageLoader);
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.GONE);

                }
                view.setOnClickListener(imageClickListener);
                return true;
            }

            return false;
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds only the image name; the full-size URL joins the base URL with the
            // message image path, not the thumbnail path.
            if (v.getTag() != null) {
                String image = v.getTag().toString();
                startActivity(ImageViewActivity.getIntent(getActivity(), UrlUtil.EE_BASE_URL + getString(com.ralnevel.android.eventedge.world_food2017.R.string.message_image_url) + image, ""));
            }
        }
    };

    /**
     * Hides both the list and the empty-state view while the first load runs.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

    }

    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
    }

    public void refresh() {
        // Posted to the list's message queue so the reload runs on the UI thread. The current
        // search text is read at that time, so the refresh keeps the active filter.
        listView.post(new Runnable() {

            @Override
            public void run() {
                Bundle bundle = new Bundle();
                bundle.putString(MsgBoardFragment.KEY_SEARCH, activity.searchView.getText().toString());

                load(bundle);

            }
        });
    }

}
