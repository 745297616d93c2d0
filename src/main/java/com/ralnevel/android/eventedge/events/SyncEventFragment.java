/*
 * Shows a sync dialog for one event while a SyncTask runs on the application thread pool and
 * reports back through SyncListener. stateChange turns each report into a Message for the handler,
 * so view updates run on the thread that created the handler. The handler moves the progress wheel
 * and text through download and install, then calls setupComplete. Success starts
 * GeoFenceAddService and opens the dashboard; failure shows a toast and finishes the activity.
 * Cancelling by button or back interrupts the task, and in single-event mode also finishes the
 * activity.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.core.BaseDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.avast.android.dialogs.iface.IPositiveButtonDialogListener;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.geofence.GeoFenceAddService;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.syncutility.SyncListener;
import com.ralnevel.android.syncutility.SyncTask;
import com.todddavies.components.progressbar.ProgressWheel;

public class SyncEventFragment extends SimpleDialogFragment implements SyncListener {

	public static String TAG = SyncEventFragment.class.getSimpleName();
	public static String ARG_EVENT_ID = "arg_event_id";

	public SyncTask syncTask;

	private ProgressWheel progressWheel;
	private TextView textMsg;

	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			// Messages that arrive after the fragment has left its activity are dropped.
			if (getActivity() !=null){
				switch (msg.what) {
				case SyncTask.STATE_DOWNLOAD_NO_UPDATES: // sync complete
					textMsg.setText(getString(R.string.sync_up_to_date));
					// The wheel's full range is 360, so this fills it before the dialog closes.
					progressWheel.setProgress(360);
					setupComplete(true);
					break;
				case SyncTask.STATE_DOWNLOAD_STARTED: // downloading updates
					textMsg.setText(getString(R.string.sync_downloading_updates));
					progressWheel.stopSpinning();
					break;
				case SyncTask.STATE_PROGRESS: // download progress in percent
					// Maps percent onto the 360 range: 50% gives (int) (3.6 * 50) = 180.
					progressWheel.setProgress((int) (3.6 * msg.arg1));
					progressWheel.setText(msg.arg1 + "%");
					break;
				case SyncTask.STATE_INSTALL_STARTED: // installing updates
					progressWheel.setProgress(300);
					textMsg.setText(getString(R.string.sync_installing_updates));
					progressWheel.resetCount();
					progressWheel.spin();
					progressWheel.setText("");
					// Once installing starts, cancel is disabled and the dialog cannot be
					// cancelled, so the install runs to its end.
					btnCancel.setEnabled(false);
					getDialog().setCancelable(false);
					break;
				case SyncTask.STATE_INSTALL_FINISHED:
					setupComplete(true);
					break;
				case SyncTask.STATE_DOWNLOAD_FAIL:
					setupComplete(false);
					break;
				default:
					break;
				}
			}

		}
	};

	public static void show(FragmentActivity activity, String eventId) {
		SyncEventFragment fragment = new SyncEventFragment();
		Bundle bundle = new Bundle();
		bundle.putString(ARG_EVENT_ID, eventId);
		fragment.setArguments(bundle);
		// TAG doubles as the fragment tag.
		fragment.show(activity.getSupportFragmentManager(), TAG);
	}

	private View btnCancel;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		View view = getView();
		textMsg = (TextView) view.findViewById(R.id.textMsg);
		progressWheel = (ProgressWheel) view.findViewById(R.id.progressWheel);

		// The library's positive-button view, which build labels as cancel.
		btnCancel = view.findViewById(R.id.sdl_button_positive);

		getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				if (syncTask != null) {
					syncTask.interrupt();
				}
				if (EventEdgeApplication.singleEvent) {
					getActivity().finish();
				}
			}
		});

		// The static running flag is reset before a fresh task is created and handed to the pool.
		SyncTask.running = false;
		syncTask = new SyncTask(this);
		EventEdgeApplication.threadPool.execute(syncTask);
	}

	@Override
	public BaseDialogFragment.Builder build(BaseDialogFragment.Builder builder) {
		// The title is the event's name, looked up from the id passed to show.
		String title = EventDAO.getEventName(getActivity(), getArguments().getString(ARG_EVENT_ID));
		builder.setTitle(title);

		builder.setView(LayoutInflater.from(getActivity()).inflate(R.layout.event_register_sync_layout, null));
		builder.setPositiveButton(R.string.alert_btn_cancel, new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (syncTask != null) {
					syncTask.interrupt();
				}
				// Registered positive-button listeners are notified with this dialog's request
				// code before it is dismissed.
				for (IPositiveButtonDialogListener listener : getPositiveButtonDialogListeners()) {
					listener.onPositiveButtonClicked(mRequestCode);
				}
				dismissAllowingStateLoss();
				if (EventEdgeApplication.singleEvent) {
					getActivity().finish();
				}
			}
		});

		return builder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		progressWheel.stopSpinning();
	}

	@Override
	public void stateChange(int state, int value) {

		// Only STATE_PROGRESS carries a payload, the percent in arg1. Other states are sent as the
		// message code, matching the handler's other cases.
		if (state == SyncTask.STATE_PROGRESS) {
			Message msgProgress = new Message();
			msgProgress.what = SyncTask.STATE_PROGRESS;
			msgProgress.arg1 = value;
			handler.sendMessage(msgProgress);
		} else {
			handler.sendEmptyMessage(state);
		}
	}

	private void setupComplete(boolean success) {
		Activity activity = getActivity();
		if(activity !=null){
			// Dismissed in both outcomes; allowing state loss avoids a failure if the activity has
			// already saved its state.
			dismissAllowingStateLoss();
			if(!success){
				Toast.makeText(getActivity(), R.string.err_msg_connection_lost, Toast.LENGTH_SHORT).show();
				activity.finish();
			}else{

			getActivity().startService(new Intent(getActivity(), GeoFenceAddService.class));
				EventListActivity.goToDashborad(activity);
			}
		}
	}
}
