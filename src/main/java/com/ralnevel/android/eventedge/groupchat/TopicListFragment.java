/*
 * Shows a paged list of topics for one group, whose id comes from the "group_id" field of the JSON
 * string passed as the "arg_data" argument. onActivityCreated builds the adapter and listeners and
 * starts a New load. Each load runs a FetchAdminTopics task: it calls
 * GroupChatAPI.getAdminTopicList off the main thread with the adapter's nextPage cursor and the
 * current query, then on the main thread replaces or appends rows and switches the progress,
 * refresh and empty views. A swipe down starts a Top load, reaching the bottom starts a Bottom
 * load, and search stores a query and starts a New load. The scroll listener and the task share
 * the loading, hasMoreRecords and fetchAdminTopic fields.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.content.Intent;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.stream.SocailStreamActivity;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopicListFragment extends BaseFragment {

    public static final String TAG = TopicListFragment.class.getSimpleName();
    /**
     * shouldLoadMore compares the adapter's row count with this, so a list of 7 rows never asks
     * for another page, while a list of 8 rows can.
     */
    private static final int MAX = 7;

    private AdminTopicAdapter adapter;
    private String query;
    private FetchAdminTopics fetchAdminTopic;
    /**
     * Sent with every fetch; it stays null if there are no arguments or arg_data cannot be parsed,
     * and optString makes it "" if the key is missing.
     */
    public String groupId;
    private ListView listView;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Set by the scroll listener when a Bottom load starts, and cleared by onPostExecute for
     * Bottom or by refreshBottomList when there is no next page.
     */
    private boolean loading;
    /**
     * False until refreshFromTop sets it; an empty Bottom page or an empty nextPage turns it off
     * again.
     */
    private boolean hasMoreRecords;
    /**
     * Inflated once in onActivityCreated and added and removed around each Bottom load.
     */
    private View footerView;

    public TopicListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without a parent, so the root gets no layout params from the container, which
        // is why they are set explicitly on the next lines.
        View v = inflater.inflate(R.layout.groupchat_admin_layout, null);

        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (ListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    // True when the last row is fully shown and another page may be fetched
    protected boolean shouldLoadMore(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The visible window must reach the end and the last visible child's bottom must lie
        // within the list's height; for example, first 5 plus 4 visible equals a total of 9, and
        // child 3 must then end at or above the list's bottom edge.
        boolean lastItem = firstVisibleItem + visibleItemCount == totalItemCount && listView.getChildAt(visibleItemCount - 1) != null
                && listView.getChildAt(visibleItemCount - 1).getBottom() <= listView.getHeight();
        // Counts adapter rows only, not the footer the ListView includes in totalItemCount.
        boolean moreRows = adapter.getCount() > MAX;
        return (hasMoreRecords) && (moreRows) && (lastItem);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Keeps this instance, its adapter and any running task across configuration changes.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        if (bundle != null) {
            try {
                // A missing or malformed arg_data string throws here; the catch below leaves
                // groupId unset and loading still goes ahead.
                JSONObject jsonObject = new JSONObject(bundle.getString("arg_data"));
                groupId = jsonObject.optString("group_id");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Starts with an empty array, so getCount is 0 until the first response arrives.
        adapter = new AdminTopicAdapter(getActivity(), null);
        listView.setAdapter(adapter);
        footerView = getActivity().getLayoutInflater().inflate(R.layout.footer, null);

        setListeners();
        setErrorView();
        // Hides the list until the first New load finishes, because onPostExecute calls
        // hideProgress only for New loads.
        showProgress();
        refreshFromTop(Load.New);
    }

    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        // This makes the empty view visible unconditionally; onPostExecute then hides it again
        // when the adapter has rows, so that order of calls matters.
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView imgErr = (ImageView) errorView.findViewById(R.id.img_blank);
        imgErr.setImageResource(R.drawable.blank_user_group_indicator);

        TextView txt_err = (TextView) errorView.findViewById(R.id.txt_err);
        txt_err.setText(CommonsDAO.getModuleEmptyText(46, getString(R.string.no_entries)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask does not deliver onPostExecute, so no UI work follows after the
        // fragment is gone.
        if (fetchAdminTopic != null) {
            fetchAdminTopic.cancel(true);
        }
    }

    public void refreshBottomList() {
        // TextUtils.isEmpty covers both null and the "" that optString returns when a response has
        // no "next" value; in either case paging stops instead of fetching.
        if (TextUtils.isEmpty(adapter.nextPage)) {
            listView.removeFooterView(footerView);
            loading = false;
            hasMoreRecords = false;
            return;
        }
        fetchAdminTopic = new FetchAdminTopics(Load.Bottom);
        fetchAdminTopic.execute();
    }

    public void refreshFromTop(Load load) {
        // Re-enables paging, which an earlier empty Bottom page or a missing cursor may have
        // turned off.
        hasMoreRecords = true;
        fetchAdminTopic = new FetchAdminTopics(load);
        fetchAdminTopic.execute();
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshFromTop(Load.Top);
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll events keep arriving while a page loads. This flag is cleared when the
                // bottom fetch ends, so only one bottom fetch runs at a time.
                if (loading) {
                    return;
                }
                if (shouldLoadMore(firstVisibleItem, visibleItemCount, totalItemCount)) {
                    loading = true;
                    // The footer added here is removed again in onPostExecute or refreshBottomList.
                    listView.addFooterView(footerView);
                    // Stops any pull-to-refresh spinner so that only the footer shows progress.
                    refreshLayout.setRefreshing(false);
                    refreshBottomList();
                }

            }


        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // optJSONObject returns null for a position past the rows, such as the footer
                // whose position equals the adapter count, so such taps are ignored.
                JSONObject jsonObject = adapter.getItem(position);
                if (jsonObject == null) {
                    return;
                }
                try {
                    // These keys are written into the row object that the adapter holds, so they
                    // stay on it after the stream screen opens.
                    jsonObject.put("group_type", "T");
                    jsonObject.put("row_id", jsonObject.optString("topic_id"));
                    jsonObject.put("row_title", jsonObject.optString("title"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getActivity(), SocailStreamActivity.class);
                // The whole row, including the keys added above, becomes the next screen's
                // arg_data.
                intent.putExtra("arg_data", jsonObject.toString());
                intent.putExtra("extra_feature_id", 46);
                getActivity().startActivity(intent);
            }
        });
    }

    public void search(String query) {
        // Kept for all later fetches, including Top and Bottom loads, until search is called
        // again.
        this.query = query;
        refreshFromTop(Load.New);
    }

    private class FetchAdminTopics extends AsyncTask<String, Void, JSONObject> {

        private Load load;
        /**
         * Stays 0 unless the response is a 200 with a topics array, so onPostExecute treats a
         * missing array like an empty page.
         */
        int newCount;
        JSONArray topics;

        FetchAdminTopics(Load l) {
            load = l;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            if (TextUtils.isEmpty(adapter.nextPage)) {
                // Turns the task into a New load, so onPostExecute replaces rows and calls
                // hideProgress; for example, a swipe refresh after a response with no "next" value
                // runs as New, not Top.
                load = Load.New;
            }
            // The fetched rows are kept here and put into the adapter's array in onPostExecute,
            // followed by notifyDataSetChanged.
            JSONObject resultJSON = GroupChatAPI.getAdminTopicList(load, adapter.nextPage, query, groupId);
            // optInt gives 0 for a missing code, so only an explicit 200 counts as success.
            if (resultJSON.optInt("code") == 200) {
                // Written on the background thread before onPostExecute runs; an absent "next"
                // stores "", which ends paging at the next scroll.
                adapter.nextPage = resultJSON.optString("next");
                JSONArray array = resultJSON.optJSONArray("topics");
                if (array != null) {
                    newCount = array.length();
                    topics = array;
                }
            }
            return resultJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            // getActivity is null once the fragment is detached, and the UI work below would then
            // fail.
            if (isCancelled() || getActivity() == null) {
                return;
            }
            // Each load type cleans up its own progress indicator before the rows are handled.
            if (load == Load.Top) {
                refreshLayout.setRefreshing(false);
            } else if (load == Load.New) {
                refreshLayout.setRefreshing(false);
                hideProgress();
            } else if (load == Load.Bottom) {
                listView.removeFooterView(footerView);
                loading = false;
            }

            if (result.optInt("code") == 200) {
                if (topics != null) {
                    if (load == Load.Bottom) {
                        adapter.appendList(topics);
                    } else {
                        // New and Top loads replace the rows with the array from the response
                        // instead of copying it.
                        adapter.setList(topics);
                    }
                }

                // An empty Bottom page ends paging, and an empty New or Top load empties the list.
                if (newCount > 0) {
                    adapter.notifyDataSetChanged();
                } else {
                    if (load == Load.Bottom) {
                        hasMoreRecords = false;
                    } else {
                        // getCount treats the null array as zero rows, so the empty view appears
                        // below.
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    }

                }

            } else {
                // On failure the existing rows stay and only a snackbar reports the error.
                ErrorsDAO.showSnackbarError(getActivity(), listView, result);
            }
            // Cleared so that onDestroy has no finished task to cancel.
            fetchAdminTopic = null;

            if (adapter != null && adapter.getCount() > 0) {
                errorView.setVisibility(View.GONE);
            } else {
                errorView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground and sees the constructor's load type,
            // so a Top load that becomes New in the background shows no spinner here.
            if (load == Load.New) {
                showProgress();
            }
        }
    }

    private class AdminTopicAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Cursor taken from the last successful response; it is null before the first fetch and is
         * read by every task.
         */
        private String nextPage = null;
        private JSONArray adminTopicArray = null;

        AdminTopicAdapter(Context context, JSONArray array) {
            inflater = LayoutInflater.from(context);

            if (array == null) {
                adminTopicArray = new JSONArray();
            } else {
                this.adminTopicArray = array;
            }
        }

        void appendList(JSONArray array) {
            // Each object is copied one by one into the existing array; entries that are not JSON
            // objects throw and are skipped by the empty catch.
            for (int i = 0; i < array.length(); i++) {
                try {
                    adminTopicArray.put(array.getJSONObject(i));
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public int getCount() {
            return adminTopicArray == null ? 0 : adminTopicArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            // Returns null for out-of-range positions or entries that are not objects, which
            // getView and the click listener check for.
            return adminTopicArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject jsonObject = adminTopicArray.optJSONObject(position);
            // Uses the row's topic_id, or 0 when the row is missing or has none.
            return jsonObject != null ? jsonObject.optLong("topic_id") : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.admin_topic_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.txtTopicName);
                holder.txt_description = (TextView) convertView.findViewById(R.id.txt_msg);
                holder.txt_usrname = (TextView) convertView.findViewById(R.id.txt_usrname);
                // The ViewHolder is stored as the tag, so recycled rows skip the findViewById
                // lookups.
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject topic = getItem(position);
            if (topic != null) {
                holder.name.setText(topic.optString("title"));
                holder.txt_description.setText(topic.optString("description"));
                // When profile_name is empty, the created-by prefix is followed by the
                // group_chat_admin_topic_by string instead.
                holder.txt_usrname.setText(getString(R.string.created_by) +
                        (TextUtils.isEmpty(topic.optString("profile_name")) ? getString(R.string.group_chat_admin_topic_by) : topic.optString("profile_name")));
            }
            return convertView;
        }

        public void setList(JSONArray array) {
            this.adminTopicArray = array;
        }

        private class ViewHolder {
            TextView name, txt_description, txt_usrname;
        }
    }

}
