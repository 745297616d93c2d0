/*
 * Shows a paged, searchable list of gamification teams and opens a team's detail screen when one
 * is tapped. onActivityCreated wires the listeners and starts the first FetchTeamTask. Each later
 * load (a search, a swipe from the top or bottom, the retry error view's button, or the list
 * asking for more) creates a new task. That task calls GamificationTeamAPI with the load kind, the
 * adapter's nextPage cursor and the current query. Its onPostExecute replaces or appends the
 * adapter's JSON array and switches between the list, a progress bar, an empty view and a retry
 * error view, while the fetchTeamTask field doubles as a busy flag for the swipe listener.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.GraphicsUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamListFragment extends BaseFragment {
    public static final String TAG = TeamListFragment.class.getSimpleName();
    private static final int MAX = 7;
    private TeamAdapter adapter;
    private PageListView listView;
    private SwipyRefreshLayout refreshLayout;
    /**
     * Search text sent with every fetch; null until search is called, then kept for later pages
     * and refreshes too.
     */
    private String query;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private RetryErrorView retryErrorView;
    /**
     * The fetch in flight, or null; onRefresh ignores swipes while it is non-null, and
     * onPostExecute sets it back to null.
     */
    private FetchTeamTask fetchTeamTask;

    public TeamListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's XML layout params are not applied; the
        // RelativeLayout with id root is given MATCH_PARENT in both directions below instead.
        View v = inflater.inflate(R.layout.common_swipe_list_layout, null);
        RelativeLayout layout = v.findViewById(R.id.root);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams
                .MATCH_PARENT));
        refreshLayout = v.findViewById(R.id.swipe_container);
        errorView = v.findViewById(R.id.errorView);
        listView = v.findViewById(R.id.listView);
        progressBar = v.findViewById(R.id.progressBar);
        retryErrorView = v.findViewById(R.id.offlineView);
        return v;
    }

    /**
     * Builds a filled circle 60dp across in the given colour, used as the background of each row's
     * team colour layout.
     */
    private GradientDrawable getRoundedDrawable(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setSize(DeviceUtil.convertDpToPixel(60, getActivity()), DeviceUtil.convertDpToPixel(60, getActivity
                ()));

        return drawable;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A retained fragment is not destroyed on a configuration change, so onDestroy, and the
        // task cancel in it, runs only when the fragment is finally removed.
        setRetainInstance(true);
        // Starts with an empty JSON array, because the constructor replaces the null.
        adapter = new TeamAdapter(getActivity(), null);

        listView.setAdapter(adapter);

        setListeners();
        setErrorView();
        // First load: New shows the full-screen progress bar rather than the swipe spinner.
        refreshFromTop(Constants.Load.New);
    }

    /**
     * Hides the whole swipe layout, list included, while the bar is shown; hideProgress reverses
     * this and also stops any swipe spinner.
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

        ImageView emptyImageIndicator = errorView.findViewById(R.id.img_blank);
        emptyImageIndicator.setImageResource(R.drawable.blank_team_indicator);

        TextView emptyTextView = errorView.findViewById(R.id.txt_err);
        emptyTextView.setText(CommonsDAO.getModuleEmptyText(31, getString(R.string.no_entries)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the result of a
        // late response is not applied to this fragment's views.
        if (fetchTeamTask != null)
            fetchTeamTask.cancel(true);
    }

    /**
     * Fetches the next page and appends it; doInBackground turns this into a New load if there is
     * no nextPage cursor yet.
     */
    public void refreshBottomList() {
        fetchTeamTask = new FetchTeamTask(Constants.Load.Bottom);
        fetchTeamTask.execute();
    }

    /**
     * Each call creates a new task because an AsyncTask instance can be executed only once.
     */
    public void refreshFromTop(Constants.Load load) {

        fetchTeamTask = new FetchTeamTask(load);
        fetchTeamTask.execute();
    }

    /**
     * Stores the query for this and all later fetches and clears both error views before reloading
     * from the first page; does nothing when the fragment is detached.
     */
    public void search(String query) {
        if (getActivity() == null)
            return;
        this.query = query;
        retryErrorView.hideError();
        errorView.setVisibility(View.GONE);
        refreshFromTop(Constants.Load.New);
    }

    /*------------------------------------------- ** Set Listeners ** --------------------------------------- */
    private void setListeners() {
        // The retry error view's button restarts a full New load, progress bar included.
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);

            }
        });

        // Called by the list when it wants more rows; appends the next page.
        listView.setPagingableListener(new PageListView.Pagingable() {

            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {

                // A fetch is already running, so the gesture is dropped and the spinner stopped
                // rather than starting a second task.
                if (fetchTeamTask != null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }

                // Pulling down reloads the first page as Top, with only the swipe spinner; pulling
                // up fetches the next page.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshFromTop(Constants.Load.Top);
                } else {
                    refreshBottomList();
                }
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);


        // This listener starts no fetch; it only hides the retry error and stops the spinner.
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows with a negative id are skipped before getItem is used.
                if (id < 0)
                    return;

                // The whole team object goes to the detail screen as a JSON string under arg_data;
                // the request is started on the activity, so the result for request code 1 reaches
                // the activity's onActivityResult, not this fragment's.
                JSONObject jsonObject = adapter.getItem(position);
                Intent intent = new Intent(getActivity(), TeamDetailActivity.class);
                intent.putExtra("arg_data", jsonObject.toString());
                getActivity().startActivityForResult(intent, 1);
            }
        });
    }

    /**
     * One fetch of the team list: doInBackground calls the API and keeps the array and raw
     * response in fields, and onPostExecute applies them on the UI thread. The load kind decides
     * the progress UI (New only), append versus replace (Bottom appends) and how an empty result
     * is handled.
     */
    private class FetchTeamTask extends AsyncTask<String, Void, Integer> {
        /**
         * Rows received in this fetch; stays 0 unless a 200 response carried a non-empty team
         * array.
         */
        int newCount = 0;
        private Constants.Load load;
        private JSONArray array;
        private JSONObject resultJSON;

        FetchTeamTask(Constants.Load load) {
            this.load = load;
        }

        @Override
        protected Integer doInBackground(String... params) {

            // With no cursor there is nothing to continue from, so any load, even Bottom, becomes
            // New. onPreExecute has already run with the original kind, so a Bottom load changed
            // here shows no progress bar but still replaces the list.
            if (TextUtils.isEmpty(adapter.nextPage)) {
                load = Constants.Load.New;
            }

            resultJSON = GamificationTeamAPI.getTeamList(load, adapter.nextPage, query);

            // optInt gives 0 for a missing code, which onPostExecute handles in its generic error
            // branch.
            int status = resultJSON.optInt("code");
            if (status == 200) {

                array = resultJSON.optJSONArray("team");
                // The cursor moves on only when the page had rows, so an empty page leaves
                // nextPage as it was.
                if (array != null && array.length() > 0) {
                    adapter.nextPage = resultJSON.optString("next");
                }
            }

            return status;
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Nothing is shown when the task was cancelled or the fragment is no longer attached.
            if (isCancelled() || getActivity() == null)
                return;

            // Whatever the outcome, the progress bar and spinner are cleared and the retry error
            // hidden before the result is shown.
            hideProgress();

            refreshLayout.setRefreshing(false);
            retryErrorView.hideError();

            // Offline: the full-screen offline view appears only when there are no rows to keep on
            // screen. A snackbar shows either way, and a failed Bottom load also gets the list's
            // retry row.
            if (result == -1) {

                if (adapter.getCount() == 0)
                    retryErrorView.showOfflineError();

                CommonUtil.showSnackbar(getActivity(), listView,
                        getString(R.string.err_msg_no_internet));
                if (load == Constants.Load.Bottom) {
                    listView.showRetryView();
                }
            } else if (result == 200) {
                // Example: a Bottom load receiving 10 rows appends them and leaves paging on, and
                // one receiving 4 appends them and turns paging off; a New or Top load replaces
                // the list instead.
                if (array != null && array.length() > 0) {
                    newCount = array.length();
                    if (load == Constants.Load.Bottom) {
                        adapter.appendList(array);
                    } else {
                        adapter.setList(array);
                    }
                    adapter.notifyDataSetChanged();
                }

                // No rows: a Bottom load stops paging and says there is no more data, and a New
                // load empties the list; a Top load leaves the current rows untouched.
                if (newCount <= 0) {
                    if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(), listView,
                                getString(R.string.err_no_more_data));
                    } else if (load == Constants.Load.New) {
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // A page of fewer than 10 rows is taken as the last one.
                    if (newCount < 10) {
                        listView.setHasMoreItems(false);
                    } else {
                        listView.setHasMoreItems(true);
                    }
                }
                // The empty view follows the adapter's final count, for example after a search
                // that matched nothing.
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                // Any other code shows the retry error with a message built from the response.
                retryErrorView.showError(R.drawable.blank_team_indicator, ErrorsDAO.getErrorMessage(getActivity(),
                        resultJSON));
            }
            // Clearing the field lets the swipe listener start new fetches again.
            fetchTeamTask = null;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only New loads hide the list behind the progress bar; Top and Bottom keep the list
            // visible.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }

    /**
     * Holds the teams as a JSONArray plus the paging cursor nextPage, which FetchTeamTask reads
     * and writes; teamArray can be null after setList(null), and getCount and appendList allow for
     * that.
     */
    private class TeamAdapter extends BaseAdapter {
        /**
         * Cursor for the next page, taken from the last non-empty response; empty or null makes
         * the next fetch a New load.
         */
        private String nextPage = null;
        private JSONArray teamArray = null;
        private LayoutInflater inflater;
        private String maxCount;
        private int myTeamBackColor;

        TeamAdapter(Context context, JSONArray jsonArray) {
            this.inflater = LayoutInflater.from(context);
            if (jsonArray == null)
                teamArray = new JSONArray();
            else
                teamArray = jsonArray;

            // ARGB colour with alpha 0x33, about 20% opaque, used behind the user's own team row.
            myTeamBackColor = Color.parseColor("#33FFE066");

            // Configured team size, shown in the tag of teams with no spots left.
            maxCount = EventSettings.getString("team_size", EventEdgeApplication.EVENT_ID, "");
        }

        /**
         * Copies each object into the existing array, recreating it if setList(null) left it null;
         * entries that are not JSON objects are skipped.
         */
        void appendList(JSONArray array) {
            if (teamArray == null)
                teamArray = new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                try {
                    teamArray.put(array.getJSONObject(i));
                } catch (Exception e) {

                }
            }
        }

        @Override
        public int getCount() {
            // Tolerates null because a New load with no results calls setList(null).
            return (teamArray == null) ? 0 : teamArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return teamArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // The team's numeric id, or 0 for a missing row or id.
            JSONObject jsonObject = teamArray.optJSONObject(position);
            return (jsonObject != null) ? jsonObject.optLong("id") : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;


            // Rows are recycled through a ViewHolder kept in the view tag, so each branch below
            // sets both states of a view; otherwise a recycled row would keep the previous team's
            // label, highlight or colour.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.team_list_item, null);

                viewHolder = new ViewHolder();
                viewHolder.name = convertView.findViewById(R.id.txtTeamName);
                viewHolder.desc = convertView.findViewById(R.id.txtTeamDesc);
                viewHolder.points = convertView.findViewById(R.id.txtTeamPoint);
                viewHolder.tag = convertView.findViewById(R.id.txtTeamTag);
                viewHolder.txtRequestedTag = convertView.findViewById(R.id.txtRequestedTag);
                viewHolder.teamColorLayout = convertView.findViewById(R.id.layoutTeamPoints);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            JSONObject team = getItem(position);
            if (team != null) {
                viewHolder.name.setText(team.optString("nm"));
                viewHolder.desc.setText(team.optString("desc"));
                viewHolder.points.setText(team.optString("points"));

                if (CommonUtil.toBoolean(team.optString("is_req"))) {
                    viewHolder.txtRequestedTag.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.txtRequestedTag.setVisibility(View.GONE);
                }

                if (CommonUtil.toBoolean(team.optString("my_team"))) {
                    viewHolder.tag.setText(R.string.team_my_team);
                    convertView.setBackgroundColor(myTeamBackColor);
                } else {
                    convertView.setBackgroundColor(Color.TRANSPARENT);

                    // The members value is read as spots left. For example, 0 means the team is
                    // full and shows team_members_count with the configured team size, while 3
                    // shows the plural spots-available text with 3.
                    int spotLeft = team.optInt("members");

                    if (spotLeft == 0) {
                        viewHolder.tag.setText(
                                getResources().getString(R.string.team_members_count, maxCount));
                    } else {
                        viewHolder.tag.setText(getResources().getQuantityString(R.plurals.team_spots_available,
                                spotLeft, spotLeft));
                    }
                }

                try {
                    // "color" is stored without '#'. parseColor throws on a missing or bad value,
                    // and then the circle is cleared.
                    GradientDrawable drawable = getRoundedDrawable(Color.parseColor("#" + team.optString("color")));
                    GraphicsUtil.setBackground(viewHolder.teamColorLayout, drawable);
                } catch (Exception e) {
                    viewHolder.teamColorLayout.setBackgroundResource(0);
                }
            }
            return convertView;
        }

        /**
         * Replaces the array by reference; null is allowed and empties the list.
         */
        public void setList(JSONArray array) {
            teamArray = array;
        }

        private class ViewHolder {
            TextView name, desc, points, tag;
            View txtRequestedTag;
            LinearLayout teamColorLayout;
        }
    }
}
