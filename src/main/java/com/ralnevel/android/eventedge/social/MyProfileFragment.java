/*
 * Builds the my-profile menu. A header shows the user's name, designation, company and picture
 * from ProfileDAO. Below it are rows for profile info, challenges, meetings, settings, pod details
 * and sign-out. onActivityCreated finds the views, attaches listeners and then fills in values,
 * with CommonsDAO feature checks deciding which rows are visible. Editing profile info comes back
 * through onActivityResult with MYINFO, which refreshes the header and sets RESULT_OK on the host
 * activity. Sign-out does not log out here; it confirms in a dialog and then sends
 * MainProfileActivity's local logout broadcast.
 */
package com.ralnevel.android.eventedge.social;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.GamificationProfileActivity;
import com.ralnevel.android.eventedge.pod.AttendeePodDetailActivity;
import com.ralnevel.android.eventedge.pod.PodDAO;
import com.ralnevel.android.eventedge.pod.PodDetailsListFragment;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.RoundedImageView;

import org.json.JSONObject;

public class MyProfileFragment extends BaseFragment {
    /**
     * Request code for ProfileActivity; onActivityResult acts only on this code with RESULT_OK.
     */
    private static final int MYINFO = 12;
    private RoundedImageView iv_userPic;
    private ProfileVO profileVO;
    private LinearLayout profileInfo, socialInfo, settingInfo, challengesInfo, signOut, meetingInfo;
    private LinearLayout podInfo;
    private CustomTextView txt_fname, txt_subTitle, txt_description;
    private CustomTextView txtProfileName, txtSocialName;
    private ImageView txtProfileIcon, txtSocialIcon, txtChallegesIcon;
    private CustomTextView txtChallegesName;
    private ImageView txtLogoutIcon, txtSettingIcon, txtMeetingIcon;
    private CustomTextView txtLogout, txtMeetingName, txtSettingName;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without a parent; the child views are looked up later through getView() in
        // onActivityCreated.
        return inflater.inflate(R.layout.profile_layout, null);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // findAllViews must run first, because setListeners and setValues use the fields it
        // assigns.
        findAllViews();
        setListeners();
        setValues();

    }

    private void findAllViews() {
        view = getView();

        txt_fname = (CustomTextView) view.findViewById(R.id.txt_fname);
        txt_subTitle = (CustomTextView) view.findViewById(R.id.txt_subTitle);
        txt_description = (CustomTextView) view.findViewById(R.id.txt_description);

        iv_userPic = (RoundedImageView) view.findViewById(R.id.iv_userPic);

        profileInfo = (LinearLayout) view.findViewById(R.id.profileInfo);
        // Every row reuses the child ids txt_name and iv_Pic, so lookups are scoped to the row
        // layout and not to the whole view.
        txtProfileName = (CustomTextView) profileInfo.findViewById(R.id.txt_name);
        txtProfileIcon = (ImageView) profileInfo.findViewById(R.id.iv_Pic);

        socialInfo = (LinearLayout) view.findViewById(R.id.socialInfo);
        txtSocialName = (CustomTextView) socialInfo.findViewById(R.id.txt_name);
        txtSocialIcon = (ImageView) socialInfo.findViewById(R.id.iv_Pic);
        challengesInfo = (LinearLayout) view.findViewById(R.id.challengesInfo);
        // Feature 25 controls the challenges row. txtChallegesName and txtChallegesIcon are
        // assigned only in this branch and stay null otherwise, which is why setValues checks
        // them.
        if (CommonsDAO.hasFeature(25)) {
            challengesInfo.setVisibility(View.VISIBLE);
            txtChallegesName = (CustomTextView) challengesInfo.findViewById(R.id.txt_name);
            CustomTextView txtChallegesDesc = (CustomTextView) challengesInfo.findViewById(R.id.txt_info);
            txtChallegesDesc.setVisibility(View.GONE);
            // The points badge comes from cached gamification JSON for the event. optInt gives 0
            // for a missing or non-numeric key, which keeps the badge hidden; for example
            // {"pnts_earned":120} shows "120". Malformed JSON is caught and printed, and the badge
            // stays hidden from the line above.
            String gamificationData = EventPreferenceUtil.getPreference("getGamificationProfileData", EventEdgeApplication.EVENT_ID);
            if (!TextUtils.isEmpty(gamificationData)) {
                try {
                    JSONObject object = new JSONObject(gamificationData);
                    int pts = object.optInt("pnts_earned");
                    if (pts > 0) {
                        txtChallegesDesc.setVisibility(View.VISIBLE);
                        txtChallegesDesc.setText("" + pts);
                    } else {
                        txtChallegesDesc.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            txtChallegesIcon = (ImageView) challengesInfo.findViewById(R.id.iv_Pic);
        } else {
            challengesInfo.setVisibility(View.GONE);
        }
        meetingInfo = (LinearLayout) view.findViewById(R.id.MeetingInfo);
        txtMeetingName = (CustomTextView) meetingInfo.findViewById(R.id.txt_name);
        txtMeetingIcon = (ImageView) meetingInfo.findViewById(R.id.iv_Pic);

        settingInfo = (LinearLayout) view.findViewById(R.id.settingInfo);
        txtSettingName = (CustomTextView) settingInfo.findViewById(R.id.txt_name);
        txtSettingIcon = (ImageView) settingInfo.findViewById(R.id.iv_Pic);


        signOut = (LinearLayout) view.findViewById(R.id.signOut);
        txtLogout = (CustomTextView) signOut.findViewById(R.id.txt_name);
        txtLogoutIcon = (ImageView) signOut.findViewById(R.id.iv_Pic);
        // Sign-out is hidden only in multi-event apps whose app login type is Pre.
        if (!EventEdgeApplication.singleEvent && EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre) {
            signOut.setVisibility(View.GONE);
        }
        // The social row is always hidden, although setValues still sets its text and icon.
        socialInfo.setVisibility(View.GONE);

        podInfo = (LinearLayout) view.findViewById(R.id.PodInfo);
        CustomTextView txt_name_pod = (CustomTextView) podInfo.findViewById(R.id.txt_name);
        // The pod row takes its title from the module name for feature 44 and is hidden when that
        // feature is absent.
        txt_name_pod.setText(CommonsDAO.getModuleNameByFeature(44));
        ImageView iv_Pic_Pod = (ImageView) podInfo.findViewById(R.id.iv_Pic);
        iv_Pic_Pod.setImageResource(R.drawable.ic_pod);
        if (!CommonsDAO.hasFeature(44)) {
            podInfo.setVisibility(View.GONE);
        }
    }

    private void setValues() {
        setBasicInfo();
        txtProfileName.setText(getString(R.string.lbl_my_profile_info));
        txtSocialName.setText(getString(R.string.lbl_social_account));
        if (txtChallegesName != null) {
            txtChallegesName.setText(BaseActivity.getModuleTitleByFeature(25));
            txtChallegesIcon.setImageDrawable(getResources().getDrawable(R.drawable.chellenge));
        }
        txtMeetingName.setText(getString(R.string.lbl_meeting_avl));
        txtSettingName.setText(getString(R.string.module_setting_title));

        txtProfileIcon.setImageDrawable(getResources().getDrawable(R.drawable.profile_info));
        txtSocialIcon.setImageDrawable(getResources().getDrawable(R.drawable.social_account));
        txtMeetingIcon.setImageDrawable(getResources().getDrawable(R.drawable.meeting));
        txtSettingIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings));
        txtLogoutIcon.setImageDrawable(getResources().getDrawable(R.drawable.sign_out));

        txtLogout.setText(getString(R.string.lbl_signout));

        // The settings row is shown when any one of these four features is present.
        if (CommonsDAO.isSocialFeatureAvailale("contact_swap")
                || CommonsDAO.hasFeature(28)
                || CommonsDAO.hasFeature(2)
                || CommonsDAO.hasFeature(1)) {
            settingInfo.setVisibility(View.VISIBLE);
        } else {
            settingInfo.setVisibility(View.GONE);
        }


    }

    /**
     * Also called from onActivityResult after an edit; it does nothing when no basic profile is
     * stored, leaving the layout as it is.
     */
    public void setBasicInfo() {
        profileVO = ProfileDAO.getBasicProfile();
        if (profileVO != null) {

            // Builds "First Last". If both parts are empty the result is " ", which trims to
            // empty, so the name view is hidden.
            StringBuffer name = new StringBuffer(profileVO.getFirstName()).append(" ").append(profileVO.getLastName());


            if (!TextUtils.isEmpty(name.toString().trim())) {
                txt_fname.setVisibility(View.VISIBLE);
                txt_fname.setText(name.toString());
            } else {
                txt_fname.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(profileVO.getDesignation())) {
                txt_description.setVisibility(View.VISIBLE);
                txt_description.setText(profileVO.getDesignation());
            } else {
                txt_description.setVisibility(View.GONE);
            }

            iv_userPic.setDefaultImageResId(R.drawable.default_people);

            // The picture URL joins the base URL, profile_image_path and the stored picture name;
            // an empty picture passes a null URL, after the default image has been set above.
            if (!TextUtils.isEmpty(profileVO.getPicture())) {
                iv_userPic.setImageUrl(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path) + profileVO.getPicture(), EventEdgeApplication.mImageLoader);
            } else {
                iv_userPic.setImageUrl(null, EventEdgeApplication.mImageLoader);
            }
            if (!TextUtils.isEmpty(profileVO.getCompany())) {
                txt_subTitle.setVisibility(View.VISIBLE);
                txt_subTitle.setText(profileVO.getCompany());
            } else {
                txt_subTitle.setVisibility(View.GONE);
            }


        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == MYINFO && resultCode == Activity.RESULT_OK) {
            setBasicInfo();
            // Passes RESULT_OK to the host activity, so whatever started it can tell the profile
            // changed.
            getActivity().setResult(Activity.RESULT_OK);
        }
    }

    private void setListeners() {
        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLogoutAlert();
            }
        });
        profileInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), ProfileActivity.class);
                i.putExtra("arg_profile_id", EventEdgeApplication.PROFILE_ID);
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult with MYINFO.
                startActivityForResult(i, MYINFO);
            }
        });

        challengesInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), GamificationProfileActivity.class);
                intent.putExtra("isFromMyProfile", true);
                startActivity(intent);
            }
        });
        settingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SettingProfileActivity.class);
                startActivity(intent);
            }

        });

        meetingInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The meetings row only shows the coming-soon message.
                showMessage(getActivity(), getString(R.string.commingsoon));
            }
        });
        podInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pod details need the user's own attendee record; without one, a toast is shown
                // instead.
                PodDetailsListFragment.PodAttendeeVO myInfoVo = PodDAO.getMyAttendeeVO();
                if (myInfoVo != null) {
                    Intent intent = new Intent(getActivity(), AttendeePodDetailActivity.class);
                    intent.putExtra("arg_attendee_detail", myInfoVo);
                    startActivity(intent);
                } else {
                    Toast.makeText(getActivity(), R.string.profile_no_detail, Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    private void showLogoutAlert() {
        new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.application_name)).setMessage(R.string.msg_logout_alert)
                .setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // getActivity() is null if the fragment was detached before the button was
                        // pressed, and then no broadcast is sent.
                        Context context = getActivity();
                        if (context != null) {
                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MainProfileActivity.LOGOUT_BROADCAST_ACTION));
                        }
                    }
                }).setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
            // The No button does nothing beyond the dialog's own dismissal.
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }

}
