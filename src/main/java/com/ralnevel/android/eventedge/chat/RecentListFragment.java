/*
 * Shows the user's chat conversations in a swipe-to-refresh list, filled from a loader over
 * `ChatDAO.getConversationsList` and drawn row by row by a custom view binder. Fresh data arrives
 * in three ways. A `ChatSyncTask` runs at start, on swipe and after a child screen returns
 * `RESULT_OK`. A timer starts `SyncChatService` every 15 seconds while the fragment is resumed.
 * That service's local broadcast marks the loader's content as changed, which triggers a reload.
 * `onLoadFinished` caches the cursor's column indexes, and the binder and the click listener read
 * them. Tapping a row opens the message board for admin rows, or a conversation screen otherwise.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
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
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.ui.NetworkImageView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class RecentListFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String KEY_SEARCH = "key_search";
    /**
     * Request code shared by both child screens; `onActivityResult` only reacts to results
     * carrying it.
     */
    public static final int REQUST_DETAIL = 300;
    /**
     * Key for this fragment's single loader, looked up by `load`, `refresh` and the broadcast
     * receiver.
     */
    private static final int LOADER_ID = 1500;
    /**
     * Milliseconds used as both the first delay and the period of the sync timer, so the service
     * first runs 15 s after resume and then every 15 s.
     */
    private static final long DELAY = 15000;
    private static final String MSG = "msg";
    /**
     * The sent time is read from the cursor's "modified" column.
     */
    private static final String SENT_AT = "modified";
    private static final String TITLE = "title";
    private static final String IMAGE = "picture";
    public static String TAG = RecentListFragment.class.getSimpleName();
    private static String IS_ADMIN_MSG = "is_admin_msg";
    private ListView listView;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private SwipeRefreshLayout refreshLayout;
    private Drawable defaultChatDrawable;
    private SimpleCursorAdapter adapter;
    private Timer timer;
    /**
     * Runs when `SyncChatService` has stored new conversations. It asks the existing loader to
     * reload and stops the swipe spinner. If the loader lookup or the reload throws, the exception
     * is printed and ignored.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                if (refreshLayout.isRefreshing())
                    refreshLayout.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Empty until `setAllValues` runs, so a date bound before then gets no zone suffix.
     */
    private String timezone = "";
    private String eventLogo;
    private String imageUrl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without a parent, so the root's XML layout params are dropped; the
        // next lines set match-parent size explicitly.
        View v = inflater.inflate(R.layout.layout_common_swipe_list, null);
        RelativeLayout layout = v.findViewById(R.id.root);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = v.findViewById(R.id.swipe_container);
        errorView = v.findViewById(R.id.errorView);
        listView = v.findViewById(R.id.listView);
        progressBar = v.findViewById(R.id.progressBar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // `init` must come first because it assigns the list, the logo and the image URL prefix
        // used later. `load` shows progress and starts the local query, then `sync` fetches from
        // the server.
        init();
        setListener();
        setAllValues();
        load(null);
        sync();
    }

    void init() {
        // A transparent cache hint avoids a solid background flashing behind rows while scrolling.
        listView.setCacheColorHint(0);
        listView.setDivider(new ColorDrawable(ContextCompat.getColor(getActivity(), R.color.list_divider_light)));
        listView.setDividerHeight(1);
        defaultChatDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_people);

        // Read once here; the binder only loads a remote event icon when this value is exactly
        // "1".
        eventLogo = EventDAO.getEventIcon(EventEdgeApplication.EVENT_ID);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                sync();
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
        // Prefix for profile pictures; the binder appends each row's picture value to it.
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path);
    }

    public void sync() {
        ChatSyncTask st = new ChatSyncTask(getActivity(), true, refreshLayout);
        // Runs with the last-modified value stored under "chat_conversations", the same key
        // `SyncChatService` reads and updates.
        st.execute(CommonsDAO.getModified("chat_conversations"));
    }

    private void scheduleSync() {
        // A cancelled `Timer` cannot take new tasks, so any old one is stopped and a new one is
        // created on each resume.
        if (timer != null) {
            timer.cancel();
        }

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            public void run() {
                // The task runs on the timer's own thread, and the fragment may already be
                // detached by then, so a null activity skips the run.
                if (getActivity() != null) {
                    getActivity().startService(new Intent(getActivity(), SyncChatService.class));
                }
            }
        }, DELAY, DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with `onResume`, so polling and broadcast-driven reloads only happen while the
        // fragment is visible.
        if (timer != null) {
            try {
                timer.cancel();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        scheduleSync();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(broadcastReceiver, new IntentFilter(SyncChatService.BROADCAST_ACTION));
    }

    void setListener() {
        setErrorView();
        AdapterView.OnItemClickListener onListItemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View clickedView, int pos, long id) {
                Cursor cursor = adapter.getCursor();
                // Column indexes used here were cached in `onLoadFinished`, which has run by the
                // time rows exist to click.
                cursor.moveToPosition(pos);
                int cnt = cursor.getInt(INDEX_MSG_COUNT);
                if (cursor.getInt(cursor.getColumnIndex(IS_ADMIN_MSG)) == 1) {
                    Intent i = new Intent(getActivity(), MsgBoardListActivity.class);
                    i.putExtra("showBack", true);
                    // The child screen receives whether this row's cnt is positive.
                    i.putExtra("arg_result_ok_on_load", cnt > 0);
                    startActivityForResult(i, REQUST_DETAIL);
                } else {
                    // For a `SimpleCursorAdapter` the id is the row's `_id` value, so an id of 42
                    // opens the conversation with attendee "42".
                    if (id != -1L)
                        startChat(String.valueOf(id), cnt > 0);
                }
            }
        };
        listView.setOnItemClickListener(onListItemClickListener);
    }

    public void startChat(String attendeeId, boolean resultOK) {
        Intent i = new Intent(getActivity(), ChatConversationActivity.class);
        i.putExtra("attendeeId", attendeeId);
        i.putExtra("arg_result_ok_on_load", resultOK);
        startActivityForResult(i, REQUST_DETAIL);
    }

    private void showProgress() {
        // Hides both the list and the empty view while the first load runs.
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        // Shows the list and the empty view together; `onLoadFinished` then hides the empty view
        // when rows exist.
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView img = errorView.findViewById(R.id.img_blank);
        img.setImageResource(R.drawable.blank_chat_indicator);
        TextView txt = errorView.findViewById(R.id.txt_err);
        // Uses the empty-list text stored for module 28, falling back to the `no_entries` string.
        txt.setText((CommonsDAO.getModuleEmptyText(28, getString(R.string.no_entries))));
    }

    void setAllValues() {
        // The leading space lets the value be appended directly to a stored time. The fallback is
        // the device zone's short name for the current standard or daylight period.
        timezone = " " + EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID, DateUtil.getDeviceZoneName());
    }

    public void refresh() {
        // The loader poke is posted through the inherited handler, and the server sync then starts
        // right away.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    getLoaderManager().getLoader(LOADER_ID).onContentChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        sync();
    }

    @Override
    public void onActivityResult(int request, int response, Intent data) {
        super.onActivityResult(request, response, data);
        if (request == REQUST_DETAIL && response == Activity.RESULT_OK) {
            // Passes the OK result up to the host activity, then reloads locally and syncs.
            getActivity().setResult(Activity.RESULT_OK);
            refresh();
        }
    }

    public void load(Bundle bundle) {
        try {
            showProgress();
            if (bundle == null)
                bundle = new Bundle();

            if (getLoaderManager().getLoader(LOADER_ID) == null) {
                // The loader is created on first call and restarted afterward. `forceLoad` starts
                // the query at once. If anything throws, the exception is printed and the progress
                // bar stays shown.
                getLoaderManager().initLoader(LOADER_ID, bundle, this).forceLoad();
            } else {
                getLoaderManager().restartLoader(LOADER_ID, bundle, this).forceLoad();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Bundle bundle1 = (bundle == null) ? new Bundle() : bundle;
        return ChatDAO.getConversationsList(getActivity(), bundle1);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is created lazily on the first result, after the views exist.
        if (adapter == null)
            initAdapter();
        // Indexes are only refreshed when the cursor has rows. An empty result keeps the previous
        // values, which are 0 before the first non-empty load.
        if (cursor != null && cursor.moveToFirst()) {
            INDEX_MSG = cursor.getColumnIndex(MSG);
            INDEX_SENT_AT = cursor.getColumnIndex(SENT_AT);
            INDEX_NAME = cursor.getColumnIndex(TITLE);
            INDEX_IAMGE = cursor.getColumnIndex(IMAGE);
            INDEX_MSG_COUNT = cursor.getColumnIndex("cnt");
            INDEX_IS_ADMIN = cursor.getColumnIndex(IS_ADMIN_MSG);
        }
        // `changeCursor` also closes the previous cursor.
        adapter.changeCursor(cursor);
        adapter.notifyDataSetChanged();
        hideProgress();
        // The cursor's first-row check decides between the list and the empty message.
        if (cursor != null && cursor.moveToFirst()) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void initAdapter() {
        // The from and to arrays pair by position: msg to txt_msg, picture to iv_userPic, modified
        // to txt_date, title to txt_usrname, cnt to txt_msg_count.
        adapter = new SimpleCursorAdapter(
                getActivity(),
                R.layout.recent_chat_listitem,
                null,
                new String[]{MSG
                        , IMAGE, SENT_AT, TITLE, "cnt"},
                new int[]{R.id.txt_msg, R.id.iv_userPic, R.id.txt_date
                        , R.id.txt_usrname, R.id.txt_msg_count}
                , 0);
        adapter.setViewBinder(chatListViewBinder);
        hideProgress();
        listView.setAdapter(adapter);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the cursor the loader is releasing so the list stops reading it.
        adapter.changeCursor(null);
    }

    /**
     * Column positions shared by the binder and the click listener, set in `onLoadFinished`.
     */
    private int INDEX_MSG_COUNT;
    private int INDEX_MSG;
    private int INDEX_SENT_AT;
    private int INDEX_NAME;
    private int INDEX_IAMGE;
    private int INDEX_IS_ADMIN;
    /**
     * Returning true for a view tells `SimpleCursorAdapter` to skip its default binding. Each of
     * the five mapped views is handled here.
     */
    SimpleCursorAdapter.ViewBinder chatListViewBinder = new SimpleCursorAdapter.ViewBinder() {
        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            boolean bound = false;
            if (view.getId() == R.id.txt_usrname) {
                int cnt = cursor.getInt(INDEX_MSG_COUNT);
                // A positive cnt shows the name in bold; admin rows show the application name
                // instead of the title.
                if (cnt > 0) {
                    String name;
                    if (cursor.getInt(INDEX_IS_ADMIN) == 1) {
                        name = getString(R.string.application_name);
                    } else {
                        name = cursor.getString(INDEX_NAME);
                    }
                    // A null or empty name becomes "", so the span can cover 0..length without
                    // failing.
                    if (TextUtils.isEmpty(name))
                        name = "";
                    SpannableString spanString = new SpannableString(name);
                    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, name.length(), 0);
                    ((CustomTextView) view).setText(spanString);
                } else {
                    if (cursor.getInt(INDEX_IS_ADMIN) == 1) {
                        ((CustomTextView) view).setText(getString(R.string.application_name));
                    } else {
                        ((CustomTextView) view).setText(cursor.getString(INDEX_NAME));
                    }
                }
                bound = true;
            } else if (view.getId() == R.id.txt_date) {
                try {
                    // The leading space in `timezone` separates the stored time from the zone name
                    // before parsing.
                    String date = cursor.getString(INDEX_SENT_AT) + timezone;

                    Date d1 = DateUtil.getFullDate(date);
                    String fulldate = DateUtil.getMsgDisplayDate(d1);
                    SpannableString spanString = new SpannableString(fulldate);
                    // Only the text before the first space is bold. Any parse or span failure is
                    // logged, and the view is cleared.
                    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, fulldate.indexOf(' '), 0);
                    ((TextView) view).setText(spanString);
                } catch (Exception e) {
                    e.printStackTrace();
                    ((TextView) view).setText("");
                }
                bound = true;
            } else if (view.getId() == R.id.txt_msg) {
                int cnt = cursor.getInt(INDEX_MSG_COUNT);
                String msg = cursor.getString(INDEX_MSG);
                TextView txt = (TextView) view;
                if (cnt > 0) {
                    SpannableString spanString = new SpannableString(msg);
                    spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, msg.length(), 0);
                    txt.setText(spanString);
                } else {
                    txt.setText(msg);
                }
                bound = true;
            } else if (view.getId() == R.id.iv_userPic) {
                if (cursor.getInt(INDEX_IS_ADMIN) == 1) {
                    // Admin rows use the event icon only when `eventLogo` is "1". The URL is then
                    // the base URL, the events icon path and "1"; any other value shows the
                    // launcher drawable.
                    if (!TextUtils.isEmpty(eventLogo) && eventLogo.equals("1")) {
                        // loadImage
                        ((NetworkImageView) view).setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.events_icon_path) + eventLogo, EventEdgeApplication.mImageLoader);
                    } else {
                        // defult icon
                        ImageView cv = (ImageView) view;
                        cv.setImageResource(R.drawable.app_launcher_flat);
                    }
                } else {
                    String image = cursor.getString(INDEX_IAMGE);
                    if (!TextUtils.isEmpty(image)) {
                        // The row's picture value is appended to the profile image prefix, with
                        // `defaultChatDrawable` passed to the loader.
                        EventEdgeApplication.mImageLoader.get(imageUrl + cursor.getString(INDEX_IAMGE), (ImageView) view, defaultChatDrawable);
                    } else {
                        // With no picture, a null URL is passed along with the same default
                        // drawable.
                        EventEdgeApplication.mImageLoader.get(null, (ImageView) view, defaultChatDrawable);
                    }
                }
                bound = true;
            } else if (view.getId() == R.id.txt_msg_count) {
                // `columnIndex` is the cnt column supplied by the adapter. The whole badge
                // container is hidden when the count is 0 or less.
                int cnt = cursor.getInt(columnIndex);
                if (cnt > 0) {
                    ((View) view.getParent()).setVisibility(View.VISIBLE);
                    ((TextView) view).setText(String.valueOf(cnt));
                } else {
                    ((View) view.getParent()).setVisibility(View.GONE);
                }
                bound = true;
            }
            // False only for views outside the five handled ids, leaving them to default binding.
            return bound;
        }
    };
}
