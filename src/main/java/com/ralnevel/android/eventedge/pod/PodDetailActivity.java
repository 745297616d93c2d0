/*
 * Shows one pod's header from a PodVO extra: title, time, location, table number and a label from
 * the pod_title event setting. The table's attendees are listed below it in a
 * PodDetailsListFragment. That fragment reports the attendee count back through setHeading once
 * its cursor loads. Opening the screen also logs a PODDeatil event with the table id to both
 * analytics services.
 */
package com.ralnevel.android.eventedge.pod;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import java.io.Serializable;
import java.util.HashMap;

public class PodDetailActivity extends BaseActivity {

	public static final String ARG_POD_DETAIL = "arg_pod_detail";
	/**
	 * Stays null when the activity starts without extras; it then reaches the fragment and the
	 * analytics parameters as null.
	 */
	private String tableId;
	private CustomTextView txtHeading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBackButton();
		setModuleName(getString(R.string.module_detail));
		startFlipping();

		inflater = LayoutInflater.from(this);
		ViewGroup viewgroup = (ViewGroup) inflater.inflate(R.layout.pod_detail_main, getMiddleContent());
		txtHeading = (CustomTextView) viewgroup.findViewById(R.id.podConnectedcount);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			PodVO podVO = (PodVO) bundle.getSerializable(ARG_POD_DETAIL);
			((TextView) viewgroup.findViewById(R.id.podScheduleTitle)).setMaxLines(2);
			((TextView) viewgroup.findViewById(R.id.podScheduleTitle)).setText(podVO.title);
			((TextView) viewgroup.findViewById(R.id.podScheduleTime)).setText(podVO.date);
			((TextView) viewgroup.findViewById(R.id.podScheduleLocationName)).setText(podVO.locaiton);
			((TextView) viewgroup.findViewById(R.id.podTableNumber)).setText(podVO.table);
			String podLabel = EventSettings.getString("pod_title", EventEdgeApplication.EVENT_ID);
			((TextView) viewgroup.findViewById(R.id.textPodLabel)).setText(podLabel);
			tableId = podVO.tableId;

		}

		PodDetailsListFragment podAttendeeListFragment = PodDetailsListFragment.newInstance(tableId);

		if (savedInstanceState == null) // after a recreation the manager restores the list
			getSupportFragmentManager().beginTransaction().add(R.id.content, podAttendeeListFragment, null).commit();

		HashMap<String, String> params = new HashMap<String, String>();
		// String.valueOf turns a null table id into the text "null" instead of failing.
		params.put("table_id", String.valueOf(tableId));

		AnalyticsUtil.logEvent("PODDeatil", params);
		FlurryAgent.logEvent("PODDeatil", params);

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
	 * Detail class related to a POD
	 */
	public static class PodVO implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * Filled by whoever builds the intent: tableId selects the attendees, and the other fields
		 * are shown as text as they stand.
		 */
		public String tableId;
		public String title;
		public String date;
		public String locaiton;
		public String table;
	}

	/**
	 * Called from PodDetailsListFragment.onLoadFinished with the row count: 0 shows the
	 * no-attendees string, and any other count, such as 5, is formatted into assigned_attendees.
	 */
	public void setHeading(int count) {
		if (count == 0) {
			txtHeading.setText(getString(R.string.assigned_no_attendees));
		} else {
			txtHeading.setText(getString(R.string.assigned_attendees, count));
		}
	}
}
