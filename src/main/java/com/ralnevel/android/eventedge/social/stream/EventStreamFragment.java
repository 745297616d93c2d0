/*
 * Shows a scrolling list of social stream posts. It is either a general feed, filtered by type,
 * search text, attendee, row id and group type, or one post's detail with its replies under a
 * header row built from that post. GetFeedTask loads JSON pages through SocialStreamAPI, and
 * appendJsonList merges them into dataArray, which is handed to EventStreamAdapter whenever it is
 * replaced. The "ts" of the first or last item serves as the after/before cursor for the next
 * page. When featureId is 46 and groupType is "G" the list runs in chat order, so pages are
 * reversed and the cursors swap ends. Favourite, report and delete run in their own AsyncTasks,
 * which on success patch or remove the local item and raise refresh flags on SocailStreamActivity.
 */
package com.ralnevel.android.eventedge.social.stream;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BackgroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.speakers.ImageViewActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.webview.WebViewActivityNew;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.LinkEnabledTextView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;
import com.ralnevel.android.ui.TextLinkClickListener;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStreamFragment extends BaseFragment {

    public static final String TAG = EventStreamFragment.class.getName();
    /**
     * Action of the local broadcast that carries new search text; the receiver for it is
     * registered only while a search screen is resumed.
     */
    public static final String SEARCH_BROADCAST_ACTION = "com.ralnevel.android.eventedge.social.stream.SEARCH";
    /**
     * Key used both as a fragment argument and as a broadcast extra; a non-empty value under it
     * makes this a search screen, and the text goes with every feed request.
     */
    public static final String EXTRA_SEARCH_TEXT = "extra_search_text";
    /**
     * Keys of the result intent that favorite() sets on the host activity; onActivityResult reads
     * the same keys back when a detail screen returns under REQ_CODE_DETAIL.
     */
    private static final String ARG_POS = "pos";
    private static final String ARG_IS_FAV = "is_favorite";
    /**
     * Key written into a long-pressed feed object so DeleteFeedTask later knows which dataArray
     * index to remove.
     */
    private static final String OBJECT_POSITION = "objectPosition";
    /**
     * A result for REQ_CODE_DETAIL only patches the "fav" flag of one row, while CODE_REPLY and
     * CODE_EDIT results reload the whole list.
     */
    private static final int REQ_CODE_DETAIL = 100;
    private static final int CODE_REPLY = 0;
    private static final int CODE_EDIT = 1;
    /**
     * Key of a boolean argument read in handleArguments and of the extra sent to the detail
     * screen; it is an instance field, not a constant, so it is read through an instance.
     */
    public String SHOW_FAV_REPLY_BTN = "show_btn";
    private SwipyRefreshLayout refreshLayout;
    private PageListView listView;
    /**
     * Banner announcing newer posts; shown after a Top load and hidden when the list reaches its
     * first row or the banner is tapped.
     */
    private CustomTextView txtNewStories;
    /**
     * Set from the "FeedDetail" argument; when true, taps no longer open a detail screen and long
     * presses on own posts do nothing.
     */
    private boolean isDetailScreen = false;
    private ErrorView errorView;
    private EventStreamAdapter adapter;
    /**
     * Current list content shared with the adapter; several paths replace it with a new JSONArray,
     * so each replacement must be followed by adapter.setData.
     */
    private JSONArray dataArray;
    private String feedType;
    /**
     * Running feed load, or null once its onPostExecute has run; autoSync uses null to avoid
     * starting a second load from a non-empty list.
     */
    private GetFeedTask feedTask;
    private FavoriteReportTask favoriteReportTask;
    private DeleteFeedTask deleteFeedTask;
    /**
     * Parent post of a detail screen; while non-null, GetFeedTask asks for that post's thread
     * instead of a feed, and setHeader renders it as the header row.
     */
    private JSONObject feedObject;
    private String attendeeId;
    private AlertDialog.Builder alertBuilder;
    private AlertDialog.Builder chooseBuilder;

    private ProgressBar progressBar;
    /**
     * Own post chosen by long press, carrying its list index under OBJECT_POSITION; the edit and
     * delete choices both act on it.
     */
    private JSONObject toBePassObject;
    /**
     * Edit/delete chooser, created once from chooseBuilder and reused for later long presses.
     */
    private Dialog dialog;
    /**
     * True when a parsed feedObject argument was given; it puts the adapter in detail mode and
     * makes appendJsonList turn the first loaded item into the header.
     */
    private boolean isInDetail;
    private String rawId;
    /**
     * Set by a link click inside a row so that the one hashTagClicked call with click false that
     * follows it is swallowed.
     */
    private boolean isHashTagClicked;
    /**
     * Marks that a favourite or report came from the header, so FavoriteReportTask updates
     * feedObject and rebinds the header instead of patching a row in dataArray.
     */
    private boolean isHeaderclicked;
    private String groupType;
    private RetryErrorView retryErrorView;
    private String searchText;
    private View headerView;
    /**
     * Static, so the value is shared by all instances; handleArguments resets it whenever
     * arguments are present, so one fragment's group state does not carry into the next.
     */
    private static boolean isFromUserGroupChat = false;
    /**
     * Static position from the "position" argument; the header's favourite button reports it back
     * in the result intent as the row to update in the calling list.
     */
    private static int feedPosition = 0;
    /**
     * Stays 39 when no positive feature id is passed; the value 46 together with groupType "G"
     * switches the list to chat order.
     */
    private int featureId = 39;

    public EventStreamFragment() {
    }

    /**
     * Stores only non-empty strings and a positive featureId, so absent values keep the fields'
     * defaults; the feed object travels as its JSON text and is parsed back in handleArguments.
     */
    public static EventStreamFragment newInstance(String type, JSONObject feedObjec, String attendeeId, String rawID, String groupType, int featureId) {
        Bundle bundle = new Bundle();
        if (!TextUtils.isEmpty(type)) {
            bundle.putString("type", type);
        }
        if (feedObjec != null)
            bundle.putString("feedObject", feedObjec.toString());
        if (!TextUtils.isEmpty(attendeeId)) {
            bundle.putString("usr_id", attendeeId);
        }
        if (!TextUtils.isEmpty(rawID)) {
            bundle.putString("row_id", rawID);
        }
        if (!TextUtils.isEmpty(groupType)) {
            bundle.putString("group_type", groupType);
        }
        if (featureId > 0) {
            bundle.putInt("extra_feature_id", featureId);
        }

        EventStreamFragment fragment = new EventStreamFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Same as the full factory without row id and group type, which leaves group chat mode off.
     */
    public static EventStreamFragment newInstance(String type, JSONObject feedObjec, String attendeeId, int featureId) {
        return newInstance(type, feedObjec, attendeeId, null, null, featureId);

    }

    /**
     * Empties the list with a new array and tells the adapter; used before a new search load.
     */
    private void resetList() {
        dataArray = new JSONArray();

        if (adapter != null) {
            adapter.setData(dataArray);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Registers the search receiver only on search screens; onPause unregisters it under the same
     * condition, so registrations stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (isSearchScreen())
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(searchBroadcastReceiver, new IntentFilter(SEARCH_BROADCAST_ACTION));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isSearchScreen())
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(searchBroadcastReceiver);
    }

    /**
     * Decided by the arguments, so the result stays fixed for the fragment's life even after a
     * broadcast changes searchText.
     */
    private boolean isSearchScreen() {
        Bundle bundle = getArguments();
        return bundle != null && !TextUtils.isEmpty(bundle.getString(EXTRA_SEARCH_TEXT));
    }

    /**
     * setRetainInstance(true) keeps this instance, its fields and running tasks across
     * configuration changes; the layout is inflated without a parent, so MATCH_PARENT params are
     * set on the root by hand.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        setRetainInstance(true);
        View v = inflater.inflate(R.layout.social_stream_layout, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        txtNewStories = (CustomTextView) v.findViewById(R.id.txtNewStories);
        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        return v;
    }

    /**
     * Order matters: arguments must be read before init picks the error image from featureId and
     * before setValues builds the adapter from isInDetail, feedType and isFromUserGroupChat;
     * setValues then starts the first load.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        handleArguments();
        init();
        setListeners();
        setValues();
        // On search screens the same receiver is also registered for a chat sync action, so such a
        // broadcast carrying extras reruns the search with the text it holds.
        if (!TextUtils.isEmpty(searchText))
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(searchBroadcastReceiver, new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));
    }

    /**
     * Reads each optional argument into fields. All reads share one try, so if the feedObject text
     * fails to parse, the keys after it are not read and keep their current values.
     */
    private void handleArguments() {
        try {
            Bundle bundle = getArguments();
            if (bundle != null) {
                if (bundle.containsKey(EXTRA_SEARCH_TEXT))
                    searchText = bundle.getString(EXTRA_SEARCH_TEXT);
                if (bundle.containsKey("feedObject")) {
                    String str = bundle.getString("feedObject");
                    if (!TextUtils.isEmpty(str)) {
                        feedObject = new JSONObject(str);
                        // A parsed feed object means this fragment shows that post's detail.
                        isInDetail = true;
                    }
                }
                if (bundle.containsKey("FeedDetail")) {
                    isDetailScreen = bundle.getBoolean("FeedDetail", false);
                }
                if (bundle.containsKey(SHOW_FAV_REPLY_BTN)) {
                    isFromUserGroupChat = bundle.getBoolean(SHOW_FAV_REPLY_BTN);
                }
                if (bundle.containsKey("position"))
                    feedPosition = bundle.getInt("position");

                feedType = bundle.getString("type");
                attendeeId = bundle.getString("usr_id");

                if (bundle.containsKey("row_id"))
                    rawId = bundle.getString("row_id");

                // Group chat state follows group_type: "G" in any case gives true, any other value
                // gives false, and a missing key resets the static flag to false.
                if (bundle.containsKey("group_type")) {
                    groupType = bundle.getString("group_type");
                    isFromUserGroupChat = groupType.equalsIgnoreCase("G");
                } else {
                    isFromUserGroupChat = false;
                }

                if (bundle.containsKey("extra_feature_id"))
                    featureId = bundle.getInt("extra_feature_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A fresh empty array before setValues hands it to the adapter.
     */
    private void init() {
        dataArray = new JSONArray();

        setErrorView();
    }

    /**
     * True when there is nothing to page from, either null or no items.
     */
    private boolean checkforNullArray() {
        if (dataArray == null || dataArray.length() == 0)
            return true;
        else
            return false;
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // With an empty list a swipe only stops the spinner, because both directions need
                // an item's "ts" as cursor; the first load goes through fetchLatestData or the
                // retry view instead.
                if (checkforNullArray()) {
                    refreshLayout.setRefreshing(false);
                } else {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        onPullToREfresh();
                    } else {
                        // Pulling up loads past the last item. Example in normal mode: a last "ts"
                        // of "1500" gives startFeedTask(null, "1500"), a Bottom load appended at
                        // the end; in chat mode the same value is sent as after, and the Top load
                        // lands after the last item.
                        if (featureId == 46 && groupType.equalsIgnoreCase("G")) {
                            startFeedTask(dataArray
                                    .optJSONObject(dataArray.length() - 1)
                                    .optString("ts"), null);
                        } else {
                            startFeedTask(null,
                                    dataArray
                                            .optJSONObject(dataArray.length() - 1)
                                            .optString("ts"));
                        }
                        // The spinner is stopped right away rather than when the load finishes,
                        // and paging is re-enabled before the end of the list is scrolled into
                        // view.
                        refreshLayout.setRefreshing(false);
                        listView.setHasMoreItems(true);
                        listView.smoothScrollToPosition(listView.getCount());
                    }
                }
            }
        });
        // Retry after a failure starts over with a New load, hiding both error views and showing
        // the progress bar while it runs.
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showProgress();
                hideErrorView();
                retryErrorView.hideError();
                fetchLatestData();
            }
        });
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, checkForInternet has already shown the snackbar and, for an empty
                // list, the offline view.
                if (!checkForInternet()) {
                    listView.showRetryView();
                } else {
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Reaching the first row means the newest items are in view, so the banner slides
                // out.
                if (firstVisibleItem == 0 && txtNewStories.getVisibility() == View.VISIBLE) {
                    Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                    txtNewStories.startAnimation(animation);
                    txtNewStories.setVisibility(View.GONE);
                }
            }
        });
        // Load-more is skipped while a pull-to-refresh is running. In group chat mode (featureId
        // 46 and groupType "G") it pages with `after`.
        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                if (!checkForInternet()) {
                    listView.showRetryView();
                } else if (!refreshLayout.isRefreshing()) {
                    // An empty list has no "ts" to page from, so nothing is requested.
                    if (dataArray != null && dataArray.length() != 0) {
                        if (featureId == 46 && groupType.equalsIgnoreCase("G")) {
                            startFeedTask(dataArray
                                    .optJSONObject(dataArray.length() - 1).optString("ts"), null);
                        } else {
                            startFeedTask(null, dataArray
                                    .optJSONObject(dataArray.length() - 1).optString("ts"));
                        }
                    }
                }
            }
        });

        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(onItemLongClickListener);

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        txtNewStories.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listView.clearFocus();
                // Posted so the selection is applied after focus is cleared; chat mode jumps to
                // the last row, where newer items are added, and other modes jump to the first.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (groupType != null && groupType.equalsIgnoreCase("G")) {
                            if (dataArray != null) {
                                listView.setSelection(dataArray.length() - 1);
                            }
                        } else {
                            listView.setSelection(0);
                        }
                    }
                });
                Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.push_up_out);
                txtNewStories.startAnimation(animation);
                txtNewStories.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setValues() {
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(getString(R.string.empty_feed));
        // Replaces the message setErrorView set on the empty view. The detail flag makes the
        // adapter render one post's replies, and group chat mode is passed on before data is set.
        if (isInDetail) {
            adapter = new EventStreamAdapter(getActivity(), this, true, feedType);
        } else {
            adapter = new EventStreamAdapter(getActivity(), this, false, feedType);
        }
        adapter.setFromGroup(isFromUserGroupChat);
        adapter.setData(dataArray);
        listView.setAdapter(adapter);

        // First load of the screen: progress replaces the list until GetFeedTask's onPostExecute
        // hides it.
        showProgress();
        fetchLatestData();
    }

    /**
     * Returns whether the device is online and syncs the UI with it. Offline disables swipe
     * refresh, drops the progress bar and spinner, shows the retry and offline views only if
     * nothing is listed, and shows a snackbar. Online re-enables swipe.
     */
    private boolean checkForInternet() {
        boolean isNetAvailable = false;
        if (!NetworkUtil.isOnline(getActivity())) {
            refreshLayout.setEnabled(false);
            hideProgress();
            if (dataArray == null || dataArray.length() == 0) {
                listView.showRetryView();
                retryErrorView.showOfflineError();
            }
            refreshLayout.setRefreshing(false);

            CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
        } else {
            refreshLayout.setEnabled(true);
            isNetAvailable = true;
        }
        return isNetAvailable;
    }

    /**
     * In normal mode this loads items newer than the first one (after = first "ts", a Top load
     * placed in front). In chat mode the first "ts" is sent as before, and the Bottom load puts
     * older messages in front of the list.
     */
    public void onPullToREfresh() {
        if (checkForInternet()) {
            if (dataArray != null && dataArray.length() > 0) {
                if (featureId == 46 && groupType.equalsIgnoreCase("G")) {
                    startFeedTask(null, dataArray.optJSONObject(0).optString("ts"));
                } else {
                    startFeedTask(dataArray.optJSONObject(0).optString("ts"), null);
                }
            } else {
                // A detail screen whose header exists but has no replies yet uses the parent
                // post's "ts" as after; otherwise an empty list gets a New load.
                if (isInDetail && listView.getHeaderViewsCount() > 0 && dataArray.length() == 0 && feedObject != null) {
                    startFeedTask(feedObject.optString("ts"), null);
                } else {
                    startFeedTask(null, null);
                }
            }
        }
    }

    /**
     * No cursors means a New load, which replaces dataArray with the first page.
     */
    public void fetchLatestData() {
        startFeedTask(null, null);
    }

    public void refreshList() {
        // Without its view yet, the fragment loads the list afresh in onActivityCreated.
        if (refreshLayout == null)
            return;
        // Clears the list and turns paging off until the new first page decides whether more items
        // exist.
        dataArray = new JSONArray();
        if (adapter != null) {
            adapter.setData(dataArray);
            adapter.notifyDataSetChanged();
        }

        showProgress();
        listView.setHasMoreItems(false);
        hideErrorView();
        retryErrorView.hideError();
        fetchLatestData();
    }

    /**
     * The progress bar takes the place of both the list container and the empty view; hideProgress
     * brings the container back but leaves the empty view to checkForEmptyList.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void hideErrorView() {
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
    }

    /**
     * Picks the group or stream placeholder image by featureId and sets a message that setValues
     * later replaces.
     */
    private void setErrorView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(featureId == 46 ? R.drawable.blank_user_group_indicator : R.drawable.blank_social_stream_indicator);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(R.string.error_no_feed);
    }

    /**
     * after and before decide the load mode in doInBackground; searchText goes as the task's
     * single parameter and may be null.
     */
    private void startFeedTask(String after, String before) {
        feedTask = new GetFeedTask(after, before);
        feedTask.execute(searchText);
    }

    private void checkForEmptyList() {
        // The header counts as content, so a detail screen showing its post with no replies does
        // not show the empty view.
        if (dataArray.length() + listView.getHeaderViewsCount() == 0) {
            errorView.setVisibility(View.VISIBLE);
            retryErrorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.GONE);
        }
    }

    private synchronized void appendJsonList(JSONArray result, boolean isAppendToEnd) {
        // The first visible position and its pixel offset are captured so the same row can be kept
        // on screen after items are added in front of it.
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop() - listView.getPaddingTop());

        // On the first load of a detail screen, the first returned item becomes feedObject; if it
        // is a top-level post (p_id 0), it is rendered as the header and dropped from the reply
        // list.
        if (isInDetail && listView.getHeaderViewsCount() == 0) {
            if (result.length() > 0)
                feedObject = result.optJSONObject(0);

            if (feedObject != null && feedObject.optInt("p_id") == 0) {
                setHeader(null);
                result = CommonUtil.removeFromJSONArray(result, 0);
            }
        }

        // Chat mode reverses each page before merging. With isAppendToEnd true, the reversed page
        // goes in front of the existing items and the kept position moves down by its length;
        // otherwise it is appended after them.
        if (featureId == 46 && groupType.equalsIgnoreCase("G")) {
            JSONArray temp = new JSONArray();

            for (int j = result.length() - 1; j >= 0; j--) {
                temp.put(result.opt(j));
            }
            result = temp;
            if (isAppendToEnd) {
                // Example: existing [A,B] and a page [d,c] reversed to [c,d] give [c,d,A,B], and a
                // first visible index of 0 becomes 2, so A stays in view.
                int size = dataArray.length();
                if (dataArray != null && dataArray.length() > 0)
                    index += result.length();

                for (int i = 0; i < size; i++) {
                    result.put(dataArray.optJSONObject(i));
                }
                dataArray = result;
            } else {
                int size = result.length();
                for (int i = 0; i < size; i++) {
                    dataArray.put(result.optJSONObject(i));
                }
            }
        } else {
            // Normal mode appends Bottom pages at the end and puts Top pages in front.
            if (isAppendToEnd) {
                int size = result.length();
                for (int i = 0; i < size; i++) {
                    dataArray.put(result.optJSONObject(i));
                }
            } else {
                // Example: with 3 items shown and 2 newer ones arriving, dataArray becomes the 2
                // new items followed by the old 3, and the first visible index 0 becomes 2,
                // keeping the same row on screen.
                int size = dataArray.length();
                if (dataArray != null && dataArray.length() > 0)
                    index += result.length();

                for (int i = 0; i < size; i++) {
                    result.put(dataArray.optJSONObject(i));
                }
                dataArray = result;
            }
        }

        // Set again because dataArray may now be a different array object.
        adapter.setData(dataArray);
        adapter.notifyDataSetChanged();

        // Scroll restore and spinner stop happen only on Lollipop and later. In chat mode the list
        // jumps to the end, where the newest message is, unless the refresh spinner is showing, in
        // which case the kept position is restored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (featureId == 46 && groupType.equalsIgnoreCase("G")) {
                if (!refreshLayout.isRefreshing())
                    listView.setSelectionFromTop(adapter.getCount(), top);
                else
                    listView.setSelectionFromTop(index, top);
            } else
                listView.setSelectionFromTop(index, top);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Opens the composer to reply to the row; its CODE_REPLY result reloads the list.
     */
    public void reply(int position) {
        startActivityForResult(SocialStreamNewPostActivity.getSocialStreamIntent(getActivity(),
                Constants.FeedAction.REPLY, dataArray.optJSONObject(position), rawId, groupType, featureId), CODE_REPLY);
    }

    /**
     * Cancels a pending favourite or report request without interrupting it; a cancelled AsyncTask
     * skips onPostExecute, so only the newest request updates the list.
     */
    private void checkforNullforFavoriteTask() {
        if (favoriteReportTask != null) {
            favoriteReportTask.cancel(false);
            favoriteReportTask = null;
        }
    }

    public void favorite(int position) {
        if (!NetworkUtil.isOnline(getActivity())) {
            // The snackbar's action does nothing itself; tapping it just dismisses the snackbar.
            Snackbar.make(listView, getString(R.string.err_msg_no_internet), Snackbar.LENGTH_LONG).setAction(getString(R.string.alert_btn_dismiss), new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            }).show();
        } else {
            // Positions past the end of the list are ignored.
            if (dataArray != null && position < dataArray.length()) {
                checkforNullforFavoriteTask();
                favorite(dataArray.optJSONObject(position), position);
            }
        }
    }

    private void favorite(JSONObject jsonObject, int position) {
        // The new flag is the opposite of the stored one: "fav" 1 becomes 0, and any other value,
        // including a missing key, becomes 1.
        int flag;
        if (jsonObject.optInt("fav") == 1) {
            flag = 0;
        } else {
            flag = 1;
        }
        // The result intent tells a calling list which row changed and its new flag, read back in
        // onActivityResult under REQ_CODE_DETAIL; it is set before the request's outcome is known.
        Intent intent = new Intent();
        intent.putExtra(ARG_POS, position);
        intent.putExtra(ARG_IS_FAV, flag);
        getActivity().setResult(Activity.RESULT_OK, intent);
        // Inside SocailStreamActivity the activity mirrors the toggle at once, and a "fav" feed is
        // marked for reload because the item may leave that list.
        if (getActivity() instanceof SocailStreamActivity) {
            ((SocailStreamActivity) getActivity()).toggleFavorite(jsonObject.optString("id"));
            if (!TextUtils.isEmpty(feedType)) {
                if (feedType.equalsIgnoreCase("fav")) {
                    SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                }
            }
        }
        // The local "fav" value changes only when the request succeeds, in
        // FavoriteReportTask.onPostExecute.
        favoriteReportTask = new FavoriteReportTask("fav", flag, jsonObject.optInt("id"), position);
        favoriteReportTask.execute();
    }

    /**
     * Confirms before reporting. The message offers to withdraw the report when "rptd" is already
     * 1, and an extra sentence is added when reported feeds are hidden automatically.
     */
    public void report(final int position) {
        if (!NetworkUtil.isOnline(getActivity())) {
            showMessage(getActivity(), R.string.err_msg_internet_required);
        } else {
            checkforNullforFavoriteTask();
            String str = getString(R.string.alert_report_feed1);
            JSONObject jsonObject = dataArray.optJSONObject(position);

            if (dataArray != null) {
                if (jsonObject.optInt("rptd") == 1) {
                    str = getString(R.string.alert_report_remove_feed1);
                }
            }
            StringBuilder builder = new StringBuilder(str);
            // One builder is kept and reconfigured for each dialog, so its buttons act on the
            // position of the latest call.
            if (alertBuilder == null)
                alertBuilder = new AlertDialog.Builder(getActivity());

            alertBuilder.setTitle(R.string.alert_confirm_report).setMessage(CommonsDAO.isFeedAutoHideOnReport() ? builder.append(getString(R.string.alert_report_feed2)).toString() : builder.toString()).setCancelable(true)
                    .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            report(dataArray.optJSONObject(position), position);
                        }
                    }).setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }).show();
        }
    }

    /**
     * Sends the opposite of the current "rptd" flag, so confirming on an already reported item
     * withdraws the report.
     */
    private void report(JSONObject jsonObject, int objectPosition) {
        int flag;
        if (jsonObject.optInt("rptd") == 1) {
            flag = 0;
        } else {
            flag = 1;
        }
        favoriteReportTask = new FavoriteReportTask("rpt", flag, jsonObject.optInt("id"), objectPosition);
        favoriteReportTask.execute();
    }

    private OnItemClickListener itemClickListener = new OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Opens the detail screen except for header or footer rows (negative id), on a detail
            // screen, for the first row under a parent post, and in group chat mode. The dataArray
            // index is the list position minus the header rows.
            if (id >= 0 && !isDetailScreen
                    && !(feedObject != null && position == 0)
                    && !isFromUserGroupChat) {
                Intent intent = new Intent(getActivity(), SocialStreamDetailActivity.class);
                intent.putExtra("feedObject", dataArray.optJSONObject(position - listView.getHeaderViewsCount()).toString());
                // The raw list position is sent as "position"; the detail fragment keeps it in
                // feedPosition and hands it back in its result intent.
                intent.putExtra("position", position);
                if (!TextUtils.isEmpty(rawId)) {
                    intent.putExtra("row_id", rawId);
                }
                if (!TextUtils.isEmpty(groupType)) {
                    intent.putExtra("group_type", groupType);
                }
                intent.putExtra(SHOW_FAV_REPLY_BTN, isFromUserGroupChat);
                startActivityForResult(intent, REQ_CODE_DETAIL);
            }
        }
    };
    private OnItemLongClickListener onItemLongClickListener = new
            OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int position, long id) {
                    // The long press is consumed in every path, so no click follows. Only the
                    // user's own posts open the edit/delete chooser, and not on a detail screen.
                    try {
                        // The header row has no menu.
                        if (listView.getHeaderViewsCount() > 0 && position == 0)
                            return true;
                        toBePassObject = dataArray.optJSONObject(position - listView.getHeaderViewsCount());

                        if (isDetailScreen && toBePassObject.optInt("usr_id") == Integer.parseInt(EventEdgeApplication.PROFILE_ID))
                            return true;
                        else if (toBePassObject != null && toBePassObject.optInt("usr_id") == Integer.parseInt(EventEdgeApplication.PROFILE_ID)) {
                            // The list index is stored inside the object so the delete task can
                            // remove the right row later.
                            toBePassObject.put(OBJECT_POSITION, position - listView.getHeaderViewsCount());
                            showChoosedialog();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return true;
                }
            };

    private TextLinkClickListener textLinkClickListener = new TextLinkClickListener() {

        @Override
        public void onTextLinkClick(View v, String val) {
            // Hashtags and mentions go to the tag handler; any other link opens in the in-app web
            // view.
            if (val.startsWith("#") || val.startsWith("@")) {
                hashTagClicked(v, val, true);
            } else {
                getActivity().startActivity(WebViewActivityNew.getIntent(getActivity(), val, null, true));
            }
        }
    };
    private BroadcastReceiver searchBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A new search replaces the list: the running load is cancelled with interruption, and
            // a cursorless task starts a New load with the broadcast's text.
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                searchText = bundle.getString(EXTRA_SEARCH_TEXT);
                resetList();
                showProgress();
                listView.setHasMoreItems(false);

                if (feedTask != null)
                    feedTask.cancel(true);
                feedTask = new GetFeedTask();
                feedTask.execute(searchText);
            }
        }
    };

    /**
     * With click true, as textLinkClickListener calls it, this sets isHashTagClicked and forwards
     * the tag to SocailStreamActivity. With click false it performs an item click for the position
     * stored in the view's tag unless the flag was set. It clears the flag either way, so one such
     * call after a link click is swallowed.
     */
    public void hashTagClicked(View view, String str, boolean click) {
        if (click) {
            isHashTagClicked = true;

            if (getActivity() != null && getActivity() instanceof SocailStreamActivity)
                ((SocailStreamActivity) getActivity()).onhashTagClicked(str);
        } else {
            if (!isHashTagClicked) {
                int pos = (int) view.getTag(com.facebook.R.id.homeAsUp);

                listView.performItemClick(listView.getAdapter().getView(pos, null, null), pos, listView.getAdapter().getItemId(pos));
            }
            isHashTagClicked = false;
        }
    }

    /**
     * Opens the full-size image viewer for a media path with its caption.
     */
    public void openImage(String media, String txt) {
        startActivity(ImageViewActivity.getIntent(getActivity(),media,txt));
    }

    /**
     * Called with null to inflate and remember a new header, or with headerView to rebind it after
     * feedObject changes. Nothing is bound when feedObject is null.
     */
    private void setHeader(View v) {
        if (v == null) {
            v = getActivity().getLayoutInflater().inflate(R.layout.social_feed_detail_header, null);
            headerView = v;
        }

        Drawable defaultDtawable = ContextCompat.getDrawable(getContext(), R.drawable.speakerstandard);

        CustomTextView txtJob = v.findViewById(R.id.txtSubTitle1);
        final CustomTextView txtCompany = v.findViewById(R.id.txtSubTitle2);
        CustomTextView txtTitle = v.findViewById(R.id.txtTitle);
        final CustomTextView txtReplies = v.findViewById(R.id.txtReplies);
        LinkEnabledTextView txtFeed = v.findViewById(R.id.txtDetail);
        CustomTextView txtDate = v.findViewById(R.id.txtDate);
        CustomTextView txtReplayCount = v.findViewById(R.id.replyCount);
        txtReplayCount.setVisibility(View.INVISIBLE);

        final LinearLayout lytReply = v.findViewById(R.id.lytReply);
        final ImageView imgReport = v.findViewById(R.id.iv_report);
        final ImageView iv_favourite = v.findViewById(R.id.iv_favourite);
        ImageView media = v.findViewById(R.id.imgPhoto);
        RoundedImageView img = v.findViewById(R.id.iv_userPic);

        if (feedObject != null) {
            txtTitle.setText(feedObject.optString("usr_nm"));

            StringBuilder stringBuffer = new StringBuilder();
            String replyText = null;

            // Replies get the ss_re prefix naming the parent author. p_profile_id 0 uses the admin
            // name; otherwise the name is looked up in SocailStreamActivity.profileHashMap, and no
            // prefix is shown when the lookup finds nothing.
            int profileId = feedObject.optInt("p_profile_id");
            if (profileId == 0) {
                replyText = getString(R.string.ss_re) + feedObject.optString("admin_nm");
                stringBuffer.append(replyText);
                stringBuffer.append(" ");
            } else if (SocailStreamActivity.profileHashMap != null && SocailStreamActivity.profileHashMap.size() > 0) {
                replyText = SocailStreamActivity.profileHashMap.get(feedObject.optInt("p_profile_id"));
                if (!TextUtils.isEmpty(replyText)) {
                    replyText = getString(R.string.ss_re) + replyText;
                    stringBuffer.append(replyText);
                    stringBuffer.append(" ");
                }
            }

            if (!TextUtils.isEmpty(feedObject.optString("feed")))
                stringBuffer.append(feedObject.optString("feed"));

            // Only the prefix is styled: bold, light background and 70% size. Example: a
            // 10-character prefix gets spans over 0 to 10, and the space and post text after it
            // keep normal style.
            if (!TextUtils.isEmpty(replyText)) {
                Spannable wordtoSpan = new SpannableString(stringBuffer.toString());
                wordtoSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, replyText.length(), 0);
                wordtoSpan.setSpan(new BackgroundColorSpan(0xFFFCFCFC), 0, replyText.length(), 0);
                wordtoSpan.setSpan(new RelativeSizeSpan(0.7f), 0, replyText.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                txtFeed.setText(wordtoSpan);
            } else {
                txtFeed.setText(feedObject.optString("feed"));
            }
            // "ts" is in seconds and Calendar needs milliseconds, so it is multiplied by 1000; for
            // example 1500 becomes 1500000.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(feedObject.optLong("ts") * 1000);

            txtDate.setText(DateUtil.getFeedTimeString(c.getTime()));
            txtJob.setText(feedObject.optString("job_title"));
            txtCompany.setText(feedObject.optString("company"));
            txtFeed.setOnTextLinkClickListener(textLinkClickListener);
            txtFeed.gatherLinksForText();

            // The reply count shows only when positive; with no replies the label is disabled.
            if (feedObject.optInt("cnt") > 0) {
                txtReplies.setText(getString(R.string.ss_replies, feedObject.optString("cnt")));
                txtReplies.setEnabled(true);
            } else {
                txtReplies.setEnabled(false);
                txtReplies.setText(R.string.lbl_no_replies);
            }

            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.app_launcher_flat);
            Drawable defaultUserDrawable = ContextCompat.getDrawable(getContext(), R.drawable.default_people);

            // The default drawable passed to the loader is the app icon for admin posts (usr_id
            // "0") and a generic person image for others.
            if (!TextUtils.isEmpty(feedObject.optString("pic"))) {
                EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + feedObject
                        .optString("pic"), img, !feedObject.optString("usr_id").equalsIgnoreCase("0") ? defaultUserDrawable : drawable);
            } else {
                EventEdgeApplication.mImageLoader.get(null, img, !feedObject.optString("usr_id").equalsIgnoreCase("0") ? defaultUserDrawable : drawable);
            }

            // The thumbnail path is shown while the full-size path is kept in the tag; the click
            // listener rebuilds the full path itself from feedObject.
            if (!TextUtils.isEmpty(feedObject.optString("media"))) {
                media.setVisibility(View.VISIBLE);
                EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_thumbs_path) + feedObject.optString("media"), media, defaultDtawable);
                media.setTag(UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_path) + feedObject.optString("media"));
            } else {
                media.setVisibility(View.GONE);
                EventEdgeApplication.mImageLoader.get(null, media, defaultDtawable);
                media.setTag("");
            }
            media.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openImage(UrlUtil.EE_BASE_URL + getString(R.string.social_stream_media_path) + feedObject.optString("media"), feedObject.optString("feed"));
                }
            });

            // usr_id "0" marks an admin post; an admin post without a user name is titled with the
            // admin label.
            final String userId = feedObject.optString("usr_id");

            if (userId.equals("0") && TextUtils.isEmpty(feedObject.optString("usr_nm"))) {
                txtTitle.setText(R.string.ss_admin);
            }

            if (feedObject.has("rptd") && feedObject.optInt("rptd") == 1) {
                imgReport.setImageResource(R.drawable.social_report_icon_on);
            } else {
                imgReport.setImageResource(R.drawable.social_report_icon);

            }

            // disable report feature for anouncement
            if (userId.equals(EventEdgeApplication.PROFILE_ID) || userId.equals("0") || (feedType != null && feedType.equalsIgnoreCase("anc"))) {
                imgReport.setEnabled(false);
                imgReport.setImageResource(R.drawable.social_report_icon_off);
            } else {
                imgReport.setEnabled(true);
            }

            txtTitle.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ProfileDAO.isProfileSearchable(userId)) {
                        startActivity(ProfileDetailActivity.getIntent(getActivity(), userId));
                    }
                }
            });

            // The header is not a list item, so the post container must not react to taps and gets
            // a plain white background.
            v.findViewById(R.id.postLayout).setClickable(false);
            v.findViewById(R.id.postLayout).setLongClickable(false);
            v.findViewById(R.id.postLayout).setBackgroundColor(Color.WHITE);
            GraphicsUtil.setSelector(imgReport, Color.WHITE);
            GraphicsUtil.setSelector(lytReply, Color.WHITE);

            // Announcements get no report or favourite listeners.
            if (TextUtils.isEmpty(feedType) || !feedType.equals("anc")) {
                imgReport.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        String str = getString(R.string.alert_report_feed1);
                        if (feedObject != null) {
                            if (feedObject.has("rptd")) {
                                if (feedObject.optInt("rptd") == 1)
                                    str = getString(R.string.alert_report_remove_feed1);
                            }
                        }

                        StringBuilder builder = new StringBuilder(str);
                        if (alertBuilder == null)
                            alertBuilder = new AlertDialog.Builder(getActivity());

                        alertBuilder.setTitle(R.string.alert_confirm_report).setMessage(CommonsDAO.isFeedAutoHideOnReport() ? builder.append(getString(R.string.alert_report_feed2)).toString() : builder.toString()).setCancelable(true)
                                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // isHeaderclicked is set after the request starts, which
                                        // is still in time because onPostExecute runs on the main
                                        // thread only after this click handler returns.
                                        report(feedObject, 0);
                                        isHeaderclicked = true;
                                    }
                                }).setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
                    }

                });

                iv_favourite.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // The button is disabled for 1500 ms so repeated taps cannot send several
                        // toggles; the icon flips at once, before the server replies.
                        v.setEnabled(false);
                        v.setClickable(false);
                        if (feedObject.optInt("fav") == 1) {
                            ((ImageView) v).setImageResource(R.drawable.social_like_icon);
                        } else {
                            ((ImageView) v).setImageResource(R.drawable.social_like_icon_on);
                        }
                        Animation pulse = AnimationUtils.loadAnimation(
                                getActivity(), R.anim.social_anim_pulse);
                        v.startAnimation(pulse);
                        isHeaderclicked = true;
                        // feedPosition is used so the result intent names the row this detail
                        // screen was opened from.
                        favorite(feedObject, feedPosition);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setClickable(true);
                                v.setEnabled(true);
                            }
                        }, 1500);
                    }
                });
            }

            // Shows the stored state; an admin post's button is then greyed out and disabled
            // below.
            if (feedObject.has("fav") && feedObject.optInt("fav") == 1) {
                iv_favourite.setImageResource(R.drawable.social_like_icon_on);
            } else {
                iv_favourite.setImageResource(R.drawable.social_like_icon);
            }

            // userId equals to zero for Admin feed
            if (userId.equals("0")) {
                iv_favourite.setEnabled(false);
                iv_favourite.setImageResource(R.drawable.social_like_icon_off);
            }

            // Replying from the header reloads the thread through the CODE_REPLY result.
            lytReply.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(SocialStreamNewPostActivity.getSocialStreamIntent(getActivity(),
                            Constants.FeedAction.REPLY, feedObject, rawId, groupType, featureId), CODE_REPLY);
                }
            });

            // INVISIBLE rather than GONE keeps the header layout the same in group chat.
            if (isFromUserGroupChat) {
                iv_favourite.setVisibility(View.INVISIBLE);
                lytReply.setVisibility(View.INVISIBLE);
            } else {
                iv_favourite.setVisibility(View.VISIBLE);
                lytReply.setVisibility(View.VISIBLE);
            }
            // The header is added once. ListView before API level 19 refuses addHeaderView after
            // an adapter is set, so on failure the adapter is detached, the header is added and
            // the adapter is set again.
            try {
                if (listView.getHeaderViewsCount() == 0)
                    listView.addHeaderView(v);
            } catch (Exception e) {
                e.printStackTrace();

                if (adapter != null) {
                    listView.setAdapter(null);
                    listView.addHeaderView(v);
                    listView.setAdapter(adapter);
                }
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reply or an edit reloads everything; a reply on a detail screen also bumps the
        // parent's "cnt" and rebinds the header first.
        if (resultCode == Activity.RESULT_OK && (requestCode == CODE_REPLY || requestCode == CODE_EDIT)) {
            if (requestCode == CODE_REPLY && feedObject != null) {
                int count = feedObject.optInt("cnt");
                try {
                    int rply = count + 1;
                    feedObject.put("cnt", rply);
                    View v = headerView;
                    if (v != null)
                        setHeader(v);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Clearing the list and removing the header lets the next load rebuild the header from
            // its first item.
            dataArray = new JSONArray();

            if (listView.getHeaderViewsCount() > 0)
                listView.removeHeaderView(headerView);
            adapter.setData(dataArray);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(true);

            if (dataArray != null && dataArray.length() > 0) {
                startFeedTask(dataArray.optJSONObject(0).optString("ts"), null);
            } else {
                fetchLatestData();
            }
        } else if (requestCode == REQ_CODE_DETAIL && resultCode == Activity.RESULT_OK) {
            // A detail screen returned its row position and new "fav" flag. The row is updated
            // and, in a "fav" feed, dropped when unfavourited. Missing data or a bad position
            // lands in the catch, and the list is just redrawn.
            try {
                int is_fav_flag = data.getIntExtra(EventStreamFragment.ARG_IS_FAV, 0);
                int position = data.getIntExtra(EventStreamFragment.ARG_POS, 0);
                dataArray.optJSONObject(position).put("fav", is_fav_flag);
                if (feedType != null && feedType.equalsIgnoreCase("fav")) {
                    if (is_fav_flag == 0) {
                        dataArray = CommonUtil.removeFromJSONArray(dataArray, position);
                        adapter.setData(dataArray);
                    }
                }
                // Both flags ask SocailStreamActivity to reload its lists later.
                SocailStreamActivity.needToRefreshFavoriteList = true;
                SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                adapter.notifyDataSetChanged();
            } catch (Exception e) {
                adapter.notifyDataSetChanged();
                e.printStackTrace();
            }
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Loads one page in the background; the after and before cursors choose the mode, and
     * onPostExecute merges the page into dataArray on the main thread.
     */
    private class GetFeedTask extends AsyncTask<String, Void, Integer> {

        private JSONObject resultJson;
        private JSONArray resultArrays;
        private String after;
        private String before;
        private Constants.Load load;
        private boolean isAppendToEnd;
        private boolean autoload;

        /**
         * No cursors: used for the New load started by the search receiver.
         */
        GetFeedTask() {

        }

        GetFeedTask(String after, String before) {
            this(after, before, false);
        }

        GetFeedTask(String after, String before, boolean autoload) {
            this.after = after;
            this.before = before;
            this.autoload = autoload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // The search text arrives as the only parameter; any other count leaves it null.
            String searchText = null;
            if (params != null && params.length == 1)
                searchText = params[0];

            // Mode rule: no cursors is New, only after is Top (not appended at the end), and any
            // before is Bottom (appended). Example: after "1500" with before null gives Top with
            // isAppendToEnd false. A New load keeps isAppendToEnd false, which still yields a
            // plain copy because the list is emptied first.
            if (TextUtils.isEmpty(before) && TextUtils.isEmpty(after)) {
                load = Constants.Load.New;
            } else if (TextUtils.isEmpty(before)) {
                load = Constants.Load.Top;
                isAppendToEnd = false;
            } else {
                load = Constants.Load.Bottom;
                isAppendToEnd = true;
            }

            // A detail screen asks for the parent post's thread by its id and p_id; otherwise the
            // feed filters from the arguments and the search text go with the request.
            if (feedObject != null) {
                resultJson = SocialStreamAPI.getFeedDetail(feedObject.optString("id"), feedObject.optString("p_id"), after, before);
            } else {
                resultJson = SocialStreamAPI.getSocialFeed(after, before, feedType, searchText, attendeeId, rawId, groupType);
            }
            // "feeds" is read only for code 200; other codes, including -1, are handled in
            // onPostExecute.
            int status = resultJson.optInt("code");
            if (status == 200) {
                resultArrays = resultJson.optJSONArray("feeds");
            }

            return status;
        }

        @Override
        protected void onPostExecute(Integer status) {
            super.onPostExecute(status);
            refreshLayout.setRefreshing(false);
            hideProgress();

            if (isCancelled())
                return;

            if (status == 200) {
                if (resultArrays != null && resultArrays.length() > 0) {
                    // A New load replaces the list. More pages are offered only for more than 10
                    // items: 11 enables paging, 10 disables it. Outside chat mode the list then
                    // shows its first row.
                    if (load == Constants.Load.New) {
                        dataArray = new JSONArray();
                        appendJsonList(resultArrays, isAppendToEnd);
                        listView.setHasMoreItems(resultArrays.length() <= 10 ? false : true);
                        if (featureId != 46 || !groupType.equalsIgnoreCase("G"))
                            listView.setSelection(0);
                    } else if (load == Constants.Load.Top) {
                        appendJsonList(resultArrays, isAppendToEnd);
                        // Items from a Top load raise the banner unless it is already up, or
                        // unless the only new item is the user's own post.
                        if (txtNewStories.getVisibility() == View.GONE) {
                            boolean showNewFeeds = true;

                            if (resultArrays.length() == 1 && resultArrays.optJSONObject(0).optString("usr_id").equals(EventEdgeApplication.PROFILE_ID)) {
                                showNewFeeds = false;
                            }

                            if (showNewFeeds) {
                                Animation animation = AnimationUtils.loadAnimation(
                                        getActivity(), R.anim.push_down_in);
                                txtNewStories.startAnimation(animation);
                                txtNewStories.setVisibility(View.VISIBLE);
                            }
                        }
                    } else if (load == Constants.Load.Bottom) {
                        // A non-empty Bottom page keeps paging on.
                        listView.setHasMoreItems(true);
                        appendJsonList(resultArrays, isAppendToEnd);
                    }

                } else if (load == Constants.Load.Bottom) {
                    // An empty Bottom page ends paging; the end-of-results toast appears only when
                    // more than 7 rows are listed.
                    listView.setHasMoreItems(false);
                    if (listView.getCount() > 7) {
                        CommonUtil.showToast(getActivity(), getString(R.string.social_stream_end_of_result));
                    }
                }

                // Only a New load decides whether the empty view shows.
                if (load == Constants.Load.New) {
                    checkForEmptyList();
                }
            } else {
                // On failure, paging and swipe stop and the empty view is hidden. Status -1 shows
                // the offline view, but only for a New load; other codes show the server's error
                // message.
                listView.setHasMoreItems(false);
                errorView.setVisibility(View.GONE);
                refreshLayout.setEnabled(false);
                if (status == -1) {
                    if (load == Constants.Load.New) {
                        retryErrorView.showOfflineError();
                    }
                } else {
                    retryErrorView.showError(R.drawable.ic_error_unknown, ErrorsDAO.getErrorMessage(getActivity(), resultJson));
                }
            }
            // Clearing the reference lets autoSync start its next load.
            feedTask = null;
        }
    }

    /**
     * Sends a favourite ("fav") or report ("rpt") toggle for one post; flag is the new value, and
     * feedObjectPosition is the dataArray index to patch on success.
     */
    private class FavoriteReportTask extends AsyncTask<Void, Void, JSONObject> {

        private int flag;
        private int feedId;
        private String action;
        private int feedObjectPosition;

        FavoriteReportTask(String action, int flag, int feedId, int feedObjectPosition) {
            this.action = action;
            this.flag = flag;
            this.feedId = feedId;
            this.feedObjectPosition = feedObjectPosition;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return SocialStreamAPI.markFavoriteOrReport(flag, feedId, action);
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // Cleared first so a later favourite or report does not try to cancel a finished task.
            favoriteReportTask = null;
            try {
                // Nothing is touched once the fragment is detached; a non-200 code only shows the
                // server's error.
                if (getActivity() != null) {
                    if (result.optInt("code") != 200) {
                        ErrorsDAO.showSnackbarError(getActivity(), listView, result);
                    } else {
                        // Header actions update feedObject, and the header is rebound in every
                        // case. A new report with automatic hiding also finishes the host activity
                        // with RESULT_OK.
                        if (isHeaderclicked) {
                            if (action.equals("fav")) {
                                if (getActivity() != null) {
                                    feedObject.put("fav", flag);
                                    SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                                    SocailStreamActivity.needToRefreshFavoriteList = true;
                                    isHeaderclicked = false;
                                }
                            } else {
                                feedObject.put("rptd", flag);
                                isHeaderclicked = false;
                                SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                                if (flag == 1 && CommonsDAO.isFeedAutoHideOnReport()) {
                                    SocailStreamActivity.needToRefreshFavoriteList = true;
                                    getActivity().setResult(Activity.RESULT_OK);
                                    getActivity().finish();
                                }
                            }
                            setHeader(headerView);
                            adapter.notifyDataSetChanged();
                        } else {
                            // Row actions patch the row at the stored index. Unfavouriting in a
                            // "fav" feed removes it; for reports, automatic hiding removes the
                            // row, and otherwise its "rptd" flag is set.
                            if (dataArray != null) {
                                JSONObject obj = dataArray.optJSONObject(feedObjectPosition);
                                if (obj != null) {
                                    if (action.equals("fav")) {
                                        obj.put("fav", flag);
                                        SocailStreamActivity.needToRefreshFavoriteList = true;
                                        if (!TextUtils.isEmpty(feedType)) {
                                            if (feedType.equalsIgnoreCase("fav"))
                                                SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                                        }
                                        if (!TextUtils.isEmpty(searchText))
                                            SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                                        if (flag != 1 && !TextUtils.isEmpty(feedType) && feedType.equalsIgnoreCase("fav"))
                                            dataArray = CommonUtil.removeFromJSONArray(dataArray, feedObjectPosition);
                                    } else {
                                        if (CommonsDAO.isFeedAutoHideOnReport()) {
                                            dataArray = CommonUtil.removeFromJSONArray(dataArray, feedObjectPosition);
                                        } else {
                                            obj.put("rptd", flag);
                                        }
                                        SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                                        SocailStreamActivity.needToRefreshFavoriteList = true;
                                    }
                                }
                                adapter.setData(dataArray);
                                adapter.notifyDataSetChanged();
                            }
                            // A removal can empty the list, so the empty view is checked
                            // afterwards.
                            checkForEmptyList();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Cancels the fetch with interruption and the delete without it, and dismisses the chooser so
     * it does not outlive the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (feedTask != null) {
            feedTask.cancel(true);
            feedTask = null;
        }
        if (deleteFeedTask != null) {
            deleteFeedTask.cancel(false);
            deleteFeedTask = null;
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }

    }

    /**
     * Fetches items newer than the list without the swipe spinner and does nothing while that
     * spinner shows. Chat mode sends the last item's "ts" as after, so new items land at the end;
     * other modes send the first item's "ts", so they land in front. A load already in flight
     * blocks this, but an empty list gets a New load regardless of feedTask.
     */
    public void autoSync() {
        if (refreshLayout != null && !refreshLayout.isRefreshing()) {
            if (dataArray != null && dataArray.length() > 0) {
                if (featureId == 46 && groupType.equalsIgnoreCase("G")) {
                    if (feedTask == null)
                        startFeedTask(dataArray.optJSONObject(dataArray.length() - 1).optString("ts"), null);
                } else {
                    if (feedTask == null)
                        startFeedTask(dataArray.optJSONObject(0).optString("ts"), null);
                }
            } else {
                startFeedTask(null, null);
            }
        }
    }

    /**
     * Opens the poster's profile only when ProfileDAO allows it to be searched.
     */
    public void onTitleClick(int position) {
        String userId = dataArray.optJSONObject(position).optString("usr_id");
        if (ProfileDAO.isProfileSearchable(userId)) {
            startActivity(ProfileDetailActivity.getIntent(getActivity(), dataArray.optJSONObject(position).optString("usr_id")));
        }
    }

    public void onLongClick(int position) {
        listView.showContextMenu();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
    }

    /**
     * Deletes the post whose id is passed as the single parameter, showing a wait dialog
     * meanwhile.
     */
    private class DeleteFeedTask extends AsyncTask<String, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog(R.string.msg_wait_deleteing_feed);
        }

        @Override
        protected JSONObject doInBackground(String... params) {

            // The id text must parse as an integer.
            JSONObject jsonObject = SocialStreamAPI.manageFeed(Constants.FeedAction.DELETE, null,
                    Integer.parseInt(params[0]), null, rawId, groupType);
            return jsonObject;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            if (getActivity() != null) {
                stopProgressDialog();
                deleteFeedTask = null;
                // On success, the row at the index stored in toBePassObject is removed and the
                // list redrawn; the wait dialog is stopped only while the fragment is attached.
                if (result.optInt("code") == 200) {
                    showMessage(getActivity(), R.string.msg_feed_deleted);
                    dataArray = CommonUtil.removeFromJSONArray(dataArray, toBePassObject.optInt(OBJECT_POSITION));
                    SocailStreamActivity.needToRefreshEventStreamFeedList = true;
                    toBePassObject = null;
                    adapter.setData(dataArray);
                    adapter.notifyDataSetChanged();
                    checkForEmptyList();
                } else {
                    ErrorsDAO.showSnackbarError(getActivity(), listView, result);
                }
            }
        }
    }

    /**
     * Shows the edit/delete chooser unless it is already up. The builder and dialog are created
     * once; the listener reads toBePassObject when tapped, so it acts on the latest long-pressed
     * post.
     */
    private void showChoosedialog() {
        if (dialog == null || !dialog.isShowing()) {
            if (chooseBuilder == null) {
                chooseBuilder = new AlertDialog.Builder(getActivity());
                chooseBuilder.setItems(new String[]{getString(R.string.option_edit), getString(R.string.option_delete)}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Item 0 is edit, answered with CODE_EDIT and a full reload; item 1 is
                        // delete after confirmation. Both need a connection.
                        if (which == 0) {
                            if (!NetworkUtil.isOnline(getActivity())) {
                                showMessage(getActivity(), R.string.err_msg_internet_required);
                            } else {
                                startActivityForResult(SocialStreamNewPostActivity.getSocialStreamIntent(getActivity(),
                                        Constants.FeedAction.EDIT, toBePassObject, rawId, groupType, featureId), CODE_EDIT);
                            }
                        } else {
                            if (!NetworkUtil.isOnline(getActivity())) {
                                showMessage(getActivity(), R.string.err_msg_internet_required);
                            } else {
                                if (alertBuilder == null)
                                    alertBuilder = new AlertDialog.Builder(getActivity());

                                alertBuilder.setTitle(R.string.alert_confirm_delete).setMessage(R.string.alert_delete_feed).setCancelable(true)
                                        .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Any earlier delete is cancelled before a new one
                                                // starts.
                                                if (deleteFeedTask != null) {
                                                    deleteFeedTask.cancel(false);
                                                    deleteFeedTask = null;
                                                }
                                                deleteFeedTask = new DeleteFeedTask();
                                                deleteFeedTask.execute(toBePassObject.optString("id"));
                                            }
                                        }).setNegativeButton(R.string.alert_btn_cancel, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                }).show();
                            }
                        }
                    }
                });
            }
            if (dialog == null) {
                dialog = chooseBuilder.create();
                // FEATURE_NO_TITLE must be requested before the dialog is shown for the first
                // time, so it is set only when the dialog is created.
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            }
            dialog.show();
        }
    }

    /**
     * Flips "fav" for every row with the given id, 0 to 1 and anything else to 0, and redraws; an
     * empty id or an empty list changes nothing.
     */
    public void toggleFavoriteStatusInLocalObject(String feedId) {
        try {
            if (!TextUtils.isEmpty(feedId)) {
                if (dataArray != null && dataArray.length() != 0) {
                    int size = dataArray.length();
                    for (int i = 0; i < size; i++) {
                        if (dataArray.optJSONObject(i).optString("id").equals(feedId)) {
                            JSONObject object = dataArray.optJSONObject(i);
                            if (object == null)
                                return;
                            object.put("fav", object.optInt("fav") == 0 ? 1 : 0);
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
