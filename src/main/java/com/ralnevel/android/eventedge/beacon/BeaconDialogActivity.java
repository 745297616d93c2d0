/*
 * Shows a beacon's message as an alert over an otherwise empty activity. getIntent packs the
 * beacon id, texts and button labels as extras and adds FLAG_ACTIVITY_NEW_TASK, which Android
 * requires when an activity is started from a context that is not an activity. The beacon's target
 * is read from the database only when OK is pressed, and the activity finishes after either
 * button.
 */
package com.ralnevel.android.eventedge.beacon;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.util.ModuleUtil;

/**
 * Shows a beacon's message while the app is in front. OK opens what the beacon points at: the
 * message board for feature 9, else the beacon's record or module; Cancel just closes.
 */
public class BeaconDialogActivity extends AppCompatActivity {

	private static final String ARG_BEACON_ID = "arg_beacon_id";
	private static final String ARG_TITLE = "arg_title";
	private static final String ARG_MESSAGE = "arg_message";
	private static final String ARG_OK = "arg_ok";
	private static final String ARG_CANCEL = "arg_cancel";

	public static Intent getIntent(Context context, int beaconId, String title, String message, String ok, String cancel) {
		Intent intent = new Intent(context, BeaconDialogActivity.class);
		intent.putExtra(ARG_BEACON_ID, beaconId);
		intent.putExtra(ARG_TITLE, title);
		intent.putExtra(ARG_MESSAGE, message);
		intent.putExtra(ARG_OK, ok);
		intent.putExtra(ARG_CANCEL, cancel);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Bundle args = getIntent().getExtras();
		// The dialog cannot be cancelled, so back and outside touches do nothing and the activity
		// ends only through one of the two buttons, each of which calls finish.
		new AlertDialog.Builder(this).setTitle(args.getString(ARG_TITLE))
				.setMessage(args.getString(ARG_MESSAGE)).setCancelable(false)
				.setPositiveButton(args.getString(ARG_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The detail is looked up at click time, so it reflects the database at
						// that moment and may be null if the beacon has since become inactive.
						openTarget(BeaconDAO.getMyBeaconDetail(args.getInt(ARG_BEACON_ID)));
						finish();
					}
				})
				.setNegativeButton(args.getString(ARG_CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}).show();
	}

	private void openTarget(BeaconDetail detail) {
		// An unknown beacon or a feature id of 0 or less opens nothing, and the dialog simply
		// closes.
		if (detail == null || detail.featureId <= 0) {
			return;
		}
		if (detail.featureId == 9) {
			Intent intent = new Intent(this, MsgBoardListActivity.class);
			intent.putExtra("arg_from_dashboard", true);
			startActivity(intent);
		} else if (detail.rowId > 0) {
			ModuleUtil.openDetail(this, detail.featureId, detail.rowId, true);
		} else {
			ModuleUtil.openList(this, detail.featureId);
		}
	}
}
