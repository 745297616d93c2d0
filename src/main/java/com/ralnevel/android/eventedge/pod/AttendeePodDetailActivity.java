/*
 * Shows one pod attendee's header and, below it, that attendee's pod sessions. onCreate inflates
 * the layout into the base activity's middle area and fills name, job, company and picture from
 * the PodAttendeeVO extra. It makes the header open the attendee's profile. It then adds a
 * PodListFragment whose arguments carry the attendee id under the key that PodDAO.getSessionList
 * checks to pick its per-attendee query. setShadow toggles the header background.
 */
package com.ralnevel.android.eventedge.pod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.RoundedImageView;

public class AttendeePodDetailActivity extends BaseActivity {
	/**
	 * Intent extra key; its value must be a serializable PodAttendeeVO, as
	 * PodDetailsListFragment.onItemClick puts it.
	 */
	public static final String ARG_ATTENDEE_DETAIL = "arg_attendee_detail";
	private LinearLayout lytPodAttendee;
	private String attendeeId;
	/**
	 * Remembers whether the shadow background is applied, so repeated setShadow(true) calls set
	 * the resource only once.
	 */
	private boolean isBackgroudnSet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackButton();
		setModuleName(getString(R.string.module_detail));
		startFlipping();

		inflater = LayoutInflater.from(this);
		ViewGroup viewgroup = (ViewGroup) inflater.inflate(R.layout.pod_attendee_detail_main, getMiddleContent());

		lytPodAttendee = (LinearLayout) viewgroup.findViewById(R.id.lytPodAttendee);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			PodDetailsListFragment.PodAttendeeVO attendeeVO = (PodDetailsListFragment.PodAttendeeVO) bundle
					.getSerializable(ARG_ATTENDEE_DETAIL);

			TextView txtName = (TextView) viewgroup.findViewById(R.id.txt_name);
			TextView txtJob = (TextView) viewgroup.findViewById(R.id.txt_job);
			TextView txtCompany = (TextView) viewgroup.findViewById(R.id.txt_company);
			txtName.setText(attendeeVO.name);
			txtJob.setText(attendeeVO.job);
			txtCompany.setText(attendeeVO.company);

			// Kept in a field because both the click listener and the fragment arguments below
			// read it; it stays null when the activity starts without extras.
			attendeeId = attendeeVO.id;

			// The picture URL is the base URL, then the profile image path, then the file name
			// from the VO; the default people drawable is the placeholder.
			EventEdgeApplication.mImageLoader.get(UrlUtil.EE_BASE_URL + getString(R.string.profile_image_path)
					+ attendeeVO.picture, (RoundedImageView) viewgroup.findViewById(R.id.iv_userPic), getResources()
					.getDrawable(R.drawable.default_people));

			lytPodAttendee.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Starting profile detail activity
					startActivity(ProfileDetailActivity.getIntent(AttendeePodDetailActivity.this, attendeeId));
				}
			});
		}

		PodListFragment podListFragment = new PodListFragment();
		Bundle args = new Bundle();
		// With this key present, PodDAO.getSessionList binds this id to its by-attendee session
		// query.
		args.putString("arg_attendee_id", attendeeId);
		podListFragment.setArguments(args);

		if (savedInstanceState == null) // after a recreation the manager restores the list
			getSupportFragmentManager().beginTransaction().add(R.id.content, podListFragment, null).commit();
	}

	@Override
	public void onLeftActionButton1Click() {
	}

	@Override
	public void onRightActionButton1Click() {
	}

	@Override
	public void onRightActionButton2Click() {
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	/**
	 * Two calls with true set the background once; false always clears it with resource 0 and
	 * resets the flag.
	 */
	public void setShadow(boolean flag) {
		if (flag) {
			if (!isBackgroudnSet) {
				lytPodAttendee.setBackgroundResource(R.drawable.shadow_with_trans_back);
			}
			isBackgroudnSet = true;
		} else {
			isBackgroudnSet = false;
			lytPodAttendee.setBackgroundResource(0);
		}
	}
}
