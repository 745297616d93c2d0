/*
 * Shows a paged, searchable list of groups fetched through GroupChatAPI.getGroupList with type
 * "A", and opens a group's topics when a row is tapped. Each load runs as a new FetchAdminGroup
 * task held in fetchAdminGroup. That reference also serves as the busy flag: it is set when a load
 * starts and cleared at the end of onPostExecute. The adapter holds the rows and the next-page
 * token, which the task reads in the background and rewrites on success. The current search text
 * lives in the query field and is sent with every later load until search is called again.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Context;
import android.content.Intent;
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
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.ErrorView;
import com.ralnevel.android.ui.PageListView;
import com.ralnevel.android.ui.RetryErrorView;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdminListFragment extends BaseFragment {
    private static final int          MAX   = 7;
    public static final  String       TAG   = AdminListFragment.class.getSimpleName();
    /**
     * Request code for TopicListActivity. The row click starts it through getActivity(), so the
     * result reaches GroupChatActivity.onActivityResult, which reloads this list on RESULT_OK for
     * any code other than its add-group one.
     */
    private int REQ_TOPIC = 1;
    private SwipyRefreshLayout refreshLayout;
    private RetryErrorView     retryErrorView;
    private PageListView       listView;
    private AdminGroupAdapter adapter;
    /**
     * Task for the load now running, or null when idle; the swipe listener drops a new swipe while
     * this is set.
     */
    private FetchAdminGroup fetchAdminGroup;
    private String moduleName;
    /**
     * Search text passed to every load; it becomes null when the host clears the search box.
     */
    private String query;
    private ProgressBar progressBar;
    private ErrorView errorView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.common_swipe_list_layout, null);
        RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.root);
        // The view was inflated without a parent and so has no layout params of its own; it is
        // given params that fill the parent.
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT));

        refreshLayout = (SwipyRefreshLayout) v
                .findViewById(R.id.swipe_container);

        retryErrorView = (RetryErrorView) v.findViewById(R.id.offlineView);
        errorView = (ErrorView) v.findViewById(R.id.errorView);

        listView = (PageListView) v.findViewById(R.id.listView);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment instance, with its fields, is kept across configuration changes instead of
        // being recreated.
        setRetainInstance(true);

        // The host must be a BaseActivity, or this cast throws.
        moduleName = ((BaseActivity) getActivity()).getModuleName();

        adapter = new AdminGroupAdapter(getActivity(), null);
        listView.setAdapter(adapter);

        setListeners();
        setErrorView();
        // The spinner is shown before the first load. onPreExecute shows it again for New loads,
        // and onPostExecute hides it.
        showProgress();
        refreshFromTop(Constants.Load.New);
    }

    private void showProgress() {
        // The whole swipe container, list included, is hidden while the spinner is up, so a full
        // reload can't be swiped during its run.
        refreshLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgress() {
        refreshLayout.setRefreshing(false);
        refreshLayout.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    private void setErrorView() {
        ImageView img = (ImageView) errorView.findViewById(R.id.img_blank);
        img.setImageResource(R.drawable.blank_user_group_indicator);

        TextView err = (TextView) errorView.findViewById(R.id.txt_err);
        // The empty-list text is looked up with id 46, the same id the host passes to
        // setModuleNameByFeature, together with R.string.no_entries.
        err.setText(CommonsDAO.getModuleEmptyText(46, getString(R.string.no_entries)));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A cancelled AsyncTask skips onPostExecute, so a late result never touches the views of a
        // destroyed fragment. Passing true also interrupts the running network call.
        if (fetchAdminGroup != null) {
            fetchAdminGroup.cancel(true);
        }
    }

    /**
     * Asks for the next page. If the adapter holds no next-page token, the task turns this into a
     * New load.
     */
    public void refreshBottomList() {
        fetchAdminGroup = new FetchAdminGroup(Constants.Load.Bottom);
        fetchAdminGroup.execute();
    }

    public void refreshFromTop(Constants.Load load) {
        fetchAdminGroup = new FetchAdminGroup(load);
        fetchAdminGroup.execute();
    }

    private void setListeners() {
        retryErrorView.setOnRetryListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                retryErrorView.hideError();
                refreshFromTop(Constants.Load.New);
            }
        });

        // This footer retry is shown only after an offline Bottom load, and it requests the same
        // next page again.
        listView.setRetryListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryErrorView.hideError();
                refreshLayout.setRefreshing(false);
                refreshBottomList();
            }
        });

        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // A load is still running, because fetchAdminGroup is cleared only at the end of
                // onPostExecute. This swipe is dropped and its indicator stopped.
                if (fetchAdminGroup != null) {
                    refreshLayout.setRefreshing(false);
                    return;
                }

                // Pulling down reloads with a Top load, which replaces the rows. Pulling up loads
                // the next page and appends it.
                if (direction == SwipyRefreshLayoutDirection.TOP) {
                    refreshFromTop(Constants.Load.Top);
                } else {
                    refreshBottomList();
                }
            }
        });

        listView.setPagingableListener(new PageListView.Pagingable() {

            @Override
            public void onLoadMoreItems() {
                refreshBottomList();
            }
        });

        refreshLayout.setColorSchemeResources(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark, android.R.color.holo_red_dark);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Rows are the raw group JSON, and the whole object is passed to TopicListActivity
                // as a string extra.
                JSONObject jsonObject = adapter.getItem(i);
                Intent intent = new Intent(getActivity(), TopicListActivity.class);
                intent.putExtra("arg_data", jsonObject.toString());
                getActivity().startActivityForResult(intent, REQ_TOPIC);
            }
        });
    }

    public void search(String query) {
        // The text is kept for all later loads, both error views are cleared, and the list reloads
        // with a New load.
        this.query = query;
        errorView.setVisibility(View.GONE);
        retryErrorView.hideError();
        refreshFromTop(Constants.Load.New);
    }

    /**
     * Holds the group JSON rows plus nextPage, the paging token from the last non-empty response.
     * The fetch task reads and writes nextPage directly.
     */
    private class AdminGroupAdapter extends BaseAdapter {
        private String nextPage = null;
        private JSONArray adminGroupArray = null;
        private LayoutInflater inflater;

        AdminGroupAdapter(Context context, JSONArray jsonArray) {
            inflater = LayoutInflater.from(context);

            if (jsonArray == null) {
                adminGroupArray = new JSONArray();
            } else {
                adminGroupArray = jsonArray;
            }
        }

        void appendList(JSONArray array) {
            // Appends each element in order; an element that is not a JSON object is skipped
            // without notice.
            for (int i = 0; i < array.length(); i++) {
                try {
                    adminGroupArray.put(array.getJSONObject(i));
                } catch (Exception e) {
                }
            }
        }

        @Override
        public int getCount() {
            // adminGroupArray becomes null after setList(null) on an empty New load. The count is
            // then 0, so getItem is never asked for a row.
            return adminGroupArray == null ? 0 : adminGroupArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return adminGroupArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            // group_id is used as the row id, and 0 when the row or the field is missing.
            JSONObject jsonObject = adminGroupArray.optJSONObject(position);
            return jsonObject != null ? jsonObject.optLong("group_id") : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // The name view is looked up once per inflated row and cached in the tag; recycled
            // rows take it from there.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.admin_group_item, null);

                holder = new ViewHolder();

                holder.name = (TextView) convertView
                        .findViewById(R.id.txtAdminGroupName);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            JSONObject group = getItem(position);
            if(group != null) {
                holder.name.setText(group.optString("group_name"));
            }

            return convertView;
        }

        private class ViewHolder {
            TextView name;
        }

        public void setList(JSONArray group) {
            // Replaces the rows by reference. Null empties the list, and getCount then reports 0.
            adminGroupArray = group;
        }
    }

    /**
     * Runs one page load. The load value decides whether the results replace the list (New, Top)
     * or extend it (Bottom).
     */
    private class FetchAdminGroup extends AsyncTask<String, Void, JSONObject> {
        private Constants.Load load;
        private JSONArray array;
        /**
         * Stays 0 when the response has no groups array, and that case is then handled like an
         * empty page.
         */
        int newCount;

        FetchAdminGroup(Constants.Load load) {
            this.load = load;
        }

        @Override
        protected JSONObject doInBackground(String... arg0) {
            // Without a token there is no page to continue from, so Top or Bottom becomes New.
            // This runs after onPreExecute, so such a load gets no full-screen spinner.
            if (TextUtils.isEmpty(adapter.nextPage)) {
                load = Constants.Load.New;
            }

            JSONObject resultJSON = GroupChatAPI.getGroupList(load,
                    adapter.nextPage, query, "A");

            // Groups are parsed only for code 200; for any other code, array stays null.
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

            // Paging is switched off first and switched back on below only for a full page.
            listView.setHasMoreItems(false);

            retryErrorView.hideError();

            // Returns if the fragment has lost its activity, because the snackbars and getString
            // calls below need it.
            if (isCancelled() || getActivity() == null) {
                return;
            }

            int status = result.optInt("code");

            if (status == 200) {
                if (array != null) {
                    newCount = array.length();
                    // A Top load with an empty array still replaces the rows here, leaving the
                    // list empty.
                    if (load == Constants.Load.Bottom) {
                        adapter.appendList(array);
                    } else {
                        adapter.setList(array);
                    }

                    adapter.notifyDataSetChanged();
                }

                if (newCount > 0) {
                    // The token is taken only from a non-empty page, so an empty response keeps
                    // the previous token.
                    adapter.nextPage = result.optString("next");
                    // A page of 10 or more rows turns paging on. A page of 7 rows, for example,
                    // leaves paging off because the page was short.
                    if (newCount < 10) {
                        listView.setHasMoreItems(false);
                    } else {
                        listView.setHasMoreItems(true);
                    }
                } else {
                    // With no new rows, a New load drops the list to null, and a Bottom load tells
                    // the user there is nothing more.
                    if (load == Constants.Load.New) {
                        adapter.setList(null);
                        adapter.notifyDataSetChanged();
                    } else if (load == Constants.Load.Bottom) {
                        listView.setHasMoreItems(false);
                        CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_no_more_data));
                    }
                }
                // The empty view follows the adapter count, whatever kind of load ran.
                if (adapter.getCount() == 0) {
                    errorView.setVisibility(View.VISIBLE);
                } else {
                    errorView.setVisibility(View.GONE);
                }


            } else if (status == -1) {
                // -1 is handled as the offline code. The full-screen offline view appears only
                // when no rows are shown; otherwise the rows stay and a snackbar appears.
                if (adapter.getCount() == 0) {
                    retryErrorView.showOfflineError();
                }
                CommonUtil.showSnackbar(getActivity(), listView, getString(R.string.err_msg_no_internet));

                // A failed next-page load puts a retry footer on the list, which is handled by the
                // listener set in setListeners.
                if (load == Constants.Load.Bottom) {
                    listView.showRetryView();
                }
            } else {
                // Error

                retryErrorView.showError(R.drawable.blank_leaderboard_indicator, ErrorsDAO.getErrorMessage(getActivity(), result));
            }
            // Clearing the reference lets swipes start new loads again.
            fetchAdminGroup = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Only New loads hide the list behind the spinner. Top and Bottom loads keep the list
            // visible and use the swipe indicator.
            if (load == Constants.Load.New) {
                showProgress();
            }
        }
    }
}
