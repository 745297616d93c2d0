/*
 * Shows the members of one team in a list. onActivityCreated reads the team id from the team_id
 * argument in init, then starts LoadMembers to fetch the members through GamificationTeamAPI. On a
 * 200 code the returned array replaces the adapter's data; any other code shows an error snackbar
 * built from the response. Each row shows the name, points, a picture loaded from a base URL plus
 * the member's pic file, and a creator label for admins.
 */
package com.ralnevel.android.eventedge.gamification.team;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseCustomListFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class TeamMembersListFragment extends BaseCustomListFragment {
    public static final String TAG = TeamMembersListFragment.class.getSimpleName();
    private MembersAdapter adapter;
    /**
     * Read from the team_id argument; stays null when the fragment has no arguments, and is passed
     * to the API as it is.
     */
    private String teamId;
    /**
     * Base URL plus the member-image path; each member's pic file name is appended to it.
     */
    private String imageUrl;

    public TeamMembersListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The instance is retained across configuration changes, but onActivityCreated still runs
        // for the new activity, so init and the fetch run again then.
        setRetainInstance(true);
        init();

        new LoadMembers().execute();
    }

    /*-------------------------------------------- ** Fragment Methods ** ----------------------------------------- */
    private void init() {

        // Starts shown; LoadMembers hides the list in onPreExecute and shows it again in
        // onPostExecute.
        setListShownNoAnimation(true);
        imageUrl = UrlUtil.EE_BASE_URL + getString(R.string.team_member_image_base_path);
        ListView listView = getListView();
        // Empty array until LoadMembers delivers the members.
        adapter = new MembersAdapter(getActivity(), null);

        listView.setAdapter(adapter);

        listView.setOnItemClickListener(itemClickListener);
        // Together with the empty click listener below, this leaves rows with no tap action and no
        // highlight.
        listView.setSelector(android.R.color.transparent);

        if (getArguments() != null) {
            teamId = getArguments().getString("team_id");
        }

        setEmptyViewToListFragment(getString(R.string.team_empty_member_records), R.drawable.blank_team_indicator);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        }
    };

    /**
     * Fetches the members of teamId off the UI thread; the response is kept in resultJSON so
     * onPostExecute can build an error message from it.
     */
    private class LoadMembers extends AsyncTask<String, Void, Integer> {

        private JSONObject resultJSON;
        private JSONArray members;

        @Override
        protected Integer doInBackground(String... params) {

            resultJSON = GamificationTeamAPI.getMembersList(teamId);
            // optInt gives 0 for a missing code, which is reported as an error.
            int status = resultJSON.optInt("code");
            if (status == 200) {
                JSONArray array = resultJSON.optJSONArray("members");
                // On status 200 the members array is kept here; it is swapped into the adapter and
                // the list told to redraw in onPostExecute, on the UI thread.
                members = array;
            }

            return status;
        }


        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // Nothing is shown after cancel or once the fragment has left its activity.
            if (isCancelled() || getActivity() == null)
                return;

            setListShown(true);

            if (result == 200) {
                // setList turns a null array, from a 200 response without members, into an empty
                // one, so getCount stays valid and the empty view can show.
                adapter.setList(members);
                adapter.notifyDataSetChanged();
            } else {
                // Any non-200 code keeps the current rows and only shows a snackbar built from the
                // response.
                ErrorsDAO.showSnackbarError(getContext(), getListView(), resultJSON);

            }
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the list while the request runs.
            setListShownNoAnimation(false);
        }
    }

    /*------------------------------------------------ ** Adapter ** ---------------------------------------------- */

    private class MembersAdapter extends BaseAdapter {
        /**
         * Never null: the constructor and setList both replace null with an empty array, so
         * getCount needs no null check.
         */
        private JSONArray memberArray = null;
        private LayoutInflater inflater;

        MembersAdapter(Context context, JSONArray jsonArray) {
            this.inflater = LayoutInflater.from(context);
            if (jsonArray == null)
                memberArray = new JSONArray();
            else
                memberArray = jsonArray;
        }

        @Override
        public int getCount() {
            return memberArray.length();
        }

        @Override
        public JSONObject getItem(int position) {
            return memberArray.optJSONObject(position);
        }

        @Override
        public long getItemId(int position) {
            JSONObject jsonObject = memberArray.optJSONObject(position);
            return (jsonObject != null) ? jsonObject.optLong("id") : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder;


            if (convertView == null) {
                convertView = inflater.inflate(R.layout.team_member_item, null);

                viewHolder = new ViewHolder();
                viewHolder.iv_image = convertView.findViewById(R.id.iv_userPic);
                viewHolder.txtName = convertView.findViewById(R.id.txt_name);
                viewHolder.text_points = convertView.findViewById(R.id.text_points);
                viewHolder.txt_creator = convertView.findViewById(R.id.txt_creator);

                viewHolder.iv_image.setDefaultImageResId(R.drawable.default_people);
                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Set on every bind, along with the URL below, because recycled rows would otherwise
            // keep the previous member's picture.
            viewHolder.iv_image.setDefaultImageResId(R.drawable.default_people);
            JSONObject memebers = getItem(position);
            if (memebers != null) {
                viewHolder.txtName.setText(memebers.optString("nm"));
                // An empty pic passes a null URL rather than the bare base path; otherwise pic
                // a.jpg, for example, loads imageUrl followed by a.jpg.
                if (TextUtils.isEmpty(memebers.optString("pic"))) {
                    viewHolder.iv_image.setImageUrl(null, EventEdgeApplication.mImageLoader);
                } else {
                    viewHolder.iv_image.setImageUrl(imageUrl + memebers.optString("pic"), EventEdgeApplication.mImageLoader);
                }

                viewHolder.text_points.setText(memebers.optString("points"));

                // Admins get the creator label; the else branch hides it again for recycled rows.
                if (CommonUtil.toBoolean(memebers.optString("is_admin"))) {
                    viewHolder.txt_creator.setText(getString(R.string.team_creator_lable));
                    viewHolder.txt_creator.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.txt_creator.setVisibility(View.GONE);
                }


            }
            return convertView;
        }

        public void setList(JSONArray array) {
            memberArray = (array != null) ? array : new JSONArray();
        }

        private class ViewHolder {
            RoundedImageView iv_image;
            TextView txtName, text_points, txt_creator;
        }
    }
}
