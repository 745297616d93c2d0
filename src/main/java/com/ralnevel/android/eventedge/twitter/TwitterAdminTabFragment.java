/*
 * Shows the user timeline of the account named by the TWITTER_ADMIN_TERM setting in a
 * swipe-to-refresh, pageable list and opens a detail screen for a tapped tweet. Three AsyncTasks
 * share currentTweetList, allTweetMaxId and the twitter client. LoadInitialTweetsTask replaces the
 * list and creates the client. RefreshFromBottom appends older pages and RefreshTopTweetTask
 * prepends newer tweets, and both reuse that client. Each task returns an integer status that its
 * onPostExecute turns into list updates, a retry view, a snackbar or a toast.
 */
package com.ralnevel.android.eventedge.twitter;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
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
import com.ralnevel.android.eventedge.util.SocialSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import java.net.UnknownHostException;

import twitter4j.MediaEntity;
import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterAdminTabFragment extends BaseFragment implements TwitterActivity.TwitterUpdater {

  private PageListView listView;
  private ErrorView errorView;
  private RetryErrorView retryErrorView;
  private TweetListAdapter adapter;
  /**
   * Null until the first successful load. The initial task replaces it, both refresh tasks grow it
   * in place, and item clicks index into it.
   */
  private ResponseList<twitter4j.Status> currentTweetList;
  private SwipyRefreshLayout refreshLayout;
  /**
   * Assigned only in LoadInitialTweetsTask, so the refresh tasks rely on an earlier initial load
   * having set it.
   */
  private Twitter twitter;
  private ProgressBar progressBar;

  /**
   * Id of the last tweet in currentTweetList, passed as the max id for the next older page;
   * createList resets it to 0 along with the list.
   */
  private long allTweetMaxId = 0L;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflated without a parent, so the root gets explicit MATCH_PARENT layout params below.
    View v = inflater.inflate(R.layout.swipy_pager_list_layout, null);
    RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
    layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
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
    // init must run before createList, because createList calls notifyDataSetChanged on the
    // adapter that init creates.
    init();
    setErrorView();
    setLiteners();
    createList();
  }

  private void init() {
    adapter = new TweetListAdapter(getActivity(), false);
    listView.setAdapter(adapter);
    listView
        .setPagingableListener(new com.ralnevel.android.ui.PageListView.Pagingable() {
          @Override
          public void onLoadMoreItems() {
            // Passing true marks an automatic load: no scrolling before or after, and end of
            // results shows a toast instead of a snackbar.
            new RefreshFromBottom(true).execute();
          }
        });
  }

  private void setLiteners() {

    refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh(SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
          // With nothing loaded, a top pull does a full reload; the spinner is stopped at once
          // because createList shows its own progress bar.
          if (currentTweetList == null || currentTweetList.size() == 0) {
            createList();
            refreshLayout.setRefreshing(false);
          } else {
            // Fetch tweets newer than the first one in the list
            refreshTopList();
          }
        } else {

          // Re-enables paging that an earlier 404 result switched off, so a bottom pull can try
          // again.
          listView.setHasMoreItems(true);
          if (currentTweetList == null || currentTweetList.size() == 0) {
            new LoadInitialTweetsTask().execute();
          } else {
            new RefreshFromBottom(false).execute();
          }
          // The spinner is cleared immediately; the bottom tasks report through the list and
          // snackbars instead.
          refreshLayout.setRefreshing(false);
        }
      }
    });

    refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
        android.R.color.holo_green_dark, android.R.color.holo_red_dark);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {

        try {

          // Converts the adapter position to a list index, e.g. with one header view, tapped
          // position 3 becomes index 2.
          position = position - listView.getHeaderViewsCount();

          // Rows past the data, such as a footer, open nothing.
          if (position < currentTweetList.size()) {

            twitter4j.Status tweet = currentTweetList.get(position);

            Intent intent = new Intent(getActivity(), TweetDetailActivity.class);
            intent.putExtra("tweetid", tweet.getId());
            intent.putExtra("userscreenname", tweet.getUser().getScreenName());
            intent.putExtra("username", tweet.getUser().getName());
            intent.putExtra("tweetsource", tweet.getSource());
            intent.putExtra("tweettext", tweet.getText());
            intent.putExtra("imageurl", tweet.getUser().getBiggerProfileImageURL());
            intent.putExtra("createddate", tweet.getCreatedAt());
            MediaEntity[] mediaEntity = tweet.getMediaEntities();

            // Only the first media entity's URL is passed, and only when it is non-empty.
            if (mediaEntity != null && mediaEntity.length > 0
                && !TextUtils.isEmpty(mediaEntity[0].getMediaURL())) {
              intent.putExtra("media", mediaEntity[0].getMediaURL());
            }
            startActivity(intent);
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

  private void refreshTopList() {
    new RefreshTopTweetTask().execute();
  }

  @Override
  public void createList() {

    showProgress();
    // Clearing the list and resetting the max id makes paging restart from the newest page.
    if (currentTweetList != null && currentTweetList.size() > 0) {
      currentTweetList.clear();
      allTweetMaxId = 0;
    }
    adapter.notifyDataSetChanged();
    // With no account term set, nothing loads and progress is hidden; showProgress already hid the
    // error view, so the empty list shows no blank indicator.
    if (!TextUtils.isEmpty(SocialSettings.getString(Constants.TWITTER_ADMIN_TERM,
        EventEdgeApplication.EVENT_ID))) {
      new LoadInitialTweetsTask().execute();
    } else {
      hideProgress();
    }
  }

  private void checkForEmptyList() {

    if (currentTweetList != null && currentTweetList.size() > 0) {
      errorView.setVisibility(View.GONE);
    } else {
      errorView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * An UnknownHostException cause gives -1, which is shown as offline; any other exception gives
   * -100, shown as the protected-tweets error.
   */
  private int handleException(Exception e) {

    if (e.getCause() instanceof UnknownHostException) {
      return -1;
    }
    return -100;
  }

  private void showProgress() {
    // hideProgress restores the list but leaves the error view for checkForEmptyList to decide.
    refreshLayout.setVisibility(View.GONE);
    errorView.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
  }

  private void hideProgress() {
    refreshLayout.setVisibility(View.VISIBLE);
    progressBar.setVisibility(View.GONE);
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
      int status;
      try {
        // If obtaining the client fails, the field keeps its earlier value; on a first run it
        // stays null and the status becomes -1000.
        twitter = TwitterAuthActivity.getTwitter(getActivity());
      } catch (Exception e) {
        e.printStackTrace();
      }

      try {
        if (twitter != null) {
          // The first page is fetched without Paging, so it starts from the newest tweets.
          currentTweetList =
              twitter.getUserTimeline(SocialSettings.getString(Constants.TWITTER_ADMIN_TERM,
                  EventEdgeApplication.EVENT_ID));
          if (currentTweetList != null && currentTweetList.size() > 0) {
            Log.d("TwitterTest", currentTweetList.toString());
            allTweetMaxId = currentTweetList.get(currentTweetList.size() - 1).getId();
          }
          status = 200;
        } else {
          status = -1000;
        }
      } catch (Exception e) {
        e.printStackTrace();
        status = handleException(e);
      }
      return status;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);

      if (!isDetached() && getActivity() != null) {
        hideProgress();
        checkForEmptyList();
        if (result.intValue() == 200) {
          refreshLayout.setEnabled(true);
          // Paging is enabled only for a page of more than 10 tweets, e.g. 20 enables it and 8
          // disables it.
          listView.setHasMoreItems((currentTweetList.size() > 10));
          adapter.setList(currentTweetList);
          adapter.notifyDataSetChanged();
        } else {
          listView.setHasMoreItems(false);
          // Hidden so that only the retry view shows the failure.
          errorView.setVisibility(View.GONE);
          refreshLayout.setEnabled(false);
          if (result == -1) {
            retryErrorView.showOfflineError();
          } else if (result == -100) {
            retryErrorView.showError(R.drawable.ic_tweet_protected, R.string.twitter_err_protected_tweet);
          } else if (result == -1000) {
            retryErrorView.showError(R.drawable.ic_error_unknown, R.string.twitter_err_key_not_set);
          }
        }
      }
    }
  }

  /**
   * autoload is true when the list's paging listener triggers the load and false for a bottom pull
   * gesture.
   */
  private class RefreshFromBottom extends AsyncTask<Void, Void, Integer> {

    private int oldCount;
    private boolean autoload;

    RefreshFromBottom(boolean load) {
      autoload = load;
    }

    @Override
    protected void onPreExecute() {
      super.onPreExecute();
      if (!autoload) {
        // Scrolls to the end so the user sees the rows being loaded below.
        listView.smoothScrollToPosition(currentTweetList.size());
      }
    }

    @Override
    protected Integer doInBackground(Void... params) {
      // 404 is also returned without a request when nothing is loaded yet.
      int status = 404;
      if (currentTweetList != null && currentTweetList.size() > 0) {
        try {
          // Remembered so a bottom pull can scroll to the first new row afterwards.
          oldCount = currentTweetList.size();
          Paging paging = new Paging();
          paging.setMaxId(allTweetMaxId);
          ResponseList<twitter4j.Status> addtweet = twitter.getUserTimeline(SocialSettings.getString(Constants.TWITTER_ADMIN_TERM,
                  EventEdgeApplication.EVENT_ID), paging);
          if (addtweet != null && addtweet.size() > 0) {

            allTweetMaxId = addtweet.get(addtweet.size() - 1).getId();
            // The max id is inclusive, so the last known tweet may come back again
            if (currentTweetList.get(currentTweetList.size() - 1).hashCode() == addtweet.get(0)
                .hashCode()) {
              addtweet.remove(0);
            }
            currentTweetList.addAll(addtweet);
          }
          // Evaluated after the duplicate is removed, so a page holding only the already-known
          // tweet yields 404 and ends paging.
          status = (addtweet != null && addtweet.size() > 0) ? 200 : 404;
        } catch (TwitterException e) {
          e.printStackTrace();
          status = -1;
        }
      }
      return status;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);
      if (getActivity() != null) {
        if (result.intValue() == 200) {
          listView.setHasMoreItems(true);
          adapter.setList(currentTweetList);
          adapter.notifyDataSetChanged();
          checkForEmptyList();

          if (!autoload) {
            // Scrolls to the first appended row, e.g. 20 old rows plus 19 new scrolls to position
            // 20.
            if (currentTweetList.size() > oldCount) {
              listView.smoothScrollToPosition(oldCount);
            }
          }

        } else if (result.intValue() == -1) {
          listView.showRetryView();
          CommonUtil.showSnackbar(getActivity(), listView,
                  getString(R.string.err_msg_no_internet));
        } else if (result.intValue() == 404) {
          listView.setHasMoreItems(false);
          if (!autoload) {
            // Above 15 rows, the end-of-results snackbar gets an action that scrolls back to the
            // top.
            if (listView.getCount() > 15) {
              CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result),
                  getString(R.string.twitter_end_of_result_go_top),
                  new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                      listView.smoothScrollToPosition(0);
                    }
                  });
            } else {
              CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.twitter_end_of_result));
            }
          } else {
            CommonUtil.showToast(getActivity(), getString(R.string.twitter_end_of_result));
          }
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
    protected Integer doInBackground(Void... params) {
      int status = -1;
      try {
        Paging paging = new Paging();
        if (currentTweetList != null) {
          // Asks only for tweets newer than the first list element and inserts them at index 0,
          // keeping newest first.
          paging.setSinceId(currentTweetList.get(0).getId());
          currentTweetList.addAll(0, twitter.getUserTimeline(SocialSettings.getString(Constants.TWITTER_ADMIN_TERM,
                  EventEdgeApplication.EVENT_ID), paging));
        } else {
          // Without a list, the timeline is fetched with empty paging and becomes the list.
          currentTweetList = twitter.getUserTimeline(SocialSettings.getString(Constants.TWITTER_ADMIN_TERM,
                  EventEdgeApplication.EVENT_ID), paging);
          adapter.setList(currentTweetList);
        }
        status = 200;
      } catch (Exception e) {
        e.printStackTrace();
        // Any failure here is reported with the same no-internet snackbar.
        status = -1;
      }
      return status;
    }

    @Override
    protected void onPostExecute(Integer result) {
      super.onPostExecute(result);

      if (!isDetached() && getActivity() != null) {
        checkForEmptyList();
        // Stops the spinner that the top pull started, whether or not the fetch succeeded.
        refreshLayout.setRefreshing(false);
        if (result.intValue() == 200) {
          adapter.setList(currentTweetList);
          adapter.notifyDataSetChanged();
        } else {
          CommonUtil.showSnackbar(getActivity(), listView,
                  getString(R.string.err_msg_no_internet));
        }
      }
    }
  }

  /**
   * Sets the image and text of the empty-state view once; checkForEmptyList only toggles its
   * visibility.
   */
  private void setErrorView() {
    ImageView img = (ImageView) errorView.findViewById(R.id.img_blank);
    img.setImageResource(R.drawable.blank_twitter_indicator);
    TextView tv = (TextView) errorView.findViewById(R.id.txt_err);
    tv.setText(CommonsDAO.getModuleEmptyText(14, getString(R.string.no_entries)));
  }
}
