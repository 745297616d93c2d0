/*
 * Shows a paged leaderboard of teams loaded from GamificationTeamAPI, with swipe refresh at both
 * ends, scroll paging, search and offline, error and empty views. onActivityCreated builds the
 * adapter and listeners, then starts a FetchLeaders task. Each task calls the API in the
 * background, and onPostExecute replaces or extends the adapter's JSON list and switches the
 * progress, empty and retry views. The adapter's nextPage field is the paging cursor; tasks read
 * it and move it forward. The fetchLeaders field holds the running task until its result is
 * handled, and swipes are ignored while it is set.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;
import com.ralnevel.android.ui.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeadersListFragment extends BaseFragment {
    public static final String TAG = LeadersListFragment.class.getSimpleName();
    private static final int MAX = 7;
    /**
     * Task whose result has not been handled yet, or null. The refresh listener treats non-null as
     * busy, and onDestroy cancels it.
     */
    private FetchLeaders fetchLeaders;
    private LeaderAdapter adapter;
    private PageListView listView;
    private RetryErrorView retryErrorView;
    private SwipyRefreshLayout refreshLayout;
    private ProgressBar progressBar;
    private ErrorView errorView;
    /**
     * Search text sent with every fetch. It is null until search is called and is kept for later
     * refreshes and paging.
     */
    private String query;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating without a parent drops the XML root's layout params, so the next lines set
        // MATCH_PARENT in code.
        View v = inflater.inflate(R.layout.common_swipe_list_layout, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is kept across configuration changes, but onActivityCreated still runs for
        // each new activity, so a fresh adapter and first load are created each time.
        setRetainInstance(true);
        adapter = new LeaderAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        listView.setSelector(android.R.color.transparent);
        setListeners();
        setErrorView();
        showProgress();
        refreshFromTop(Constants.Load.New);
    }

    /**
     * Hides the whole swipe container, so the list and its refresh indicator are hidden while the
     * spinner shows.
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView errImage = (ImageView) errorView.findViewById(R.id.img_blank);
        errImage.setImageResource(R.drawable.blank_leaderboard_indicator);
        TextView txt = (TextView) errorView.findViewById(R.id.txt_err);
        txt.setText(CommonsDAO.getModuleEmptyText(31, getString(R.string.no_entries)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (fetchLeaders != null) {
            fetchLeaders.cancel(true);
        }
    }

    /**
     * Each call creates a new task because an AsyncTask instance can execute only once.
     */
    public void refreshBottomList() {
        fetchLeaders = new FetchLeaders(Constants.Load.Bottom);
        fetchLeaders.execute();
    }

    public void refreshFromTop(Constants.Load load) {
        fetchLeaders = new FetchLeaders(load);
        fetchLeaders.execute();
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
                // A swipe during an active fetch only stops the indicator, so a second task is not
                // started on top of the first.
                if (fetchLeaders != null) {
                    refreshLayout.setRefreshing(false);
                } else if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshFromTop(Constants.Load.Top);
                } else {
                    refreshBottomList();
                }
            }
        });
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        // Here the list's retry footer only clears the error view and the refresh indicator.
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * The result is the "code" value from the response JSON: 200 is success, -1 is treated as no
     * connection, and anything else is shown as an error.
     */
    private class FetchLeaders extends AsyncTask<String, Void, Integer> {
        private Constants.Load load;
        private JSONArray array;
        private JSONObject resultJSON;
        private int newCount = 0;

        FetchLeaders(Constants.Load load) {
            this.load = load;
        }

        @Override
        protected Integer doInBackground(String... arg0) {
            // Without a next page token the list has to be loaded from scratch
            if (TextUtils.isEmpty(adapter.nextPage)) {
                load = Constants.Load.New;
            }
            // Runs off the main thread and reads adapter.nextPage and query directly.
            resultJSON = GamificationTeamAPI.getLeadersList(load, adapter.nextPage, query);
            // optInt gives 0 when "code" is missing, so such a response reaches the generic error
            // branch.
            int status = resultJSON.optInt("code");
            if (status == 200) {
                array = resultJSON.optJSONArray("team");
                // The cursor moves only when a non-empty page arrives. If "next" is absent,
                // optString gives "", so the following fetch is forced to New by the check above.
                if (array != null && array.length() > 0) {
                    adapter.nextPage = resultJSON.optString("next");
                }
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Skips all UI work if the task was cancelled or the fragment is no longer attached to
            // an activity.
            if (!isCancelled() && getActivity() != null) {
                hideProgress();
                refreshLayout.setRefreshing(false);
                retryErrorView.hideError();
                // The full-screen offline view appears only when there is nothing to show. A
                // failed bottom load also shows the list's retry footer.
                if (result == -1) {
                    if (adapter.getCount() == 0) {
                        retryErrorView.showOfflineError();
                    }
                    CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
                    if (load == Constants.Load.Bottom) {
                        listView.showRetryView();
                    }
                } else if (result == 200) {
                    if (array != null && array.length() > 0) {
                        newCount = array.length();
                        if (load == Constants.Load.Bottom) {
                            adapter.appendList(array);
                        } else {
                            adapter.setList(array);
                        }
                        adapter.notifyDataSetChanged();
                    }
                    // newCount stays 0 unless the page had rows. An empty Bottom page ends paging,
                    // an empty New page clears the list, and an empty Top page leaves the list
                    // unchanged.
                    if (newCount <= 0) {
                        if (load == Constants.Load.Bottom) {
                            listView.setHasMoreItems(false);
                            CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_no_more_data));
                        } else if (load == Constants.Load.New) {
                            adapter.setList(null);
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        // A page shorter than 10 rows is taken as the last one. For example, 7
                        // rows turn paging off, while 10 or more keep it on.
                        if (newCount < 10) {
                            listView.setHasMoreItems(false);
                        } else {
                            listView.setHasMoreItems(true);
                        }
                    }
                    // The empty indicator depends on the adapter count after any clearing above,
                    // not on the page just received.
                    if (adapter.getCount() == 0) {
                        errorView.setVisibility(View.VISIBLE);
                    } else {
                        errorView.setVisibility(View.GONE);
                    }
                } else {
                    // Covers every status other than -1 and 200, including 0 from a missing code.
                    retryErrorView.showError(R.drawable.blank_leaderboard_indicator, ErrorsDAO.getErrorMessage(getActivity(), resultJSON));
                }
                // Clearing the field lets the next swipe start a fetch.
                fetchLeaders = null;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only New loads show the full-screen spinner. Top and Bottom loads rely on the swipe
            // indicator or the list footer.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }

    /**
     * Holds the rows as one JSONArray and also stores the paging token, which background tasks
     * write.
     */
    private class LeaderAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private JSONArray leadersArray;
        private LinearLayout.LayoutParams param;
        private String nextPage = null;
        /**
         * Pixel edge length of each member image, used for the layout params and as the maximum
         * image size.
         */
        int size = 0;
        /**
         * Number of image slots per row. The default is replaced by the event's "team_size"
         * setting in the constructor.
         */
        private int maxMemberCount = 5;
        private int myTeamBackColor;

        LeaderAdapter(Context context, JSONArray jsonArray) {
            inflater = LayoutInflater.from(context);
            if (jsonArray == null) {
                leadersArray = new JSONArray();
            } else {
                leadersArray = jsonArray;
            }
            // Uses the fragment's resources, so the adapter must be created while the fragment is
            // attached, as it is in onActivityCreated.
            size = getResources().getDimensionPixelSize(R.dimen.team_image_widht);
            param = new LinearLayout.LayoutParams(size, size);
            param.rightMargin = 8;
            myTeamBackColor = Color.parseColor("#33FFE066");
            maxMemberCount = EventSettings.getInt("team_size", EventEdgeApplication.EVENT_ID, 5);
        }

        /**
         * Adds each object to the existing array, so 10 rows plus a page of 10 gives 20. An entry
         * that is not a JSONObject throws and is skipped.
         */
        void appendList(JSONArray array) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    leadersArray.put(array.getJSONObject(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public int getCount() {
            return leadersArray == null ? 0 : leadersArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return leadersArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject jsonObject = leadersArray.optJSONObject(position);
            // optJSONObject returns null for a missing or out-of-range position, so the id is 0
            // then, and also when "id" is absent.
            return jsonObject != null ? jsonObject.optLong("id") : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.team_leaders_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.txtTeamName);
                holder.teamRank = (TextView) convertView.findViewById(R.id.txtTeamNo);
                holder.points = (TextView) convertView.findViewById(R.id.txtTeamPoint);
                holder.image_layout = (LinearLayout) convertView.findViewById(R.id.teamMemebersImg);
                // The slot count is fixed when the row is inflated, and recycled rows reuse these
                // image views.
                for (int i = 0; i < maxMemberCount; i++) {
                    RoundedImageView imageView = new RoundedImageView(getActivity());
                    imageView.setOval(true);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setMaxImageSize(size);
                    imageView.setDefaultImageResId(R.drawable.default_people_rounded);
                    holder.image_layout.addView(imageView, param);
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            JSONObject team = getItem(position);
            if (team != null) {
                holder.name.setText(team.optString("nm"));
                // A rank of 3 shows "#3". A missing rank shows only "#".
                holder.teamRank.setText("#" + team.optString("rank"));
                // optString never returns null, so the length check decides. Setting "" clears a
                // value left over from a recycled row.
                if (team.optString("points") != null && team.optString("points").length() > 0) {
                    holder.points.setText(team.optString("points"));
                } else {
                    holder.points.setText("");
                }
                JSONArray pics_array = team.optJSONArray("pics");
                if (pics_array == null) {
                    pics_array = new JSONArray();
                }
                if (pics_array != null) {
                    // Slots below the picture count are shown and the rest are hidden. With 5
                    // slots and 3 pictures, slots 0 to 2 show and slots 3 and 4 are gone.
                    for (int i = 0; i < maxMemberCount; i++) {
                        RoundedImageView image = (RoundedImageView) holder.image_layout.getChildAt(i);
                        if (i < pics_array.length()) {
                            String imgName = pics_array.optString(i);
                            if (!TextUtils.isEmpty(imgName)) {
                                final StringBuilder buffer = new StringBuilder();
                                // The URL is the base URL, then the team member image path string,
                                // then the file name from "pics".
                                buffer.append(UrlUtil.EE_BASE_URL).append(getString(R.string.team_member_image_base_path)).append(pics_array.optString(i));
                                image.setImageUrl(buffer.toString(), EventEdgeApplication.mImageLoader);
                            } else {
                                image.setImageUrl(null, EventEdgeApplication.mImageLoader);
                            }
                            image.setVisibility(View.VISIBLE);
                        } else {
                            image.setVisibility(View.GONE);
                        }
                    }
                }
                // Highlights the user's own team. Other rows are reset to transparent because
                // recycled rows may still carry the highlight.
                if (CommonUtil.toBoolean(team.optString("my_team"))) {
                    convertView.setBackgroundColor(myTeamBackColor);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);
                }
            }
            return convertView;
        }

        /**
         * Null becomes an empty array, so getCount and getItem always have an array to read.
         */
        public void setList(JSONArray array) {
            leadersArray = array == null ? new JSONArray() : array;
        }

        private class ViewHolder {
            TextView name;
            TextView teamRank, points;
            LinearLayout image_layout;
        }
    }

    /**
     * Does nothing when the fragment is detached. Otherwise it stores the query, hides both error
     * views and reloads as a New load, so the spinner replaces the list.
     */
    public void search(String query) {
        if (getActivity() != null) {
            this.query = query;
            retryErrorView.hideError();
            errorView.setVisibility(View.GONE);
            refreshFromTop(Constants.Load.New);
        }
    }
}
