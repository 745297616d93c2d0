/*
 * Shows a team's activity records in a swipe-to-refresh list that pages forward by timestamp.
 * onActivityCreated sets up the adapter and listeners, then starts a first load. Swipe-down,
 * search and scrolling to the end each start a FetchActivities task, which sends the load kind,
 * team id, the nextpage_ts cursor and the query to GamificationTeamAPI. The task moves the cursor
 * to the last returned row's "ts", then, on the UI thread, either replaces the adapter's array or,
 * for bottom loads, appends to it. The loading and hasMoreRecords flags are shared by the scroll
 * listener and the task: they allow one scroll-triggered page at a time and stop paging after an
 * empty page.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamActivityListFragment extends BaseFragment {

    public static final String TAG = TeamActivityListFragment.class.getSimpleName();
    /**
     * Paging cursor sent with every request. It starts at this fixed value, and after each
     * non-empty page it becomes that page's last "ts". If it ever becomes empty, for example when
     * the last row has no "ts", the next fetch is forced to a New load.
     */
    public String nextpage_ts = "0000-00-00 00:00:00";
    private TeamActivityAdapter adapter;
    private ErrorView errorView;
    private ProgressBar progressBar;
    private SwipeRefreshLayout refreshLayout;
    private ListView listView;
    private FetchActivities fetchActivity;
    private View footerView;
    /**
     * Set in onScroll when a bottom page is requested and cleared in that task's onPostExecute;
     * while it is set, scroll events cannot start another page.
     */
    private boolean loading;
    private String teamId;
    private String query;
    /**
     * Cleared when a bottom page comes back empty, which makes shouldLoadMore refuse further
     * pages; refreshFromTop sets it again.
     */
    private boolean hasMoreRecords = true;
    private String imageUrl;

    /**
     * Used only by New loads: the list and the empty-state view are hidden behind the full-screen
     * spinner.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * This also makes the empty-state view visible; onPostExecute hides it again once the adapter
     * has rows, so it only stays over an empty list.
     */
    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The error view doubles as the empty-state view, so it gets the empty-activity image and
     * message.
     */
    private void setErrorView() {
        final ImageView img_blank = (ImageView) errorView.findViewById(R.id.img_blank);
        img_blank.setImageResource(R.drawable.blank_activity_indicator);

        ((TextView) errorView.findViewById(R.id.txt_err)).setText(R.string.team_empty_activity_records);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.layout_common_swipe_list, null);

        // The layout was inflated without a parent, so its root is given explicit match-parent
        // params here.
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (ListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    /**
     * Pages only when three things hold: the last list item is on screen with its bottom inside
     * the list, the adapter has more than 10 rows, and the last bottom page was not empty. For
     * example, with 15 items, firstVisibleItem 8 and visibleItemCount 7, 8 + 7 = 15 equals the
     * total, so the seventh child's bottom is then checked against the list height. A first load
     * of 10 or fewer rows therefore never triggers paging.
     */
    protected boolean shouldLoadMore(final int firstVisibleItem, final int visibleItemCount, int totalItemCount) {
        final boolean hasTotalCountFullScreen;
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && listView.getChildAt(visibleItemCount - 1) != null && (listView.getChildAt(visibleItemCount - 1).getBottom() <= listView.getHeight()))
            hasTotalCountFullScreen = true;
        else
            hasTotalCountFullScreen = false;

        final boolean hasEnoughContent;
        if (adapter.getCount() > 10) {
            hasEnoughContent = true;
        } else {
            hasEnoughContent = false;
        }
        return hasMoreRecords && hasEnoughContent && hasTotalCountFullScreen;
    }

    /**
     * Needs the views bound in onCreateView. With no arguments, teamId stays null and is passed to
     * the API as it is.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);

        final String pic_path = getString(R.string.team_member_image_base_path);
        imageUrl = UrlUtil.EE_BASE_URL + pic_path;

        if (getArguments() != null) {
            teamId = getArguments().getString("team_id");
        }
        adapter = new TeamActivityAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);
        // Footer row shown while a bottom page loads; onScroll adds it and onPostExecute removes
        // it.
        footerView = getActivity().getLayoutInflater().inflate(R.layout.footer, null);

        setListeners();
        setErrorView();
        refreshFromTop(Constants.Load.New);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling makes the task's onPostExecute return early instead of touching views after
        // destruction.
        if (fetchActivity != null) {
            fetchActivity.cancel(true);
        }
    }

    /**
     * The stored query goes with every later request, bottom pages included; the list is reloaded
     * with a full-screen New load.
     */
    public void search(String query) {
        this.query = query;
        refreshFromTop(Constants.Load.New);
    }

    public void refreshBottomList() {
        fetchActivity = new FetchActivities(Constants.Load.Bottom);
        fetchActivity.execute();
    }

    /**
     * Re-enables paging and starts a fetch of the given kind. New shows the full-screen spinner,
     * while Top relies on the swipe indicator. The cursor is left unchanged.
     */
    public void refreshFromTop(Constants.Load loadItem) {
        hasMoreRecords = true;
        fetchActivity = new FetchActivities(loadItem);
        fetchActivity.execute();
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFromTop(Constants.Load.Top);
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Runs on every scroll. Setting loading first blocks repeat requests until the bottom
            // page finishes. The footer serves as the in-list spinner, and the swipe spinner is
            // stopped so that only one indicator shows.
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (!loading && shouldLoadMore(firstVisibleItem, visibleItemCount, totalItemCount)) {
                    loading = true;
                    listView.addFooterView(footerView);
                    refreshLayout.setRefreshing(false);
                    refreshBottomList();
                }
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            }
        });
    }

    /**
     * Holds all rows in one JSONArray, which setList replaces and appendList extends. After
     * setList(null) the array is null, and getCount treats that as empty.
     */
    private class TeamActivityAdapter extends BaseAdapter {

        private JSONArray activitymArray = null;
        private LayoutInflater inflater;
        private String timezone;

        TeamActivityAdapter(Context context, JSONArray jsonArray) {
            inflater = LayoutInflater.from(context);
            if (jsonArray == null) {
                this.activitymArray = new JSONArray();
            } else {
                this.activitymArray = jsonArray;
            }
            // A space plus a zone name is appended to each "ts" before parsing. The event's server
            // timezone is preferred, and the device's current short zone name is the fallback.
            timezone = " " +
                    EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID,
                            DateUtil.getDeviceZoneName());
        }

        /**
         * Entries are copied one at a time. An entry that is not a JSON object makes getJSONObject
         * throw and is skipped, so the remaining entries are still appended.
         */
        void appendList(JSONArray dataArray) {
            JSONObject obj;
            for (int i = 0; i < dataArray.length(); i++) {
                try {
                    obj = dataArray.getJSONObject(i);
                    this.activitymArray.put(obj);
                } catch (Exception ignored) {
                }
            }
        }

        @Override
        public int getCount() {
            return (activitymArray == null) ? 0 : activitymArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return activitymArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the row's "id", or 0 when the row or the field is missing.
            final JSONObject jsonObject = activitymArray.optJSONObject(position);
            return jsonObject != null ? jsonObject.optLong("id") : 0;
        }

        /**
         * Rows are reused through ViewHolder tags. The two labels hidden at inflate time stay
         * hidden, because recycled rows keep that state.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.team_activity_item, null);

                holder.iv_image = (RoundedImageView) convertView.findViewById(R.id.iv_userPic);
                holder.txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
                holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
                holder.txtPoint = (TextView) convertView.findViewById(R.id.txtPoint);
                holder.lblPoint = (TextView) convertView.findViewById(R.id.lblPoint);

                convertView.findViewById(R.id.txtlblUPTO).setVisibility(View.INVISIBLE);
                convertView.findViewById(R.id.txtPointTag).setVisibility(View.INVISIBLE);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final JSONObject memebersActivity = getItem(position);
            if (memebersActivity != null) {
                holder.txtTitle.setText(memebersActivity.optString("task_name"));
                try {
                    String date = memebersActivity.optString("ts");
                    // The text is the earn-point label, a space, then "ts" with the zone suffix,
                    // parsed and reformatted by DateUtil. On a ParseException the date view keeps
                    // whatever text it already had.
                    holder.txtDate.setText(getString(R.string.earnPoint) + " " + DateUtil.getGamifucationDate(DateUtil.getFullDate(date + timezone)));

                } catch (ParseException e) {
                    e.printStackTrace();
                }
                holder.txtPoint.setText(memebersActivity.optString("points"));
                // Avatar URL is the base path plus the row's "pic"; speakerstandard is the
                // placeholder handed to the loader.
                EventEdgeApplication.mImageLoader.get(imageUrl + memebersActivity.optString("pic"), holder.iv_image, R.drawable.speakerstandard);
                holder.lblPoint.setText(getString(R.string.points_lable));
            }
            return convertView;
        }

        public void setList(JSONArray jsonArray) {
            this.activitymArray = jsonArray;
        }

        private class ViewHolder {
            RoundedImageView iv_image;
            TextView txtTitle;
            TextView txtDate;
            TextView txtPoint;
            TextView lblPoint;
        }
    }


    /**
     * One-shot task. The load kind decides which indicator is shown and cleared, and whether rows
     * replace or extend the list. newCount and activityPage stay 0 and null unless a 200 response
     * carries a non-empty "activity" array.
     */
    private class FetchActivities extends AsyncTask<String, Void, Integer> {
        private Constants.Load load;
        private int newCount = 0;
        private JSONObject resultJSON;
        private JSONArray activityPage;

        FetchActivities(final Constants.Load load) {
            this.load = load;
        }

        @Override
        protected Integer doInBackground(final String... arg0) {
            // An empty cursor gives no position to page from, so the request falls back to New,
            // and onPostExecute then handles it as New too.
            if (TextUtils.isEmpty(nextpage_ts))
                load = Constants.Load.New;
            resultJSON = GamificationTeamAPI.getTeamActivityList(load, teamId, nextpage_ts, query);
            final int resCode = resultJSON.optInt("code");
            if (resCode == 200) {
                JSONArray activity = resultJSON.optJSONArray("activity");
                if (activity != null && activity.length() > 0) {
                    newCount = activity.length();
                    final JSONObject last = activity.optJSONObject(activity.length() - 1);
                    // Runs on the background thread and writes the fragment's cursor directly, so
                    // the next bottom page continues after this row.
                    nextpage_ts = last.optString("ts");
                    activityPage = activity;
                }
            }
            return resCode;
        }

        @Override
        protected void onPostExecute(final Integer result) {
            super.onPostExecute(result);

            // Skips all UI work once the task is cancelled or the fragment is detached, since the
            // views may be gone.
            if (isCancelled() || getActivity() == null) {
                return;
            }

            if (load == Constants.Load.Top) {
                refreshLayout.setRefreshing(false);
            } else if (load == Constants.Load.New) {
                hideProgress();
            } else if (load == Constants.Load.Bottom) {
                listView.removeFooterView(footerView);
                loading = false;
            }
            // Runs for every load kind and shows the empty-state view; that view is hidden again
            // below whenever the adapter has rows.
            hideProgress();

            if (result == 200) {
                if (activityPage != null) {
                    if (load == Constants.Load.Bottom) {
                        adapter.appendList(activityPage);
                    } else {
                        adapter.setList(activityPage);
                    }
                }
                adapter.notifyDataSetChanged();
                // An empty page ends paging on a bottom load and clears the list on a New load; on
                // a Top load the current rows stay.
                if (newCount == 0) {
                    if (load == Constants.Load.Bottom) {
                        hasMoreRecords = false;
                    } else if (load == Constants.Load.New) {
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                // On a non-200 code the rows and the cursor stay unchanged, and the response's
                // error is shown in a snackbar.
                ErrorsDAO.showSnackbarError(getContext(), listView, resultJSON);
            }
            if (adapter.getCount() > 0) {
                errorView.setVisibility(View.GONE);
            }
            // Dropping the reference means onDestroy has no finished task to cancel.
            fetchActivity = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only New loads take over the screen; Top uses the swipe indicator and Bottom uses
            // the footer.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }
}
