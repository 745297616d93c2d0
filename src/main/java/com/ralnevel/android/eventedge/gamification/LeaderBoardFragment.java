/*
 * Shows a paged, searchable leaderboard in a swipe-to-refresh list. Each load runs a
 * GetLeaderBoardTask, which fetches one page through GamificationAPI using the adapter's stored
 * next-page cursor and the current query. Back on the UI thread, the task replaces or appends the
 * adapter's JSON array and switches the paging, empty, offline and error views. The getLeaderTask
 * field holds the running task and is cleared at the end of onPostExecute, and swipe refreshes are
 * ignored while it is set. onCreateView must find the views before onActivityCreated builds the
 * adapter, wires the listeners and starts the first full load.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderBoardFragment extends BaseFragment {

    private static final int MAX = 7;
    private com.ralnevel.android.ui.PageListView listView;
    private SwipyRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private RetryErrorView retryErrorView;
    LeaderBoardBaseAdapter adapter;
    private ErrorView errorView;
    /**
     * Set whenever a load starts and set back to null only at the end of onPostExecute, so the
     * swipe listener treats a non-null value as a load in progress.
     */
    protected AsyncTask<String, Void, Integer> getLeaderTask;
    /**
     * Search text sent with every leaderboard request; null until search or load sets it.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_swipe_list_layout, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        // The layout was inflated without a parent, so its root has no layout params from the XML;
        // full-size params are set here by hand.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);

        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (com.ralnevel.android.ui.PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();
        setListeners();
        setErrorView();
        // The first full load must come after init, because the task reads and fills the adapter
        // that init creates.
        refreshFromTop(Constants.Load.New);
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);
            }
        });

        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A load is already running, so only the spinner is stopped instead of starting a
                // second task that would overwrite getLeaderTask.
                if (getLeaderTask != null) {
                    refreshLayout.setRefreshing(false);
                } else {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        refreshFromTop(Constants.Load.Top);
                    } else {
                        refreshBottomList();
                    }
                }
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);
        listView.setSelector(android.R.color.transparent);
        // Retry footer that the list shows after an offline bottom load; it fetches the same next
        // page again.
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
                refreshBottomList();
            }
        });
    }

    /**
     * New shows the full-screen progress bar in onPreExecute, while Top keeps the list visible
     * under the swipe spinner; both replace the list when the response arrives.
     */
    public void refreshFromTop(Constants.Load load) {
        getLeaderTask = new GetLeaderBoardTask(load);
        getLeaderTask.execute();
    }

    /**
     * Appends the next page, but doInBackground turns this into a New load when no next-page
     * cursor is stored yet.
     */
    protected void refreshBottomList() {
        getLeaderTask = new GetLeaderBoardTask(Constants.Load.Bottom).execute();
    }

    private void init() {
        showProgress();
        adapter = new LeaderBoardBaseAdapter(this);
        listView.setAdapter(adapter);
    }

    /**
     * The progress bar and the list container are never visible together; hideProgress reverses
     * this.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView blankImg = (ImageView) errorView.findViewById(R.id.img_blank);
        blankImg.setImageResource(R.drawable.blank_leaderboard_indicator);
        TextView blankTag = (TextView) errorView.findViewById(R.id.txt_err);
        // Empty-state text comes from CommonsDAO, which is given the no_entries string as well.
        blankTag.setText(CommonsDAO.getModuleEmptyText(34, getString(R.string.no_entries)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getLeaderTask != null) {
            // cancel(true) interrupts the background call, and AsyncTask then skips onPostExecute,
            // so a destroyed fragment's views are not touched.
            getLeaderTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Holds the entries as a JSONArray, where null counts as empty, plus the next-page cursor that
     * the task both reads and writes.
     */
    public class LeaderBoardBaseAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        private JSONArray arrayList;
        /**
         * Taken from the "next" field of the last non-empty response; it is not cleared by later
         * loads and is sent with every request.
         */
        private String nextPage = null;
        private Context context;
        private StringBuffer buffer;

        LeaderBoardBaseAdapter() {
            context = getContext();
        }

        LeaderBoardBaseAdapter(LeaderBoardFragment leaderBoardFragment) {
            mInflater = LayoutInflater.from(getActivity());
            context = getContext();
        }

        public void setList(JSONArray arrayList) {
            this.arrayList = arrayList;
        }

        /**
         * Copies entries one by one into the existing array, creating it first when no list has
         * been set yet.
         */
        void appendList(JSONArray array) {
            if (arrayList == null) {
                arrayList = new JSONArray();
            }
            for (int i = 0; i < array.length(); i++) {
                try {
                    // getJSONObject throws for an entry that is not an object; such entries are
                    // skipped without notice.
                    arrayList.put(array.getJSONObject(i));
                } catch (Exception e) {
                }
            }
        }

        public JSONArray getMemberArrayList() {
            return arrayList;
        }

        @Override
        public int getCount() {
            return arrayList == null ? 0 : arrayList.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // optJSONObject returns null for a position outside the array instead of throwing.
            return arrayList.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        class ViewHolder {
            TextView txthashNumber, txt_title, txtPointNumber, txtPointType;
            RoundedImageView img_icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.gamification_leaderboard_item, null);
                holder = new ViewHolder();
                holder.txthashNumber = (TextView) convertView.findViewById(R.id.txthashNumber);
                holder.txt_title = (TextView) convertView.findViewById(R.id.txt_title);
                holder.txtPointNumber = (TextView) convertView.findViewById(R.id.txtPointNumber);
                holder.img_icon = (RoundedImageView) convertView.findViewById(R.id.img_icon);
                holder.txtPointType = (TextView) convertView.findViewById(R.id.txtPointType);
                // The points label and placeholder image are the same for every row, so they are
                // set once when the row is inflated, not on each bind.
                holder.txtPointType.setText("pts");
                holder.img_icon.setDefaultImageResId(R.drawable.default_people_rounded);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject member = arrayList.optJSONObject(position);

            // Both branches set a color, because a recycled row would otherwise keep the highlight
            // from the entry it showed before.
            if (member.optString(KEY_ID).equalsIgnoreCase("me")) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.holo_blue_light));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, com.artifex.mupdflib.R.color.white));
            }
            // A rank of "3" is shown as "#3"; a missing rank gives just "#".
            holder.txthashNumber.setText("#" + member.optString(KEY_RANK));
            holder.txtPointNumber.setText(member.optString(KEY_POINT));
            holder.txt_title.setText(member.optString(KEY_TITLE));
            try {
                if (!TextUtils.isEmpty(member.optString(KEY_IMAGE))) {
                    buffer = new StringBuffer();
                    // The image URL is the base URL, then the profile image path string, then the
                    // entry's img value, joined with no separator added.
                    buffer.append(UrlUtil.EE_BASE_URL).append(getString(R.string.profile_image_path))
                            .append(member.optString(KEY_IMAGE));
                    holder.img_icon.setImageUrl(buffer.toString(), EventEdgeApplication.mImageLoader);
                } else {
                    // Passing null clears any image left on a recycled row, so the default picture
                    // shows.
                    holder.img_icon.setImageUrl(null, EventEdgeApplication.mImageLoader);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }

    // AsyncTask to get list of members
    private class GetLeaderBoardTask extends AsyncTask<String, Void, Integer> {

        /**
         * array and newCount are only set on a 200 response; newCount stays 0 otherwise.
         */
        private JSONArray array;
        private JSONObject resultJSON;
        private int newCount;
        private Constants.Load load;

        GetLeaderBoardTask(Constants.Load load) {
            this.load = load;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (load == Constants.Load.New) {
                showProgress();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // With no cursor, the request is forced to a New load, so a first bottom pull fetches
            // from the start and replaces the list.
            if (TextUtils.isEmpty(adapter.nextPage)) {
                load = Constants.Load.New;
            }

            resultJSON = GamificationAPI.getLeaderboardList(load, adapter.nextPage, query);

            // The response's "code" field carries the status; onPostExecute treats -1 as no
            // connection.
            if (resultJSON.optInt("code") == 200) {
                array = resultJSON.optJSONArray("lead");
                newCount = array == null ? 0 : array.length();
                if (newCount > 0) {
                    // The cursor only moves forward on a non-empty page, so an empty last page
                    // keeps the previous cursor.
                    adapter.nextPage = resultJSON.optString("next");
                }
            }
            return resultJSON.optInt("code");
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            hideProgress();
            refreshLayout.setRefreshing(false);
            // Paging is turned off first, so the early return, an offline result and an error all
            // leave it off until a full page arrives.
            listView.setHasMoreItems(false);
            retryErrorView.hideError();
            // Detached or cancelled: stop here with no UI update; in that case getLeaderTask is
            // not reset.
            if (getActivity() == null || isCancelled()) {
                return;
            }
            // Offline: the full-screen offline view appears only when there is nothing to show,
            // otherwise only a snackbar.
            if (result == -1) {
                if (adapter.getCount() == 0) {
                    retryErrorView.showOfflineError();
                }
                com.ralnevel.android.eventedge.util.CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
                // Only a bottom load gets the inline retry footer, whose listener retries
                // refreshBottomList.
                if (load == Constants.Load.Bottom) {
                    listView.showRetryView();
                }
            } else if (result == 200) {
                retryErrorView.hideError();
                if (array != null) {
                    // Bottom appends the page; New and Top replace the whole list.
                    if (load == Constants.Load.Bottom) {
                        adapter.appendList(array);
                    } else {
                        adapter.setList(array);
                    }
                    adapter.notifyDataSetChanged();
                }

                // An empty page means end of list for Bottom and an empty leaderboard for New; for
                // Top the current list is left as it is.
                if (newCount == 0) {
                    if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        com.ralnevel.android.eventedge.util.CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_no_more_data));
                    } else if (load == Constants.Load.New) {

                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    }
                } else if (newCount < 10) {
                    // A page of fewer than 10 entries, such as 7, is taken as the last one and
                    // stops paging; 10 or more turns paging back on.
                    listView.setHasMoreItems(false);
                } else {
                    listView.setHasMoreItems(true);
                }

                // Checked after the list is updated, so it reflects the entries now in the
                // adapter.
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }

            } else {
                // Any other code shows the full-screen error, with the message ErrorsDAO builds
                // from the response.
                retryErrorView.showError(R.drawable.blank_leaderboard_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
            }
            // Clearing the field lets the swipe listener start loads again.
            getLeaderTask = null;
        }

    }

    /**
     * Field names read from each leaderboard entry; KEY_ID matching "me" marks the current user's
     * row.
     */
    public static final String KEY_TITLE = "name";
    public static final String KEY_IMAGE = "img";
    public static final String KEY_RANK = "rank";
    public static final String KEY_POINT = "pnts";
    public static final String KEY_ID = "prf_id";

    /**
     * The query is always stored; the reload only runs while attached, and if not attached, the
     * first load from onActivityCreated will use the stored query.
     */
    public void search(String queryTeam) {
        query = queryTeam;
        if (getActivity() != null) {
            retryErrorView.hideError();
            errorView.setVisibility(View.GONE);
            refreshFromTop(Constants.Load.New);
        }
    }

    /**
     * Takes the query from the bundle's "searchText" entry and starts a full reload with it.
     */
    public void load(boolean restart, Bundle bundle) {
        query = bundle.getString("searchText");
        refreshFromTop(Constants.Load.New);
    }

    public String getQuery() {
        return query;
    }
}
