/*
 * Shows a paged list of chat groups fetched with GroupChatAPI.getGroupList using the type "U",
 * with a nextPage cursor kept in the adapter and an optional search query. Each load is a
 * FetchUserGroup task started by the first New load, a top or bottom swipe, the list's load-more
 * callback, a retry tap, a search or an OK result from the group screen. onPostExecute replaces or
 * appends rows, decides whether more pages exist, and chooses between the empty view, the offline
 * view and the error view. fetchUserGroup holds the running task until it finishes, and the swipe
 * listener checks it to ignore swipes during a fetch.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants.Load;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends BaseFragment {

    public static final String TAG = UserListFragment.class.getSimpleName();
    private static final int MAX = 7;
    private UserGroupAdapter adapter;
    private String query;
    private FetchUserGroup fetchUserGroup;
    private PageListView listView;
    private ProgressBar progressBar;
    private ErrorView errorView;
    private SwipyRefreshLayout refreshLayout;
    private String moduleName;
    /**
     * Request code for the group screen; onActivityResult reloads only for this code with
     * RESULT_OK.
     */
    private int REQ_EDIT_GROUP = 101;
    private RetryErrorView retryErrorView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout params are set by hand on the next
        // line.
        View v = inflater.inflate(R.layout.common_swipe_list_layout, null);

        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        refreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipe_container);
        errorView = (ErrorView) v.findViewById(R.id.errorView);
        listView = (PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(true);
        // The host activity must be a BaseActivity, or this cast throws.
        moduleName = ((BaseActivity) getActivity()).getModuleName();

        adapter = new UserGroupAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        setListeners();
        setErrorView();
        showProgress();
        refreshFromTop(Load.New);
    }

    private void showProgress() {
        // Unlike hideProgress, this leaves the empty view as it is; search hides it separately.
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        // Also stops the swipe spinner, since New loads and swipe loads both finish through here.
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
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
        if (fetchUserGroup != null) {
            fetchUserGroup.cancel(true);
        }
    }

    public void refreshBottomList() {
        // Uses the current nextPage cursor and does not check for a running task; the swipe
        // listener does that check before calling here.
        fetchUserGroup = new FetchUserGroup(Load.Bottom);
        fetchUserGroup.execute();
    }

    public void refreshFromTop(Load load) {

        fetchUserGroup = new FetchUserGroup(load);
        fetchUserGroup.execute();
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hides the retry view first so that the spinner from the New load is what the
                // user sees.
                retryErrorView.hideError();
                refreshFromTop(Load.New);
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A swipe during a fetch only stops its spinner; swipes work again once
                // onPostExecute clears fetchUserGroup.
                if (fetchUserGroup != null) {
                    refreshLayout.setRefreshing(false);
                } else {
                    if (direction == SwipyRefreshLayoutDirection.TOP) {
                        refreshFromTop(Load.Top);
                    } else {
                        refreshBottomList();
                    }
                }
            }
        });

        listView.setPagingableListener(new PageListView.Pagingable() {
            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark, android.R.color.holo_green_dark,
                android.R.color.holo_red_dark);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Rows outside the adapter, such as a footer added by the list, report an id of -1
                // through ListView's header and footer wrapper; adapter rows report their group_id
                // or 0.
                if (id >= 0) {
                    JSONObject jsonObject = adapter.getItem(position);
                    try {
                        jsonObject.put("group_type", "G");
                        jsonObject.put("row_id", jsonObject.optString("group_id"));
                        jsonObject.put("row_title", jsonObject.optString("group_name"));
                        // optString gives "" when visibility is absent, so the key is always
                        // present in the data passed on.
                        jsonObject.put("visibility", jsonObject.optString("visibility"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Intent intent = new Intent(getActivity(), TopicDetailActivity.class);
                    intent.putExtra("arg_data", jsonObject.toString());
                    intent.putExtra("extra_feature_id", 46);
                    // Started through the host activity with REQ_EDIT_GROUP.
                    getActivity().startActivityForResult(intent, REQ_EDIT_GROUP);
                }
            }
        });
    }

    public void search(String query) {
        this.query = query;
        // Clears both the empty view and the error view before the new results decide which one to
        // show.
        errorView.setVisibility(View.GONE);
        retryErrorView.hideError();
        refreshFromTop(Load.New);
    }

    private class FetchUserGroup extends AsyncTask<String, Void, JSONObject> {

        private Load load;
        int newCount;
        private JSONArray array;

        FetchUserGroup(Load l) {
            load = l;
        }

        @Override
        protected JSONObject doInBackground(String... urls) {
            // The "U" type and the current query go with every page request, together with the
            // cursor from the last non-empty page.
            JSONObject resultJSON = GroupChatAPI.getGroupList(load, adapter.nextPage, query, "U");
            if (resultJSON.optInt("code") == 200) {
                array = resultJSON.optJSONArray("groups");
            }
            return resultJSON;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            hideProgress();
            refreshLayout.setRefreshing(false);
            // Paging is switched off first and turned back on below only when a full page arrives.
            listView.setHasMoreItems(false);
            retryErrorView.hideError();
            if (isCancelled() || getActivity() == null) {
                return;
            }

            if (result.optInt("code") == 200) {
                if (array != null) {
                    newCount = array.length();
                    if (load == Load.Bottom) {
                        adapter.appendList(array);
                    } else {
                        adapter.setList(array);
                    }
                }

                if (newCount > 0) {
                    // The cursor moves forward only on a non-empty page, so an empty page keeps
                    // the old cursor.
                    adapter.nextPage = result.optString("next");
                    // A page of fewer than 10 rows counts as the last one; for example, 7 rows
                    // stop paging, while 10 rows allow another load.
                    if (newCount < 10) {
                        listView.setHasMoreItems(false);
                    } else {
                        listView.setHasMoreItems(true);
                    }
                } else {
                    // An empty Bottom page shows a no-more-data message; an empty New load clears
                    // the list; an empty Top load matches neither branch and keeps the rows
                    // already shown.
                    if (load == Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_no_more_data));

                    } else if (load == Load.New) {
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    }
                }
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }
            } else {
                // A code of -1 is handled as no connection: the full offline view appears only
                // when nothing is listed, and the snackbar appears every time.
                if (result.optInt("code") == -1) {
                    if (adapter.getCount() == 0) {
                        retryErrorView.showOfflineError();
                    }
                    CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));
                    if (load == Load.Bottom) {
                        // For a failed Bottom load the list shows its own retry row so the page
                        // can be requested again.
                        listView.showRetryView();
                    }
                } else {
                    // Any other failure shows the error view with a message that ErrorsDAO derives
                    // from the response.
                    retryErrorView.showError(R.drawable.blank_user_group_indicator,ErrorsDAO.getErrorMessage(getActivity(), result));
                }
            }
            // Clearing this lets the swipe listener start new fetches.
            fetchUserGroup = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only New loads show the full-screen spinner; Top and Bottom loads rely on the swipe
            // spinner.
            if (load == Load.New) {
                showProgress();
            }
        }
    }

    private class UserGroupAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        /**
         * Cursor for the next page, null before the first response; it is updated by onPostExecute
         * only when a page has rows.
         */
        private String nextPage = null;
        private JSONArray userGroupArray = null;

        UserGroupAdapter(Context context, JSONArray array) {
            inflater = LayoutInflater.from(context);

            if (array == null) {
                userGroupArray = new JSONArray();
            } else {
                this.userGroupArray = array;
            }
        }

        void appendList(JSONArray array) {
            // Appends each object to the existing array; entries that are not JSON objects throw
            // and are skipped by the empty catch.
            for (int i = 0; i < array.length(); i++) {
                try {
                    userGroupArray.put(array.getJSONObject(i));
                } catch (Exception ex) {
                }
            }
        }

        @Override
        public int getCount() {
            return userGroupArray == null ? 0 : userGroupArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return userGroupArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject jsonObject = userGroupArray.optJSONObject(position);
            // The row's group_id, or 0 when the row is missing, so the click listener's id >= 0
            // check still passes.
            return jsonObject != null ? jsonObject.optLong("group_id") : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.admin_group_item, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.txtAdminGroupName);
                convertView.setTag(holder);

            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject userGroup = getItem(position);
            if (userGroup != null) {
                holder.name.setText(userGroup.optString("group_name"));
                // Stores the group name on the row view under a second tag key, next to the
                // ViewHolder tag.
                convertView.setTag(com.facebook.R.id.homeAsUp, userGroup.optString("group_name"));
            }
            return convertView;
        }

        public void setList(JSONArray array) {
            this.userGroupArray = array;
        }

        private class ViewHolder {
            TextView name;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the list from the first page after the group screen returns OK for this request
        // code.
        if (REQ_EDIT_GROUP == requestCode && resultCode == Activity.RESULT_OK) {
            refreshFromTop(Load.New);
        }
    }
}
