/*
 * Shows a non-cancelable alert titled with the app name and carrying the "agendatitle" extra, then
 * routes the user when OK is pressed. A different event relaunches the splash screen in a fresh
 * task for that event. The current event with no schedule id opens the message board list.
 * Otherwise it opens schedule details for that id. After any of these the activity finishes, so
 * the alert never stays on the back stack.
 */
package com.ralnevel.android.eventedge.geofence;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.messageboard.MsgBoardListActivity;
import com.ralnevel.android.eventedge.schedule.ScheduleDetailsActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.eventedge.world_food2017.SplashScreen2;

public class DialogActivity extends AppCompatActivity{
	/**
	 * Filled from the launching intent's extras in onCreate and read later by the OK handler; both
	 * stay null when the intent carries no extras.
	 */
	private String eventId = null, agendaId = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String message = null;

		Bundle bundle = getIntent().getExtras();
		if (bundle != null)
		{
			message = bundle.getString("agendatitle");
			eventId = bundle.getString("eventID");
			agendaId = bundle.getString("scheduleid");

		}

		new AlertDialog.Builder(this).setTitle(getString(R.string.application_name)).setMessage(message).setCancelable(false)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				})
				.setPositiveButton(R.string.alert_btn_ok, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						// A mismatch with the app's active event means the alert belongs to
						// another event, so the app restarts through the splash screen with that
						// event id and redirect policy 9.
						if(!eventId.equals(EventEdgeApplication.EVENT_ID)){
							Intent i = new Intent(DialogActivity.this, SplashScreen2.class);
							i.setAction(Intent.ACTION_MAIN);
							// NEW_TASK with CLEAR_TASK discards the current back stack, so the
							// splash screen starts the other event from scratch.
							i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							i.putExtra("eventID",eventId);
							i.putExtra("redirect_policy", 9);
							startActivity(i);
						}else if(TextUtils.isEmpty(agendaId)){
							Intent i = new Intent(DialogActivity.this, MsgBoardListActivity.class);
							i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(i);
						}else{
							startActivityForResult(ScheduleDetailsActivity.getIntent(DialogActivity.this,agendaId, false),100);
						}
						finish();
					}
				})
				.show();
	}
}
