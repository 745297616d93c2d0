/*
 * Shows the user's notifications in a swipeable list fed by a cursor loader, and lets the user
 * accept or decline contact and team-join requests. onActivityCreated finds the views, builds the
 * adapter and starts the loader. onLoadFinished swaps each new cursor into the adapter, switches
 * the empty view, and may show a one-time guide dialog. Local broadcasts received while resumed,
 * and OK results from detail screens, mark the loader's content as changed so the list reloads.
 * closeOpenedCell handles a request row: it updates remote and local state, then closes and
 * dismisses the row and restarts the loader.
 */
package com.ralnevel.android.eventedge.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.ralnevel.android.eventedge.BaseFragment;
import com.ralnevel.android.eventedge.chat.ChatConversationActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.gamification.team.GamificationTeamAPI;
import com.ralnevel.android.eventedge.profiles.ProfileDetailActivity;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.ErrorView;

import org.json.JSONObject;

public class NotificationFragment extends BaseFragment
		implements LoaderManager.LoaderCallbacks<Cursor>
{
	/**
	 * One id shared by initLoader, restartLoader and every getLoader call, so they all reach the
	 * same loader.
	 */
	private static final int LOADER_ID = 1;
	/**
	 * Read by initListView to size the swipe offsets, so it must be set before that method runs.
	 */
	private int screenWidth;
	private SwipeListView listView;
	private NotificationAdapter adapter;
	private LinearLayout errorView;
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult.
	 */
	public static final int REQ_ATTENDEE_DETAIL = 10;
	public static final int REQ_CHAT_DETAIL = 11;
	protected static final int REQ_TICKET_DETAIL = 12;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// With a null parent, layout params on the root of the XML are not resolved against the
		// container.
		View view = inflater.inflate(R.layout.profile_notification_list, null);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both views must be found before setEmptyViews, initListView and the loader callbacks use
		// them, and screenWidth must be read before initListView computes the offsets.
		listView = (SwipeListView) getView().findViewById(R.id.example_lv_list);
		errorView = (LinearLayout) getView().findViewById(R.id.listview_empty);
		screenWidth = DeviceUtil.getScreenWidth(getContext());
		setEmptyViews(R.string.profile_notification_no_updates);
		initListView();
		// Reaches load(false), which creates or reuses the loader instead of restarting it.
		setValues();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pairs with the registration in onResume, so the receiver only refreshes the list while
		// the fragment is resumed.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				broadcastReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		IntentFilter intentFilter = new IntentFilter();
		// Either action leads to the same reload in broadcastReceiver.
		intentFilter.addAction("com.ralnevel.android.eventedge.SYNC_CHAT");
		intentFilter.addAction("com.ralnevel.android.eventedge.SyncUpdates");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				broadcastReceiver, intentFilter);
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// onContentChanged makes the loader fetch again and deliver a fresh cursor to
				// onLoadFinished; any exception thrown here is printed and ignored.
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Fills and shows the layout's own listview_empty block, which is separate from the ErrorView
	 * that setEmptyViews attaches to the list.
	 */
	private void setEmptyView() {
		ImageView img_blank = (ImageView) errorView
				.findViewById(R.id.img_blank);
		img_blank.setImageResource(R.drawable.notification_empty);
		TextView txt_msg = (TextView) errorView.findViewById(R.id.txt_err);
		txt_msg.setText(getString(R.string.profile_notification_no_updates));
		errorView.setVisibility(View.VISIBLE);
	}

	public void setEmptyViews(int resId)
	{
		// This local variable shadows the errorView field; only the list's empty view is set here.
		ErrorView errorView = new ErrorView(getActivity(), resId,
				R.drawable.notification_empty);
		listView.setEmptyView(errorView);
	}

	private void initListView() {
		listView.setItemsCanFocus(false);
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
				View v = listView.getChildAt(position);
				if (v != null) {
					View txtAcceptLeft = v.findViewById(R.id.txtAcceptLeft);
					View txtDeclineLeft = v.findViewById(R.id.txtDeclineLeft);
					View txtAcceptRight = v.findViewById(R.id.txtAcceptRight);
					View txtDeclineRight = v.findViewById(R.id.txtDeclineRight);
					// Opening toward the right makes the right-hand accept and decline views
					// unclickable, otherwise the left-hand pair; onClosed makes all four clickable
					// again.
					if (toRight) {
						txtAcceptRight.setClickable(false);
						txtDeclineRight.setClickable(false);
					} else {
						txtAcceptLeft.setClickable(false);
						txtDeclineLeft.setClickable(false);
					}
				}
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				View v = listView.getChildAt(position);
				if (v != null) {
					View txtAcceptLeft = v.findViewById(R.id.txtAcceptLeft);
					View txtDeclineLeft = v.findViewById(R.id.txtDeclineLeft);
					View txtAcceptRight = v.findViewById(R.id.txtAcceptRight);
					View txtDeclineRight = v.findViewById(R.id.txtDeclineRight);
					txtAcceptRight.setClickable(true);
					txtDeclineRight.setClickable(true);
					txtAcceptLeft.setClickable(true);
					txtDeclineLeft.setClickable(true);
				}
			}

			@Override
			public void onListChanged() {

			}

			@Override
			public void onMove(int position, float x) {

			}

			@Override
			public void onStartOpen(int position, int action, boolean right) {

			}

			@Override
			public void onStartClose(int position, boolean right) {

			}

			@Override
			public void onClickFrontView(int position) {
				// The tapped position selects the cursor row, and its type picks the screen to
				// open; types other than the three checked below do nothing.
				Cursor cursor = adapter.getCursor();
				if (cursor.moveToPosition(position)) {
					int type = cursor.getInt(adapter.COLUMN_INDEX_TYPE);
					if (type == NotificationDAO.TEAM_JOIN_REQUEST
							|| type == NotificationDAO.NEW_CONTACT_REQUEST) {
						// Contact and team-join requests both open the profile of the row's action
						// id, and an OK result reloads the list in onActivityResult.
						startActivityForResult(ProfileDetailActivity.getIntent(
							getActivity(), cursor.getString(adapter.COLUMN_INDEX_ACTION_ID)), REQ_ATTENDEE_DETAIL);
					} else if (type == NotificationDAO.CHAT_MSG) {
						Intent in = new Intent(getActivity(),
								ChatConversationActivity.class);
						in.putExtra("attendeeId",
								cursor.getString(adapter.COLUMN_INDEX_ACTION_ID));
						// The flag is true only when the row's message count is above zero, for
						// example 3 gives true and 0 gives false.
						in.putExtra("arg_result_ok_on_load", cursor.getInt(adapter.COLUMN_MSG_COUNT) > 0);
						startActivityForResult(in, REQ_CHAT_DETAIL);
					}
				}
			}

			@Override
			public void onClickBackView(int position) {

			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {

			}
		});
		listView.setSwipeMode(SwipeListView.SWIPE_MODE_BOTH);
		listView.setSwipeActionLeft(SwipeListView.SWIPE_ACTION_REVEAL);
		listView.setSwipeActionRight(SwipeListView.SWIPE_ACTION_REVEAL);
		// Both offsets are half the screen width with integer division, for example 1080 px gives
		// 540 and 1081 px also gives 540.
		listView.setOffsetLeft(screenWidth / 2);
		listView.setOffsetRight(screenWidth / 2);
		listView.setAnimationTime(100);
		// The adapter starts without a cursor; one arrives through swapCursor in onLoadFinished.
		adapter = new NotificationAdapter(getActivity(), null, this);
		listView.setAdapter(adapter);
	}

	private void setValues() {
		load(false);
	}

	/**
	 * restart=true drops the loader and builds a new one through onCreateLoader, while false
	 * reuses an existing loader; both call forceLoad to query at once. Nothing happens while the
	 * fragment is detached, as can happen when the delayed runnable in closeOpenedCell fires.
	 */
	public void load(boolean restart) {
		if (getActivity() != null) {
			if (restart)
				getLoaderManager().restartLoader(LOADER_ID, null, this)
						.forceLoad();
			else
				getLoaderManager().initLoader(LOADER_ID, null, this)
						.forceLoad();
		}
	}

	public void closeOpenedCell(final int position, String rowId,
			boolean accepted) {
		// An unknown row id returns null, and then the method does nothing at all, not even close
		// the row.
		NotificationDAO.NotificationVO nVO = NotificationDAO.getNotification(rowId);
		if (nVO != null) {
			Context context = getActivity();
			// connection request
			if (nVO.type == NotificationDAO.NEW_CONTACT_REQUEST) {
				// "C" for accept and "N" for decline; the same value goes to the remote API and to
				// the local connections table.
				String status = accepted?"C":"N";
				AccountsAPI.updateConnectionStatus(nVO.actionId,
						status, true);
				ProfileDAO.updateMyConnections(status,
						nVO.actionId);

				// The message code depends on the choice; a server message has its
				// ##attendee_name## placeholder replaced with the name, and an empty message falls
				// back to the matching string resource.
				int msgCode;
				if (accepted) {
					msgCode = 2049;
				}else{
					msgCode = 2050;
				}
				String error = ErrorsDAO.getErrorMessage(context, msgCode,
						null);
				if (!TextUtils.isEmpty(error)) {
					error = error.replace("##attendee_name##",
							ProfileDAO.getName(nVO.actionId));
				} else if(accepted) {
					error = getString(R.string.profile_connection_success,
							ProfileDAO.getName(nVO.actionId));
				}else{
					error = getString(
							R.string.profile_connection_you_decline,
							ProfileDAO
									.getName(nVO.actionId));
				}
				CommonUtil
						.showToast(
								context,
								error);
				// Only an accepted connection opens the new contact's profile.
				if (accepted) {
					getActivity().startActivity(
							ProfileDetailActivity.getIntent(getActivity(), nVO.actionId));
				}
				NotificationDAO.changeNotificationVisibility(rowId);
			// team join request
			} else if (nVO.type == NotificationDAO.TEAM_JOIN_REQUEST) {
				// An accepted team request runs in TeamRequestReplyTask, which hides the
				// notification only after the reply. A decline sends "0" at once on this thread,
				// shows a toast only when a server message exists, and hides the row right away.
				if (accepted) {
					new TeamRequestReplyTask(getActivity(), nVO)
							.execute(nVO.extra2, "1");
				} else {
					GamificationTeamAPI.updateRequestStatus(nVO.extra2,
							"0");
					String error = ErrorsDAO.getErrorMessage(context,
							2052, null);
					if (!TextUtils.isEmpty(error)) {
						error = error.replace("##attendee_name##",
								ProfileDAO
										.getName(nVO.actionId));
						CommonUtil.showToast(
								context,
								error);
					}
					NotificationDAO.changeNotificationVisibility(rowId);
				}
			}
			// Closing animates first; the dismiss and reload run 200 ms later, after the 100 ms
			// close animation set in initListView.
			listView.closeAnimate(position);
			listView.postDelayed(new Runnable() {
				@Override
				public void run() {
					listView.dismiss(position);
					load(true);
				}
			}, 200);
		}
	}

	/**
	 * Takes two parameters: params[0] is the notification's extra2 and params[1] is the status
	 * string, for example "1" to accept.
	 */
	private class TeamRequestReplyTask extends
			AsyncTask<String, Void, JSONObject> {

		private Context context;
		private NotificationDAO.NotificationVO notificationVO;

		TeamRequestReplyTask(Context context, NotificationDAO.NotificationVO notificationVO) {
			this.context = context;
			this.notificationVO = notificationVO;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject response = GamificationTeamAPI.updateRequestStatus(params[0], params[1]);
			return response;
		}

		@Override
		protected void onPostExecute(JSONObject response) {
			super.onPostExecute(response);
			if (getActivity() != null) {
				// Finds and dismisses the progress dialog that onPreExecute showed under the same
				// tag.
				ProgressDialogFragment fragment = (ProgressDialogFragment) getFragmentManager()
						.findFragmentByTag("tag_progress");
				if (fragment != null) {
					fragment.dismiss();
				}

				// A code of -1 shows the internet-required dialog and leaves the notification
				// visible. A code of 2051 shows the success message, hides the notification and
				// reloads. Any other code shows the response error, sends status "0", hides the
				// notification and reloads.
				int code = response.optInt("code");
				if (code == -1) {
					SimpleDialogFragment
							.createBuilder(context, getFragmentManager())
							.setTitle(R.string.team_join_team_title)
							.setMessage(R.string.err_msg_internet_required)
							.setPositiveButtonText(R.string.alert_btn_ok)
							.show();

				} else if (code == 2051) {
					String msg = ErrorsDAO.getErrorMessage(getActivity(),
							String.valueOf(code), null);
					if (!TextUtils.isEmpty(msg)) {
						msg = msg.replace("##attendee_name##",
								ProfileDAO
										.getName(notificationVO.actionId));
					} else {
						msg = getString(R.string.team_request_accepted,
								ProfileDAO
										.getName(notificationVO.actionId));
					}
					CommonUtil
							.showSnackbarDismiss(
									getActivity(),
									listView,
									msg);
					NotificationDAO
							.changeNotificationVisibility(notificationVO.id);
					load(true);
				} else {
					ErrorsDAO.showResponseError(getContext(), response, R.string.team_join_team_title);
					GamificationTeamAPI.updateRequestStatus(notificationVO.extra2,
							"0");
					NotificationDAO
							.changeNotificationVisibility(notificationVO.id);
					load(true);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			ProgressDialogFragment.createBuilder(context, getFragmentManager())
					.setMessage(R.string.please_wait).setCancelable(true)
					.setTag("tag_progress")
					.setTitle(R.string.team_request_reply).show();
		}

	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader comes from NotificationDAO; because this fragment is the callback, its
		// results arrive in onLoadFinished.
		Loader<Cursor> loader = NotificationDAO.getNotificatins(getActivity());
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The cursor is swapped in first, and moveToFirst also places it on the first row for the
		// scan below.
		adapter.swapCursor(cursor);
		if (cursor == null || !cursor.moveToFirst())
			setEmptyView();
		else {
			errorView.setVisibility(View.GONE);
			// show notification guide !
			if (SharedPreferenceUtil.getBoolean(
					"notification_guide", true)) {
				boolean show = false;
				// The scan stops at the first row whose type is NEW_CONTACT_REQUEST; if no row
				// matches, show stays false.
				do {
					int type = cursor
							.getInt(adapter.COLUMN_INDEX_TYPE);
					if (type == NotificationDAO.NEW_CONTACT_REQUEST) {
						show = true;
						break;
					}
				} while (cursor.moveToNext());
				if (show) {
					// The dialog appears 700 ms later, and only if the fragment is still attached
					// at that moment.
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (getActivity() != null) {

								new AlertDialog.Builder(getActivity())
										.setMessage(
												R.string.msg_notification_guide)
										.setTitle(R.string.tab_notification)
										.setPositiveButton(
												getString(R.string.alert_btn_ok),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														setNotificationGuideShow();
													}
												})
										.setCancelable(false).show();
							}
						}
					}, 700);
					// The flag is cleared right away, so the guide is not offered again even if
					// the delayed dialog never appears; the OK button clears it a second time.
					setNotificationGuideShow();
				}
			}
		}
	}

	/**
	 * Any message sent to this handler refreshes the adapter, while the runnables posted above run
	 * without reaching handleMessage.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Takes the old cursor away from the adapter when the loader is reset.
		adapter.swapCursor(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// An OK result from the attendee or ticket screen reloads the list; other result codes
		// leave it unchanged.
		if (requestCode == REQ_ATTENDEE_DETAIL || requestCode == REQ_TICKET_DETAIL) {
			// reload list
			if (resultCode == Activity.RESULT_OK) {
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
			}
		}else if (requestCode == REQ_CHAT_DETAIL) {
			if (resultCode == Activity.RESULT_OK) {
				getLoaderManager().getLoader(LOADER_ID).onContentChanged();
				//-- the previous screen need to refresh also
				getActivity().setResult(Activity.RESULT_OK);
			}
		}
	}

	/**
	 * Stores false and saves it, so later loads skip the guide check.
	 */
	private void setNotificationGuideShow() {
		SharedPreferenceUtil.putValue(
				"notification_guide", false);
		SharedPreferenceUtil.save();
	}

}
