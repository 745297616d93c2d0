/*
 * Shows one chat thread between the signed-in profile and another attendee. It reads the local
 * chat_conversations table through a cursor loader, and a view binder places own messages on the
 * right and the other attendee's on the left. Sending first writes a row with status P to the
 * table. SendChatTask then sends pending rows to the server, oldest first, and broadcasts
 * SYNC_CHAT; the receiver registered in onResume turns that into a loader reload. A timer repeats
 * the send every 30 seconds and also starts SyncChatService, while the action-bar menu toggles
 * blocking of the attendee through the server and offers to copy their profile into the device
 * contacts.
 */
package com.ralnevel.android.eventedge.chat;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.ralnevel.android.analytics.api.AnalyticsUtil;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.profiles.ProfileListsDAO;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.social.ProfileContactVO;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileVO;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.remotebitmap.RemoteBitmapCallback;
import com.ralnevel.android.sqlitecursorloader.SQLiteCursorLoader;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomEditText;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;
import com.ralnevel.android.ui.RoundedImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ChatConversationActivity extends BaseActivity implements
		RemoteBitmapCallback, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Both the first delay and the period of the sync timer, in milliseconds: 30 seconds.
	 */
	private static final long DELAY = 30000;
	/**
	 * Column positions shared with CommentViewBinder; onLoadFinished sets them only when the
	 * cursor has a row, so an empty result keeps the previous values.
	 */
	private static int INDEX_MSG;
	private static int INDEX_SENT_AT;
	private static int INDEX_IAMGE;
	private static int INDEX_PROFILR_ID;
	private static final String READ = "read";
	private static final String IMAGE = "picture";
	/**
	 * Column that holds a message's send time; sendChatsync fills it with server time and the
	 * binder parses it with the zone suffix.
	 */
	private static final String SENT_AT = "modified";
	private static final String PROFILR_ID = "profile_id";
	private static final String MSG = "msg";
	private static final String ID = "_id";
	private static final int LOADER_ID = 1;
	private int INDEX_STATUS;
	private String attendeeID;
	private SimpleCursorAdapter chatAdapter;
	private CustomEditText addChatText;
	private LinearLayout errorView;
	private View view;
	private ListView listView;
	private ImageView btnGo;
	private PopupWindow popupWindow;
	private ProgressDialog progress;
	/**
	 * True when the attendee is blocked; it disables the send button and picks which popup list is
	 * shown. SetPermission flips it only after the server answers 200.
	 */
	private boolean attendeesBlock = false;
	private String title;
	private String timezone;
	/**
	 * Registered only between onResume and onPause. Marking the loader's content changed makes it
	 * reload the thread, and RESULT_OK tells the caller the thread changed.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				getSupportLoaderManager().getLoader(LOADER_ID).onContentChanged();
				ChatConversationActivity.this.setResult(RESULT_OK);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	private ProfileVO profileVO;
	/**
	 * Non-null while a send task is running; the task clears it in its own finally block, so a
	 * later call starts a new one.
	 */
	private SendChatTask sendChatTask;
	private Timer timer;
	/**
	 * Intent extra flag; when true the activity reports RESULT_OK even if nothing is sent.
	 */
	public static final String ARG_RESULT_OK_ON_LOAD="arg_result_ok_on_load";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHomeButton();
		setBackButton();
		// Extras come first because attendeeID, read there, is needed by every later step; init
		// inflates the layout that findAllviews searches, and setListeners relies on
		// attendeesBlock computed in findAllviews.
		handledIntentExtras();
		init();
		findAllviews();
		setListeners();
		scheduleSync();
	}

	private void scheduleSync() {
		// Cancelling any earlier timer keeps only one schedule running.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		// The task runs on the timer's own thread, not the main thread: it starts or nudges the
		// send loop and asks SyncChatService to fetch new messages.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				sendChatToServerIfAny();
				ChatConversationActivity.this.startService(new Intent(ChatConversationActivity.this, SyncChatService.class));
			}
		}, DELAY, DELAY);

	}

	private void init() {
		view = inflater.inflate(R.layout.chat_list, getMiddleContent());
		errorView = (LinearLayout) view.findViewById(R.id.chatErrorView);
		initEmptyView();
	}

	private void handledIntentExtras() {
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			attendeeID = bundle.getString("attendeeId");
			setRightActionBtn1Resource(R.attr.ic_action_more, false, true);
			if(bundle.getBoolean(ARG_RESULT_OK_ON_LOAD,false)){
				setResult(RESULT_OK);
			}
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The attendee id doubles as the notification id, so its chat notification is cleared;
			// parseInt throws for a null or non-numeric id.
			nm.cancel(Integer.parseInt(attendeeID));
		}
	}

	private void initEmptyView() {
		ImageView imageView = (ImageView) errorView.findViewById(R.id.img_blank);
		imageView.setImageResource(R.drawable.blank_chat_indicator);

		TextView textView = (TextView) errorView.findViewById(R.id.txt_err);
		// Module number 28 selects the empty-state text, falling back to the generic no-entries
		// string; the same number is used for the title fallback below.
		textView.setText(CommonsDAO.getModuleEmptyText(28, getString(R.string.no_entries)));

	}

	private void findAllviews() {
		btnGo = (ImageView) view.findViewById(R.id.btnGo);
		btnGo.setImageDrawable(new PressedEffectStateListDrawable(
				ContextCompat.getDrawable(this,R.drawable.send_icon), Color.GRAY));
		ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		listView = (ListView) view.findViewById(R.id.listView);
		addChatText = (CustomEditText) view.findViewById(R.id.editComment);
		addChatText.setHint(R.string.hint_write_comment);
		// Leading space because this is appended to each sent-at value before DateUtil parses it.
		// Falls back to the device zone's short name for the current standard or daylight period
		// when no server zone is set.
		timezone=" "+EventSettings.getString("server_timezone",EventEdgeApplication.EVENT_ID,DateUtil.getDeviceZoneName());
		listView.setEmptyView(errorView);
		listView.setSelector(R.drawable.transperent);
		// Reads the block state under permission type "3", the same type SetPermission writes.
		attendeesBlock = ProfileListsDAO.checkAttendeeBlocked(attendeeID, "3");

		// finish() does not return from this method, so the rest of the setup and the first load
		// still run before the activity closes.
		if(SharedPreferenceUtil.getBoolean("block_chat", false)){
			Toast.makeText(ChatConversationActivity.this, getString(R.string.hide_chat_permision_by_me), Toast.LENGTH_SHORT).show();
			finish();
		}

		title = getString(R.string.alert_title_add_to_contact);

		String connectivityStatus = ProfileListsDAO.getConnectionStatus(attendeeID);
		// Only a status of exactly "C" passes true to getProfile; an empty or any other status
		// passes false.
		if(!TextUtils.isEmpty(connectivityStatus) &&connectivityStatus.equals("C")) {
			profileVO = ProfileDAO.getProfile(attendeeID,true);
		} else {
			profileVO = ProfileDAO.getProfile(attendeeID,false);
		}

		// With no profile or no name the title falls back to the module name; otherwise first name
		// "Ann" and an empty last name give "Ann " trimmed to "Ann".
		if (profileVO == null ||(TextUtils.isEmpty(profileVO.getFirstName()) && TextUtils.isEmpty(profileVO.getLastName()))) {
			setModuleNameByFeature(28);
		} else {
			setModuleName((profileVO.getFirstName()+ " " + profileVO.getLastName()).trim());
		}

		// Starts the loader now that attendeeID is known and listView exists for the adapter built
		// in onLoadFinished.
		load();

	}

	/**
	 * Logs the send, then stores the message locally as pending before any network call; being
	 * offline only shows a notice, so the row stays queued for the timer or the next resume to
	 * send.
	 */
	public void sendChatsync(String msg) {
		AnalyticsUtil.logEvent("ChatMsgNum");
		FlurryAgent.logEvent("ChatMsgNum");
		if (!NetworkUtil.isOnline(ChatConversationActivity.this)) {
			showMessage(this,getString(R.string.err_msg_no_internet));
		}
		addChatText.setText("");

		// The cast relies on onCreateLoader returning the loader from ChatDAO as an
		// SQLiteCursorLoader.
		SQLiteCursorLoader loader= (SQLiteCursorLoader) getSupportLoaderManager().<Cursor>getLoader(LOADER_ID);

		ContentValues values=new ContentValues();
		// pk_chat_id "0" and status "P" mark a row the server has not accepted yet; l_ts, the
		// local time in milliseconds as text, orders the send queue and is the key SendChatTask
		// uses to update or delete this row.
		values.put("pk_chat_id", "0");
		values.put("from_profile_id", EventEdgeApplication.PROFILE_ID);
		values.put("to_profile_id", attendeeID);
		values.put("fk_event_id", EventEdgeApplication.EVENT_ID);
		values.put("msg", msg);
		values.put("status","P");
		values.put(SENT_AT, ScheduleDAO.getServerCurrentTime());
		values.put("l_ts", System.currentTimeMillis()+"");

		loader.insert("chat_conversations", null,values);
		listView.smoothScrollToPosition(chatAdapter.getCount());
		sendChatToServerIfAny();
	}

	private void sendChatToServerIfAny() {
		// If a send task is running, clearing its done flag makes its loop check the table again
		// instead of starting a second task.
		if(sendChatTask==null){
			sendChatTask=new SendChatTask();
			sendChatTask.execute(attendeeID);
		}else{
			sendChatTask.setDone(false);
		}
	}

	private void setListeners() {
		// The button state mirrors attendeesBlock; SetPermission sets it again after a toggle.
		if (attendeesBlock) {
			btnGo.setEnabled(false);
		} else {
			btnGo.setEnabled(true);
		}

		btnGo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input counts as empty and shows an inline error instead of
				// sending.
				String chatMessage = addChatText.getText().toString().trim();
				if (TextUtils.isEmpty(chatMessage)) {
					addChatText.setError(getString(R.string.error_enter_comment));
					addChatText.requestFocus();
				} else {

					if (addChatText.getError() != null) {
						addChatText.setError(null);
					}
					sendChatsync(addChatText.getText().toString().trim());
				}
			}
		});
	}

	private void goToLast() {
		if (listView != null) {
			// Transcript mode keeps the list pinned to the bottom when rows are added later; the
			// selection goes to the last index, so 12 rows select position 11.
			listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

			if (chatAdapter != null && chatAdapter.getCount() > 0) {
				listView.setSelection(chatAdapter.getCount() - 1);
			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen marks this thread read, hides the keyboard and stops listening for
		// SYNC_CHAT, so broadcasts sent while paused cause no reload.
		ChatDAO.markChatAsRead(attendeeID);
		try {
			InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(addChatText.getWindowToken(), 0);
		} catch (Exception e) {
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);

	}

	@Override
	public void onResume() {
		super.onResume();
		// Pairs with the unregister in onPause; each resume also starts sending any pending rows.
		LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver,
				new IntentFilter("com.ralnevel.android.eventedge.SYNC_CHAT"));

		sendChatToServerIfAny();
	}

	protected void load() {
		try {
			// A first call creates the loader; a later call restarts it so onCreateLoader builds a
			// fresh query for attendeeID. forceLoad starts loading at once.
			Loader<Cursor> loader = getSupportLoaderManager().getLoader(LOADER_ID);
			if (loader == null) {
				getSupportLoaderManager().initLoader(LOADER_ID, null, this).forceLoad();
			} else {
				getSupportLoaderManager().restartLoader(LOADER_ID, null, this).forceLoad();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return ChatDAO.getChatConversationsList(this, attendeeID);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// The adapter is built lazily on the first result, once listView exists.
		if (chatAdapter == null) {
			initAdapter();
		}
		if (data != null && data.moveToFirst()) {

			INDEX_MSG = data.getColumnIndex(MSG);
			INDEX_SENT_AT = data.getColumnIndex(SENT_AT);
			INDEX_IAMGE = data.getColumnIndex(IMAGE);
			INDEX_PROFILR_ID = data.getColumnIndex(PROFILR_ID);
			INDEX_STATUS = data.getColumnIndex("status");

		}
		// changeCursor closes the previous cursor; a null or empty cursor leaves the list empty so
		// errorView shows.
		chatAdapter.changeCursor(data);
		goToLast();

	}

	private void initAdapter() {

		// The binder ignores the column index and reads values through the shared INDEX_ fields,
		// so these pairs only decide which five views get bound; _id is mapped just so the bubble
		// layout is visited.
		chatAdapter = new SimpleCursorAdapter(this, R.layout.chat_box_list_item, null,
				new String[] { MSG, SENT_AT, PROFILR_ID, IMAGE ,ID }, new int[] { R.id.txtDescription,
				R.id.txtTime, R.id.commentProfileIconLeft, R.id.commentProfileIconRight,R.id.layoutCommentText }, 0);
		chatAdapter.setViewBinder(new CommentViewBinder(this));
		listView.setAdapter(chatAdapter);

	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		chatAdapter.changeCursor(null);

	}

	@Override
	public void onLeftActionButton1Click() { }

	@Override
	public void onLeftActionButton2Click() { }

	@Override
	public void onRightActionButton1Click() {
		// A new popup is built on every tap so its first item matches the current block state.
		initPopUpWindow();
		popupWindow.showAsDropDown(getRightActionBtn1());
	}

	@Override
	public void onRightActionButton2Click() { }

	private void showProgress(String message) {
		// One dialog is reused across calls; only its message changes.
		if (progress == null) {
			progress = new ProgressDialog(this);
		}
		progress.setMessage(message);
		progress.setCanceledOnTouchOutside(false);
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				progress.cancel();
			}
		});
		progress.show();
	}

	private void stopProgress() {
		if (progress != null) {
			progress.dismiss();
		}
	}

	/**
	 * Toggles blocking of the attendee on the server. params are the attendee id and the
	 * permission type, and the request asks for the opposite of the current attendeesBlock.
	 */
	private class SetPermission extends AsyncTask<String, Void, JSONObject> {
		private int block = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObject = AccountsAPI.setPermission(params[0], params[1], !attendeesBlock);
			// block records the state being requested: 1 when an unblocked attendee is being
			// blocked, 0 for an unblock.
			block = (attendeesBlock) ? 0 : 1;
			// The local permission row is written only when the server answers 200 and returns a
			// permission id.
			if (jsonObject.optInt("code") == 200) {
				if (jsonObject.has("acnt_profile_permission_id")) {
					String permission_id = jsonObject.optString("acnt_profile_permission_id");
					ProfileDAO.updateProfilePermision(permission_id, EventEdgeApplication.PROFILE_ID, params[0], 3, block);
				}

			}
			return jsonObject;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			int status = result.optInt("code");

			stopProgress();
			if (status == 200) {
				// attendeesBlock changes only on success; on failure the snackbar shows the server
				// error and the old state stays.
				attendeesBlock = (block == 1);
			} else {
				ErrorsDAO.showSnackbarError(ChatConversationActivity.this, getMiddleContent(), result);
			}

			btnGo.setEnabled(attendeesBlock ? false : true);

		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the periodic sync so the timer thread no longer calls into this activity after it
		// is destroyed.
		if (timer != null) {
			try{
				timer.cancel();
			}catch(Exception e){
				e.printStackTrace();
			}

		}
	}

	/**
	 * Binds each chat row and picks its side by comparing the row's profile_id with the signed-in
	 * profile id.
	 */
	private class CommentViewBinder implements SimpleCursorAdapter.ViewBinder {
		/**
		 * Stays -1 if the signed-in id is not a number, and then every row is treated as coming
		 * from the other attendee.
		 */
		private long currentUserId = -1;
		private String imageUrl =UrlUtil.EE_BASE_URL+getString(R.string.profile_image_path);
		private int offWhite;
		public CommentViewBinder(Context context) {
			try {
				currentUserId = Long.parseLong(EventEdgeApplication.PROFILE_ID);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Translucent white used for own messages still pending, so unsent text looks dimmed.
			offWhite=Color.parseColor("#66FFFFFF");
		}

		@Override
		public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
			if (view.getId() == R.id.txtDescription) {
				String comment = cursor.getString(INDEX_MSG);
				TextView msg = (TextView) view;
				msg.setText(comment);
				// The other attendee's text is black; own text is dim while its status is P and
				// white once sent.
				if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
					msg.setTextColor(Color.BLACK);
				}else{
					if ("P".equals(cursor.getString(INDEX_STATUS))){
						msg.setTextColor(offWhite);
					}else{
						msg.setTextColor(Color.WHITE);
					}
				}
				return true;
			} else if (view.getId() == R.id.txtTime) {
				view.setVisibility(View.VISIBLE);
				try{
					// The server zone suffix is appended before parsing; any parse or format
					// failure blanks the time instead of failing the row.
					String date = cursor.getString(INDEX_SENT_AT)+timezone;
					Date d1 = DateUtil.getFullDate(date);
					String fulldate = DateUtil.getMsgDisplayDate(d1);
					TextView time = (TextView) view;
					time.setText(fulldate);
					if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
						time.setTextColor(Color.BLACK);
					}else{
						if ("P".equals(cursor.getString(INDEX_STATUS))){
							time.setTextColor(offWhite);
						}else{
							time.setTextColor(Color.WHITE);
						}
					}
				}catch (Exception e) {
					((TextView) view).setText("");
				}
				return true;
			} else if (view.getId() == R.id.commentProfileIconLeft) {
				RoundedImageView imageView = (RoundedImageView) view;
				imageView.setDefaultImageResId(R.drawable.default_people);
				// The left avatar appears only on the other attendee's rows and the right one only
				// on own rows, so exactly one of the two is visible per row.
				if (cursor.getLong(INDEX_PROFILR_ID) != currentUserId) {
					String ownerIamge = cursor.getString(INDEX_IAMGE);
					// An empty picture name passes a null URL, so no profile image path is
					// requested for it.
					if (!TextUtils.isEmpty(ownerIamge)) {
						imageView.setImageUrl(imageUrl + ownerIamge, EventEdgeApplication.mImageLoader);
					} else {
						imageView.setImageUrl(null, EventEdgeApplication.mImageLoader);
					}
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				return true;
			} else if (view.getId() == R.id.commentProfileIconRight) {
				RoundedImageView imageView = (RoundedImageView) view;
				imageView.setDefaultImageResId(R.drawable.default_people);
				if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
					String ownerIamge = cursor.getString(INDEX_IAMGE);
					if (!TextUtils.isEmpty(ownerIamge)) {
						imageView.setImageUrl(imageUrl + ownerIamge, EventEdgeApplication.mImageLoader);
					} else {
						imageView.setImageUrl(null, EventEdgeApplication.mImageLoader);
					}
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
				return true;
			}else if (view.getId() == R.id.layoutCommentText) {
				RelativeLayout.LayoutParams params=(RelativeLayout.LayoutParams) view.getLayoutParams();
				
				// Each branch also clears the opposite alignment rule, since recycled rows keep
				// the rules from their last binding.
				if (cursor.getLong(INDEX_PROFILR_ID) == currentUserId) {
					view.setBackgroundResource(R.drawable.chat_bubble_blue);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);		
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,0);
					view.setLayoutParams(params);
				}else{
					view.setBackgroundResource(R.drawable.chat_bubble_gray);
					params.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);		
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
					view.setLayoutParams(params);
				}
				return true;
			}
			// Returning false lets the adapter bind any other view itself.
			return false;
		}

	}

	public void showContactDialog() {
		// Yes copies the profile into a new device contact; No only closes the dialog.
		new AlertDialog.Builder(ChatConversationActivity.this)
		.setTitle(title)
		.setMessage(getString(R.string.alert_message_add_to_contact))

		.setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				addContact();
			}
		})
		.show();
	}

	public void addContact() {
		// An attendee whose profile is not stored here has nothing to save.
		if (profileVO == null)
			return;
		FlurryAgent.logEvent("AttendeeAddedToAddressBookNum");
		AnalyticsUtil.logEvent("AttendeeAddedToAddressBookNum");
		Intent intent = new Intent(Intent.ACTION_INSERT);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);

		// The name is joined from first and last name without trimming.
		intent.putExtra(ContactsContract.Intents.Insert.NAME, (profileVO.getFirstName() + " " + profileVO.getLastName()));

		ArrayList<ProfileContactVO> contactsList = profileVO.getContactsList();
		// These parallel arrays give three phone and three email slots: primary, secondary and
		// tertiary.
		String phones[] = new String[] { ContactsContract.Intents.Insert.PHONE, ContactsContract.Intents.Insert.SECONDARY_PHONE,
				ContactsContract.Intents.Insert.TERTIARY_PHONE };
		String PhoneTypes[] = new String[] { ContactsContract.Intents.Insert.PHONE_TYPE,
				ContactsContract.Intents.Insert.SECONDARY_PHONE_TYPE, ContactsContract.Intents.Insert.TERTIARY_PHONE_TYPE };
		String emails[] = new String[] { ContactsContract.Intents.Insert.EMAIL, ContactsContract.Intents.Insert.SECONDARY_EMAIL,
				ContactsContract.Intents.Insert.TERTIARY_EMAIL };
		String emailTypes[] = new String[] { ContactsContract.Intents.Insert.EMAIL_TYPE,
				ContactsContract.Intents.Insert.SECONDARY_EMAIL_TYPE, ContactsContract.Intents.Insert.TERTIARY_EMAIL_TYPE };
		// type_choice and value_choice are parallel: the entry's contact type is matched
		// case-insensitively in value_choice, and the label at the same index in type_choice
		// becomes the type extra.
		String[] type_choiceFull = getResources().getStringArray(R.array.type_choice);
		String[] value_choice = getResources().getStringArray(R.array.value_choice);

		// add phone numbers to the intent
		if (contactsList != null && contactsList.size() > 0) {
			// Slots are picked by the entry's position in the whole list, not by how many phones
			// came before: an email followed by a phone puts the phone in the secondary slot. An
			// entry at position 3 or later throws out of bounds, and the empty catch skips it.
			for (int i = 0; i < contactsList.size(); i++) {

				ProfileContactVO profileData = contactsList.get(i);
				String name = "";

				try {
					// Field type "3" marks a phone entry here and "2" an email entry in the loop
					// below.
					if (profileData.getFk_field_type_id().equals("3")) {
						intent.putExtra(phones[i], profileData.getValue());
						for (int k = 0; k < value_choice.length; k++) {
							if (value_choice[k].equalsIgnoreCase(profileData.getContact_type())) {
								name = type_choiceFull[k];
								intent.putExtra(PhoneTypes[i], name);
								break;
							}
						}

					}

				} catch (Exception e) {
				}
			}

		}

		// add emails to the intent
		if (contactsList != null && contactsList.size() > 0) {
			for (int i = 0; i < contactsList.size(); i++) {

				ProfileContactVO profileData = contactsList.get(i);
				String name = "";

				try {
					if (profileData.getFk_field_type_id().equals("2")) {
						intent.putExtra(emails[i], profileData.getValue());
						for (int k = 0; k < value_choice.length; k++) {
							if (value_choice[k].equalsIgnoreCase(profileData.getContact_type())) {
								name = type_choiceFull[k];
								intent.putExtra(emailTypes[i], name);
								break;
							}
						}

					}

				} catch (Exception e) {

				}
			}

		}

		// Hands the prefilled insert request to the contacts app.
		startActivity(intent);

	}

	private void initPopUpWindow() {
		View view = inflater.inflate(R.layout.cityguide_category_list_popup, null);
		// The focusable flag lets the popup take touches and, with a background set, close on an
		// outside tap.
		popupWindow = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,  WindowManager.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.cg_popup_holo_light));

		ListView popupList = (ListView) view.findViewById(R.id.categoryList);

		// Both lists keep the block or unblock action at position 0 and the contact action at
		// position 1, which popUpItemClickListener relies on.
		String[] mListBlock = { getString(R.string.option_block), getString(R.string.option_contact) };
		String[] mListUnblock = { getString(R.string.option_unblock), getString(R.string.option_contact) };

		ItemAdapter popUpListAdapter = new ItemAdapter();
		if (!attendeesBlock) {
			popUpListAdapter.setList(mListBlock);
		} else {
			popUpListAdapter.setList(mListUnblock);
		}
		popupList.setAdapter(popUpListAdapter);
		popupList.setOnItemClickListener(popUpItemClickListener);
		popupList.setCacheColorHint(0);
		popupList.measure(0, 0);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// The popup is half the display width in pixels.
		popupWindow.setWidth(display.getWidth() / 2);
		popupWindow.setContentView(view);
	}

	private android.widget.AdapterView.OnItemClickListener popUpItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (popupWindow != null) {
				popupWindow.dismiss();
			}
			// Position 0 starts the block toggle with permission type 3; any other position offers
			// the contact dialog.
			if (position == 0) {
				showProgress(getString(R.string.setting_progress_dialog_msg));
				new SetPermission().execute(attendeeID, String.valueOf(3));
			} else {
				showContactDialog();
			}

		}
	};

	/**
	 * setList must be called before the adapter is attached, because getCount reads list directly.
	 */
	private class ItemAdapter extends BaseAdapter {
		String[] list;

		@Override
		public int getCount() {
			return list.length;
		}

		public void setList(String[] mList) {
			this.list = mList;
		}

		@Override
		public String getItem(int position) {
			return list[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View contentview, ViewGroup arg2) {

			ViewHolder holder = null;
			View rootView = contentview;

			String name = getItem(position);

			// Rows are inflated once and their TextView is kept in a tag holder for reuse.
			if (rootView == null) {
				holder = new ViewHolder();
				rootView = inflater.inflate(R.layout.cityguide_category_list_popup_item, null);
				holder.txtCategoryName = (TextView) rootView.findViewById(R.id.txtCategoryName);
				rootView.setTag(holder);
			} else {
				holder = (ViewHolder) rootView.getTag();
			}

			holder.txtCategoryName.setText(name);

			return rootView;
		}

		private class ViewHolder {

			private TextView txtCategoryName;
			private ImageView ivCategoryIcon;
		}
	}

	/**
	 * Sends rows with status P one at a time on a background thread. Each pass takes the oldest by
	 * l_ts, sends it, then updates or deletes it; the loop stops when no pending row is left, or
	 * at once on response code -1.
	 */
	private class SendChatTask extends AsyncTask<String, Integer, Void> {
		private String currentAttendee;
		/**
		 * Set when the table has no pending row; setDone(false) from the activity makes the loop
		 * query once more.
		 */
		private boolean done=false;
		void setDone(boolean done) {
			this.done=done;
		}
		@Override
		protected Void doInBackground(String... params) {
			currentAttendee=params[0];
			Cursor c=null;
			try{
				SQLiteDatabase db=DatabaseUtil.getDatabaseInstance();
				do{
					// The query is not limited to currentAttendee, so pending messages to any
					// attendee are sent.
					c=db.rawQuery("SELECT * FROM chat_conversations WHERE status ='P' ORDER BY  l_ts LIMIT 1",null);

					if(c!=null&&c.moveToFirst()){
						String from_profile_id=c.getString(c.getColumnIndex("from_profile_id"));
						String to_profile_id=c.getString(c.getColumnIndex("to_profile_id"));
						String msg=c.getString(c.getColumnIndex("msg"));
						String l_ts=c.getString(c.getColumnIndex("l_ts"));

						JSONObject responce=AccountsAPI.sendChat(from_profile_id, to_profile_id, msg);
						int code=responce.optInt("code");
                        // These three codes count as accepted: ChatDAO updates the local row
                        // identified by l_ts from the response.
                        if (code == 200 || code == 406 || code == 2031) {
							ChatDAO.updateConversations(responce, l_ts);
							if(currentAttendee.equals(to_profile_id)) {
								publishProgress(1);
							}
						} else {
                            // Any other code except -1 shows the error and deletes the row, so a
                            // rejected message is dropped rather than retried; -1 ends the task
                            // and leaves every pending row for the next run.
                            if (code != -1) {
                                ErrorsDAO.showSnackbarError(ChatConversationActivity.this,listView, responce);
                                try {
                                    db.delete("chat_conversations","l_ts=?", new String[]{l_ts});
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }else{
                                return null;
                            }
                        }

					} else {
						done=true;
					}
					// Each pass closes its cursor before the next query.
					DatabaseUtil.closeResource(null, c);
				}while (!done);

			}catch (Exception e) {
				e.printStackTrace();
			}finally{
				// Cleared in finally so the next sendChatToServerIfAny starts a fresh task even
				// after an early return or an exception.
				sendChatTask=null;
				DatabaseUtil.closeResource(null, c);
			}


			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Runs after every send task, including one that returned early, so the activity's
			// receiver reloads the thread.
			LocalBroadcastManager.getInstance(ChatConversationActivity.this.getApplicationContext()).sendBroadcast(
					new Intent("com.ralnevel.android.eventedge.SYNC_CHAT"));
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

	}

}
