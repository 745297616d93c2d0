/*
 * Shows the signed-in user's gamification profile: name, email, picture and nickname above three
 * square badges for rank, total points and completed tasks, with a CompletedListFragment below.
 * onCreate inflates the layout into the base activity's middle area, sizes the badges, reads the
 * launch flag and fills the badges from JSON saved under the "getGamificationProfileData"
 * preference. It then calls loadUI, which styles the badges, starts a GetPoints background request
 * and installs the fragment. updatePoints applies both the saved JSON and the fresh response to
 * the same badge views, so the network result overwrites the saved values. Returning from the
 * profile editor with RESULT_OK runs loadUI again.
 */
package com.ralnevel.android.eventedge.gamification;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import org.json.JSONObject;

public class GamificationProfileActivity extends BaseActivity {

    /**
     * Request code passed to startActivityForResult in goToEditProfile and matched in
     * onActivityResult.
     */
    protected static final int REQUEST_EDITINFO = 12;
    /**
     * Intent extra key; when true, loadUI hides the name, email and picture block.
     */
    public static final String ARG_FromMyProfile = "isFromMyProfile";

    private View view;
    private RoundedImageView iv_userPic;
    private CustomTextView txt_fname;
    private CustomTextView txt_email;
    private CustomTextView txt_subTitle;
    private LinearLayout lyt_profileInfo;
    private CustomTextView txtTaskPoint, txtTaskPointTag, txtTotalPoint, txtTotalPointTag;
    private LinearLayout taskPointlyt, totalPointlyt, rankinglyt;
    private CustomTextView lblTaskUPTo, lblTaskPoint, lblTotalUPTo, lblTotalPoint, lblRankingUPTo, lblRankingPoint;
    /**
     * Set once per launch by getIntentExtras and read only by loadUI.
     */
    private boolean isFromProfile = false;
    private CustomTextView txtRankingPoint, txtRankingPointTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before findAllViews, because every view lookup goes through this inflated view.
        view = inflater.inflate(R.layout.gamification_profile, getMiddleContent());

        init();
        findAllViews();
        // Runs before loadUI so isFromProfile is already set when loadUI checks it.
        getIntentExtras();
        setBackButton();

        // Saved JSON fills the badges before the network reply arrives; if parsing fails the error
        // is only logged and the defaults from findAllViews stay.
        String savedProfileData = EventPreferenceUtil.getPreference("getGamificationProfileData", EventEdgeApplication.EVENT_ID);

        if (!TextUtils.isEmpty(savedProfileData)) {

            try {
                JSONObject jsonProfile = new JSONObject(savedProfileData);
                updatePoints(jsonProfile);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        loadUI();
    }

    private void init() {
        setModuleName(R.string.gamification_module_profile_title);
    }

    private void findAllViews() {

        txt_fname = (CustomTextView) view.findViewById(R.id.txt_fname);
        txt_subTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);
        txt_email = (CustomTextView) view.findViewById(R.id.txt_email);

        View rankingPoint = view.findViewById(R.id.rankingPoint);
        View totalPoint = view.findViewById(R.id.totalPoint);
        View taskPoint = view.findViewById(R.id.taskPoint);

        // Width of each point view: a third of the screen, capped at 175dp
        int totalPointWidth = DeviceUtil.getScreenWidth(this);
        // The badge width is a third of the screen minus 10dp, using integer division. For
        // example, 1080px at density 3 gives 1080/3 - 30 = 330px, which is under the 525px cap and
        // is kept. 2560px at density 2 gives 853 - 20 = 833px, which is capped to 350px.
        totalPointWidth = (totalPointWidth / 3) - DeviceUtil.convertDpToPixel(10, this);

        // Convert DP to pixel
        int defaultMaxWidth = DeviceUtil.convertDpToPixel(175, this);
        if (totalPointWidth > defaultMaxWidth) {
            totalPointWidth = defaultMaxWidth;
        }

        // Width and height are the same, so each badge is square; each badge gets its own params
        // instance.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(totalPointWidth, totalPointWidth);
        rankingPoint.setLayoutParams(param);

        param = new LinearLayout.LayoutParams(totalPointWidth, totalPointWidth);
        totalPoint.setLayoutParams(param);

        param = new LinearLayout.LayoutParams(totalPointWidth, totalPointWidth);
        taskPoint.setLayoutParams(param);

        // All three badges contain the same child ids, so these lookups are scoped to each badge
        // container rather than to the whole view.
        txtRankingPoint = (CustomTextView) rankingPoint.findViewById(R.id.txtPoint);
        // These are placeholder values until updatePoints runs: "0" for ranking and tasks, and the
        // not-applicable string for the total.
        txtRankingPoint.setText("0");
        txtRankingPointTag = (CustomTextView) rankingPoint.findViewById(R.id.txtPointTag);
        lblRankingUPTo = (CustomTextView) rankingPoint.findViewById(R.id.txtlblUPTO);
        lblRankingPoint = (CustomTextView) rankingPoint.findViewById(R.id.lblPoint);
        rankinglyt = (LinearLayout) rankingPoint.findViewById(R.id.LinearLayoutRound);

        txtTotalPoint = (CustomTextView) totalPoint.findViewById(R.id.txtPoint);
        txtTotalPoint.setText(R.string.not_applicable);
        txtTotalPointTag = (CustomTextView) totalPoint.findViewById(R.id.txtPointTag);
        totalPointlyt = (LinearLayout) totalPoint.findViewById(R.id.LinearLayoutRound);
        lblTotalUPTo = (CustomTextView) totalPoint.findViewById(R.id.txtlblUPTO);
        lblTotalPoint = (CustomTextView) totalPoint.findViewById(R.id.lblPoint);

        txtTaskPoint = (CustomTextView) taskPoint.findViewById(R.id.txtPoint);
        txtTaskPoint.setText("0");
        txtTaskPointTag = (CustomTextView) taskPoint.findViewById(R.id.txtPointTag);
        taskPointlyt = (LinearLayout) taskPoint.findViewById(R.id.LinearLayoutRound);
        lblTaskUPTo = (CustomTextView) taskPoint.findViewById(R.id.txtlblUPTO);
        lblTaskPoint = (CustomTextView) taskPoint.findViewById(R.id.lblPoint);

        iv_userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);

        lyt_profileInfo = (LinearLayout) view.findViewById(R.id.lyt_profileInfo);
        txtTaskPointTag.setMinWidth(DeviceUtil.convertDpToPixel(60, this));
    }


    /**
     * Opens ProfileActivity for the current profile id; the edit result comes back through
     * onActivityResult with REQUEST_EDITINFO.
     */
    protected void goToEditProfile() {
        Intent i = new Intent(GamificationProfileActivity.this, ProfileActivity.class);
        i.putExtra("arg_profile_id", EventEdgeApplication.PROFILE_ID);
        startActivityForResult(i, REQUEST_EDITINFO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only REQUEST_EDITINFO is handled; a cancelled edit or any other request code leaves the
        // screen unchanged.
        switch (requestCode) {
            case REQUEST_EDITINFO:

                if (resultCode == RESULT_OK) {
                    loadUI();
                }
                break;
        }
    }

    /**
     * If ProfileDAO returns null, the name, email and picture views keep their layout defaults,
     * but the badges are still styled and the points are still fetched. Each call starts a new
     * GetPoints and installs a fresh list fragment.
     */
    private void loadUI() {

        ProfileVO profile = ProfileDAO.getBasicProfile();

        if (profile != null) {

            String fullName = profile.getFirstName() + " " + profile.getLastName();
            txt_fname.setText(fullName);


            // The email comes from the per-event preference, not from the ProfileVO.
            String savedEmailId = EventPreferenceUtil.getPreference("user_email", EventEdgeApplication.EVENT_ID);
            txt_email.setText(savedEmailId);

            // The default image is registered before any URL is set, including the null URL set
            // when the profile has no picture.
            iv_userPic.setDefaultImageResId(R.drawable.default_people);

            if (!TextUtils.isEmpty(profile.getPicture())) {
                // The image URL is the base URL, then the profile image path resource, then the
                // picture name.
                iv_userPic.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + profile.getPicture(), EventEdgeApplication.mImageLoader);
            } else {
                iv_userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }

            iv_userPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goToEditProfile();
                }
            });

            if (!TextUtils.isEmpty(profile.getNickName())) {
                txt_subTitle.setVisibility(View.VISIBLE);
                txt_subTitle.setText(profile.getNickName());
            } else {
                txt_subTitle.setVisibility(View.GONE);
            }
        }

        // The block is only ever hidden here; because the flag is fixed for the launch, it is
        // never shown again.
        if (isFromProfile) {
            lyt_profileInfo.setVisibility(View.GONE);
        }

        // The result is applied in onPostExecute through updatePoints, on the UI thread.
        GetPoints mGetPoints = new GetPoints();
        mGetPoints.execute();

        // The colour scheme is green for ranking, blue for total and red for tasks; every badge
        // hides its "up to" and point labels. The task tag text is left for updatePoints to set
        // through the plural resource.
        txtRankingPointTag.setVisibility(View.VISIBLE);
        txtRankingPointTag.setText(R.string.gamification_tag_ranking);
        txtRankingPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_green));
        txtRankingPointTag.setTextSize(11);

        ViewCompat.setBackground(rankinglyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_green));
        lblRankingUPTo.setVisibility(View.GONE);
        lblRankingPoint.setVisibility(View.GONE);

        txtRankingPoint.setTextColor(ContextCompat.getColor(this, R.color.color_gamification_green));

        txtTotalPointTag.setVisibility(View.VISIBLE);
        txtTotalPointTag.setText(R.string.gamification_tag_total);
        txtTotalPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_blue));
        txtTotalPointTag.setTextSize(11);

        ViewCompat.setBackground(totalPointlyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_blue));
        lblTotalUPTo.setVisibility(View.GONE);
        lblTotalPoint.setVisibility(View.GONE);

        txtTotalPoint.setTextColor(ContextCompat.getColor(this, R.color.color_gamification_blue));

        txtTaskPointTag.setVisibility(View.VISIBLE);
        txtTaskPointTag.setBackgroundColor(ContextCompat.getColor(this, R.color.color_gamification_red));
        txtTaskPointTag.setTextSize(11);

        ViewCompat.setBackground(taskPointlyt, ContextCompat.getDrawable(this, R.drawable.gamification_round_red));
        lblTaskUPTo.setVisibility(View.GONE);
        lblTaskPoint.setVisibility(View.GONE);

        txtTaskPoint.setTextColor(ContextCompat.getColor(this, R.color.color_gamification_red));

        // replace is used instead of add, so repeated loadUI calls swap in a new fragment rather
        // than stacking copies in contentProfile.
        CompletedListFragment mCompletedListFragment = new CompletedListFragment();

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.contentProfile, mCompletedListFragment, CompletedListFragment.TAG);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.commit();
    }

    /**
     * Does nothing unless the JSON is non-null and "code" is 200, so the badges keep their earlier
     * values. A rank of "-1" shows the not-applicable string, and a rank of "5" shows "#5". A
     * missing "task_completed" gives optInt 0, which shows "0" and selects the plural form for 0.
     */
    private void updatePoints(JSONObject result){
        if (result != null) {

            if (result.optInt("code") == 200) {
                try {

                    txtTotalPoint.setText(result.optString("pnts_earned"));
                    String rank;

                    if (result.optString("rank").equalsIgnoreCase("-1")) {
                        rank = getString(R.string.not_applicable);
                    } else {
                        rank = "#" + result.optString("rank");
                    }

                    txtRankingPoint.setText(rank);

                    int completedTaskCount = result.optInt("task_completed");
                    txtTaskPoint.setText(String.valueOf(completedTaskCount));
                    txtTaskPointTag.setText(getResources().getQuantityString(R.plurals.gamification_tag_tasks, completedTaskCount));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The four header action callbacks are empty; this screen takes no action on those buttons.
     */
    @Override
    public void onLeftActionButton1Click() {

    }

    @Override
    public void onLeftActionButton2Click() {

    }

    @Override
    public void onRightActionButton1Click() {

    }

    @Override
    public void onRightActionButton2Click() {

    }

    /**
     * onPreExecute shows the progress bar, doInBackground runs the API call off the UI thread, and
     * onPostExecute applies the result and hides the progress bar. A null result leaves the badges
     * untouched because of the check in updatePoints.
     */
    private class GetPoints extends AsyncTask<Void, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressBar();
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            return GamificationAPI.updateGamificationProfileAttribute();
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);

            updatePoints(result);

            stopProgressBar();
        }
    }

    /**
     * If the extra is absent it defaults to false, so the profile info block stays visible.
     */
    private void getIntentExtras() {


        if (getIntent().getBooleanExtra(ARG_FromMyProfile, false)) {
            isFromProfile = true;
        } else {
            isFromProfile = false;
        }
    }
}
