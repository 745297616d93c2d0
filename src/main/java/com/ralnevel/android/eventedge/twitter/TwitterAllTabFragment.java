/*
 * Shows Twitter search results for the current event in a paged, swipe-refreshable list and opens
 * a tweet's details when a row is tapped. createList builds one OR-joined query from the event's
 * JSON array of search terms and starts LoadInitialTweetsTask, which also obtains the Twitter
 * client. RefreshTopTweetTask later prepends newer tweets using a since-id. RefreshFromBottom
 * appends older tweets using a max-id. All three tasks share currentTweetList, allqueryResult, the
 * two queries and the client, and hand the same list to the adapter. The refresh tasks rely on the
 * initial task having set the client and filled the list.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.orangegangsters.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import twitter4j.MediaEntity;
import twitter4j.Query;
import twitter4j.QueryResult;
import twitter4j.Twitter;
import twitter4j.TwitterException;

/**
 * Supplies createList as the TwitterActivity.TwitterUpdater hook and onImageDownload as the
 * RemoteBitmapCallback hook.
 */
public class TwitterAllTabFragment extends BaseFragment implements TwitterActivity.TwitterUpdater, RemoteBitmapCallback {

    private PageListView listView;
    public TweetListAdapter adapter;
    private Handler handler;
    private ErrorView errorView;
    private RetryErrorView retryErrorView;
    private ProgressBar progressBar;
    private SwipyRefreshLayout refreshLayout;
    /**
     * Ordered newest first, so index 0 feeds the since-id for newer tweets and the last index
     * feeds the max-id for older ones; background tasks change this same object in place.
     */
    private ArrayList<twitter4j.Status> currentTweetList = null;
    /**
     * Pages backward: its max id is set in createList and again by every RefreshFromBottom run,
     * and that value stays on the query.
     */
    private Query bottomQuery = new Query();
    /**
     * Fetches tweets newer than the list head; its query text is set alongside bottomQuery in
     * createList.
     */
    private Query topQuery = new Query();
    /**
     * Assigned only in LoadInitialTweetsTask; the top and bottom refresh tasks reuse it.
     */
    private Twitter twitter;
    /**
     * Stays -1 until a bottom page returns tweets, then holds the id of the oldest fetched tweet,
     * which createList applies to bottomQuery.
     */
    private long allTweetMaxId=-1;

    /**
     * Written by the initial and top tasks; RefreshTopTweetTask reads its tweet count to keep the
     * old first row in view.
     */
    private QueryResult allqueryResult;

    public TwitterAllTabFragment() {
        handler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.swipy_pager_list_layout, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        listView = (PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // init must install the adapter before createList fills it, and setListeners wires the
        // swipe and retry handlers that call back into createList and the tasks.
        init();
        setEmptyViews();
        setListeners();
        createList();
    }

    private void init() {
        adapter = new TweetListAdapter(getActivity(), false);
        listView.setAdapter(adapter);

        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                // Paging from the list footer passes autoload=true, so it does not scroll, and
                // reaching the end shows a toast rather than a snackbar.
                new RefreshFromBottom(true).execute();
            }
        });
    }

    private void setListeners() {
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A top swipe on a list that already has tweets fetches newer ones; otherwise it
                // rebuilds the list and clears the spinner itself, because createList never does
                // so when it starts a load.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    if (currentTweetList != null && currentTweetList.size() != 0) {
                        refreshTopList();
                    } else {
                        createList();
                        refreshLayout.setRefreshing(false);
                    }

                } else {
                    if (currentTweetList != null && currentTweetList.size() != 0) {
                        new RefreshFromBottom(false).execute();
                        listView.setHasMoreItems(true);
                        listView.smoothScrollToPosition(currentTweetList.size());
                    } else {
                        new LoadInitialTweetsTask().execute();
                    }
                    // The bottom spinner is cleared at once, without waiting for the task; the
                    // outcome is shown by the list view, snackbar or toast from RefreshFromBottom.
                    refreshLayout.setRefreshing(false);
                }
            }
        });

        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new RefreshFromBottom(false).execute();
            }
        });

        // Configure the refreshing colors
        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Any exception while building or starting the detail screen is caught, and the
                // tap then does nothing.
                try {
                    // Header rows shift adapter positions, e.g. with one header a tap at position
                    // 1 opens tweet 0, and taps on the header itself give a negative index that is
                    // skipped.
                    position = position - listView.getHeaderViewsCount();
                    if (position >= 0 && position < currentTweetList.size()) {
                        twitter4j.Status tweet = currentTweetList.get(position);

                        Intent i = new Intent(getActivity(), TweetDetailActivity.class);
                        i.putExtra("tweetid", tweet.getId());
                        i.putExtra("userscreenname", tweet.getUser().getScreenName());
                        i.putExtra("username", tweet.getUser().getName());
                        i.putExtra("tweetsource", tweet.getSource());
                        i.putExtra("tweettext", tweet.getText());
                        i.putExtra("imageurl", tweet.getUser().getBiggerProfileImageURL());
                        i.putExtra("createddate", tweet.getCreatedAt());

                        MediaEntity[] mediaEntity = tweet.getMediaEntities();

                        // Only the first media entity's URL is passed, and only when it is
                        // non-empty.
                        if (mediaEntity != null && mediaEntity.length > 0 &&
                                !TextUtils.isEmpty(mediaEntity[0].getMediaURL())) {
                            i.putExtra("media", mediaEntity[0].getMediaURL());
                        }

                        startActivity(i);
                    }
                } catch (Exception e) {

                }
            }
        });

        retryErrorView.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                new LoadInitialTweetsTask().execute();
            }
        });
    }

    public void setEmptyViews() {
        setErrorView();
    }

    private void refreshTopList() {
        new RefreshTopTweetTask().execute();
    }

    @Override
    public void createList() {
        showProgress();
        // On first use this sets max id -1; once older pages have loaded it is the oldest fetched
        // tweet id.
        bottomQuery.maxId(allTweetMaxId);

        // When no search term is stored, neither query gets new text here.
        if (!TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_SEARCH_TERM, EventEdgeApplication.EVENT_ID)) ) {
            try {
                JSONArray jsonArray = new JSONArray(SocialSettings.getString(Constants.TWITTER_SEARCH_TERM,EventEdgeApplication.EVENT_ID));

                StringBuilder buffer = new StringBuilder();
                // Terms are joined with " OR ", e.g. ["food","wine","expo"] becomes "food OR wine
                // OR expo".
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (i > 0) {
                        buffer.append(" OR ");
                    }
                    buffer.append(jsonArray.get(i));
                }

                bottomQuery.setQuery(buffer.toString());
                topQuery.setQuery(buffer.toString());
            } catch (JSONException e) {
                // With malformed JSON both queries keep whatever text they already had.
                e.printStackTrace();
            }
        }

        // If tweets are already held, as when the view is recreated, they are shown again without
        // a network call.
        if(currentTweetList != null && currentTweetList.size()>0){
            refreshLayout.setRefreshing(false);
            adapter.setList(currentTweetList);
            listView.setAdapter(adapter);
            hideProgress();
        }else{
            new LoadInitialTweetsTask().execute();
        }

    }

    /**
     * Show loading progress
     */
    private void showProgress() {
        refreshLayout.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Hide loading progress
     */
    private void hideProgress() {
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Show the error view only when there are no tweets
     */
    private void checkForEmptyList() {
        if (currentTweetList != null && currentTweetList.size() > 0) {
            errorView.setVisibility(View.GONE);
        } else {
            errorView.setVisibility(View.VISIBLE);
        }
    }

    private void setErrorView() {
        ((ImageView) errorView.findViewById(R.id.img_blank)).setImageResource(R.drawable.blank_twitter_indicator);
        ((TextView) errorView.findViewById(R.id.txt_err)).setText(CommonsDAO.getModuleEmptyText(14, getString(R.string.no_entries)));
    }

    @Override
    public void onImageDownload(final int fieldIndex) {
        // onImageDownload can come from outside the UI thread, so the refresh is posted to the
        // Handler made in the constructor and runs on that handler's looper.
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    private class LoadInitialTweetsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgress();
            retryErrorView.hideError();
        }

        @Override
        protected Integer doInBackground(Void... params) {

            // Status codes: 200 success, -1 any failure while searching, -1000 no Twitter client
            // available.
            int status;
            try{

                try {
                    twitter = TwitterAuthActivity.getTwitter(getActivity());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (twitter == null) {
                    status = -1000;
                } else {
                    // The search uses bottomQuery, so on later calls it is limited by the max id
                    // that createList applied.
                    allqueryResult = twitter.search(bottomQuery);
                    currentTweetList = (ArrayList<twitter4j.Status>) allqueryResult.getTweets();
                    status = 200;
                }

            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
            }
            return status;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The fragment may have been detached or left its activity while the search ran, so no
            // views are touched then.
            if (isDetached() || getActivity() == null) return;
            hideProgress();
            // The empty-state check runs first; on failure the error view is hidden again so only
            // the retry view shows.
            checkForEmptyList();

            if (result == 200) {
                refreshLayout.setEnabled(true);
                // Paging is enabled only when more than 10 tweets arrived, e.g. 10 tweets leave it
                // off and 11 turn it on.
                listView.setHasMoreItems(currentTweetList.size() <= 10 ? false : true);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();

            } else {
                listView.setHasMoreItems(false);
                errorView.setVisibility(View.GONE);
                refreshLayout.setEnabled(false);
                // -1 is shown as an offline error with retry; -1000 tells the user no Twitter key
                // is configured.
                if (result == -1) {
                    retryErrorView.showOfflineError();
                } else if (result == -1000) {
                    retryErrorView.showError(R.drawable.ic_error_unknown, R.string.twitter_err_key_not_set);
                }
            }
        }

    }

    private class RefreshTopTweetTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (isDetached() || getActivity() == null) return;
            checkForEmptyList();
            refreshLayout.setRefreshing(false);
            if (result == 200) {

                if (allqueryResult != null) {
                    // Prepending n tweets pushes the former first tweet to index n, so selecting n
                    // keeps it where the user was reading, e.g. 3 new tweets select row 3.
                    int pos = (allqueryResult.getTweets().size());
                    if (pos > 0) {
                        listView.setSelection(allqueryResult.getTweets().size());
                    }
                }
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();

            } else {
                CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int status;
            try {
                if (currentTweetList != null) {
                    // The since-id is the newest shown tweet, so only later tweets come back.
                    topQuery.setSinceId(currentTweetList.get(0).getId());
                }

                allqueryResult = twitter.search(topQuery);
                // New tweets go at the front, keeping the list newest first.
                currentTweetList.addAll(0, allqueryResult.getTweets());

                status = 200;

            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
            }
            return status;
        }
    }

    private class RefreshFromBottom extends AsyncTask<Void, Void, Integer> {

        /**
         * True for footer paging, false for a bottom swipe or retry tap; it decides scrolling and
         * how the end of results is announced.
         */
        private final boolean autoload;
        /**
         * List size before appending, so the first new tweet's index can be scrolled to
         * afterwards.
         */
        private int oldCount;

        RefreshFromBottom(boolean autoload) {
            this.autoload = autoload;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!autoload) {
                listView.smoothScrollToPosition(currentTweetList.size());
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {

            int statusCode;
            // With no tweets there is no oldest id to page from, so the run reports 404 without a
            // search.
            if (currentTweetList != null && currentTweetList.size() > 0) {

                Query bottomQueryTemp;

                try {
                    oldCount = currentTweetList.size();
                    // maxId changes bottomQuery itself to the oldest shown tweet's id, and later
                    // pages start from the new value.
                    bottomQueryTemp = bottomQuery.maxId(currentTweetList.get(currentTweetList.size()-1).getId());
                    ArrayList<twitter4j.Status> addtweet = (ArrayList<twitter4j.Status>) twitter.search(bottomQueryTemp).getTweets();

                    if(addtweet != null && addtweet.size() > 0 ) {

                        // Recorded before duplicate removal, so it is the oldest tweet in this
                        // page.
                        allTweetMaxId = addtweet.get(addtweet.size()-1).getId();

                        // maxId is inclusive, so the first result may repeat the last shown tweet
                        if(currentTweetList.get(currentTweetList.size() - 1).hashCode() == addtweet.get(0).hashCode() ){
                            addtweet.remove(0);
                        }
                        currentTweetList.addAll(addtweet);
                    }
                    // When the page held only the repeated tweet, the list becomes empty after
                    // removal and the run reports 404, e.g. a one-item page with that tweet means
                    // no older tweets remain.
                    if (addtweet != null && addtweet.size() > 0) {
                        statusCode = 200;
                    } else {
                        statusCode = 404;
                    }

                } catch (TwitterException e) {
                    e.printStackTrace();
                    statusCode = -1;
                }

            } else {
                statusCode = 404;
            }

            return statusCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(getActivity() == null) {

                return;
            }
            // A 404 while offline is treated as a failure, so the user gets the retry view instead
            // of an end-of-results message.
            if (result == 404 && !NetworkUtil.isOnline(getActivity())) {
                result = -1;
            }

            if (result == 200) {
                listView.setHasMoreItems(true);
                adapter.setList(currentTweetList);
                adapter.notifyDataSetChanged();
                checkForEmptyList();
                // After a manual load the list scrolls to the first appended tweet, at index
                // oldCount.
                if (!autoload && currentTweetList.size() > oldCount) {
                    listView.smoothScrollToPosition(oldCount);
                }
            } else if (result == -1) {
                listView.showRetryView();
                CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
            } else if (result == 404) {
                listView.setHasMoreItems(false);
                if (autoload) {
                    CommonUtil.showToast(getActivity(), getString(R.string.twitter_end_of_result));
                } else {
                    // The go-to-top action is offered only when the list has more than 15 rows.
                    if(listView.getCount()> 15){
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result),
                                getString(R.string.twitter_end_of_result_go_top), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        listView.smoothScrollToPosition(0);
                                    }
                                });
                    }else{
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result));
                    }
                }
            }
        }
    }
}
