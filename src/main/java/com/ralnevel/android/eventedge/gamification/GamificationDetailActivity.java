/*
 * Shows the detail screen for one gamification task and lets the user redeem it for points.
 * onCreate first checks the per-event logged-in flag. If the flag is missing, it starts login, and
 * the result comes back through onActivityResult into parseProfileInfo. That either opens the
 * profile screen, whose return calls init, or marks the user logged in and calls init directly.
 * init inflates the layout, loads the task by its "taskID" extra and fills the views; tapping the
 * redeem area leads through askToRedeem to a QR scan, PIN dialog, SnowShoe scan or quiz. Codes
 * from the QR, SnowShoe and PIN paths all end in savePointValue, and the two nested dialog
 * fragments call back into the hosting activity's methods and redeemMethodId field.
 */
package com.ralnevel.android.eventedge.gamification;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.gamification.quiz.QuizQuestionActivity;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.schedule.ScheduleDAO;
import com.ralnevel.android.eventedge.snowshoe.SnowShoeActivity;
import com.ralnevel.android.eventedge.social.ProfileActivity;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.social.ProfileSync;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.CroutonUtil;
import com.ralnevel.android.eventedge.util.DateUtil;
import com.ralnevel.android.eventedge.util.DeviceUtil;
import com.ralnevel.android.eventedge.util.DisplayDateFormater;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.EventSettings;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.eventedge.world_food2017.LoginActivity;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.SharedPreferenceUtil;
import com.ralnevel.android.ui.CustomTextView;
import com.ralnevel.android.ui.PressedEffectStateListDrawable;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class GamificationDetailActivity extends BaseActivity {

	/**
	 * Extra key under which the QR screen returns the scanned code, read in onActivityResult.
	 */
	public static final String ARG_CODE = "arg_code";
	/**
	 * Task being shown; when no task matches the id it stays null, loadUI is skipped and the views
	 * keep their layout defaults.
	 */
	public GamificationVO gamificationVO;
	public static SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * Root of the task layout inflated into the middle content area by init; later view lookups go
	 * through it.
	 */
	private View view;
	DisplayDateFormater displayDateFormater;
	/**
	 * Request codes routed by onActivityResult; REQUEST_QR is the instance field declared further
	 * down.
	 */
	private static final int REQUEST_LOGIN = 10;
	private static final int REQUEST_PROFILE = 11;
	protected static final int REQUEST_SNOWSHOE = 111;
	/**
	 * Created with the activity, so its delayed runnables for the keyboard and the wrong-code
	 * dialog run on the main thread.
	 */
	private Handler handler = new Handler();

	private CustomTextView txtTitle;

	private CustomTextView txtPoint;
	private CustomTextView lblUpTo;
	private CustomTextView txtPointTag;
	private CustomTextView txtTaskDescription;
	private CustomTextView txtRedeem;
	private ImageView imageTask;

	/**
	 * Event id used by parseProfileInfo for preferences and profile storage; it is assigned only
	 * in onCreate's not-logged-in branch, before login starts.
	 */
	private String eventId;

	private LinearLayout lytRedeem;

	private int REQUEST_QR = 110;

	/**
	 * Redeem type id picked by the last redeem tap or choice dialog; getPointValue passes it to
	 * the code lookup, so it must be set before any code arrives.
	 */
	private String redeemMethodId;

	/**
	 * taskId becomes the "taskID" long extra that init reads; a missing extra is read as 0.
	 */
	public static Intent getIntent(Context context, long taskId) {
		Intent intent = new Intent(context, GamificationDetailActivity.class);
		intent.putExtra("taskID", taskId);
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The login flag is stored per event; on this branch init is not called, so the screen
		// stays empty until login or the profile screen returns.
		if (!EventPreferenceUtil.getBoolean("logged_in",
				EventEdgeApplication.EVENT_ID)) {
			eventId = EventEdgeApplication.EVENT_ID;
			Intent intent = LoginActivity.getIntent(this,
					EventEdgeApplication.appLoginType,
					Constants.TransitionFrom.Dashboard,
					EventEdgeApplication.EVENT_ID);
			startActivityForResult(intent, REQUEST_LOGIN);
		} else {
			init();
		}
	}

	/**
	 * Builds the whole screen; called from onCreate when already logged in, after a successful
	 * login in parseProfileInfo, and on return from the profile screen.
	 */
	private void init() {
		view = inflater.inflate(R.layout.gamification_task_detail,
				getMiddleContent());
		setBackButton();
		setHomeButton();

		txtRightText.setText(getString(R.string.me));
		int resid;
		// Resolves the person icon from the current theme; the TypedArray must be recycled, and
		// resid is -1 if the theme lacks the attribute.
		TypedArray attribute = this.getTheme().obtainStyledAttributes(
						new int[] { R.attr.ic_social_person });
		resid = attribute.getResourceId(0, -1);
		attribute.recycle();
		// Puts the icon to the left of the "me" text, drawn gray while pressed.
		txtRightText.setCompoundDrawablesWithIntrinsicBounds(
				new PressedEffectStateListDrawable(
						this.getResources().getDrawable(resid), Color.GRAY),
						null, null, null);
		setRightActionTextVisible(true);
		txtRightText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(GamificationDetailActivity.this,	GamificationProfileActivity.class);
				startActivity(intent);
			}
		});

		setDetailModuleName();

		displayDateFormater = new DisplayDateFormater(this);

		// The long extra is turned into a string key for the lookup, so task 42 is looked up as
		// "42".
		gamificationVO = GamificationDAO
				.getGamificationVO(String.valueOf(getIntent().getLongExtra(
						"taskID", 0)));

		// Views must be looked up before loadUI, which writes into every one of them.
		findAllViews();

		if (gamificationVO != null) {
			loadUI();
		}

	}

	private void findAllViews() {
		txtTitle = (CustomTextView) view.findViewById(R.id.txtTitle);

		txtPoint = (CustomTextView) view.findViewById(R.id.txtPoint);
		lblUpTo = (CustomTextView) view.findViewById(R.id.txtlblUPTO);

		txtPointTag = (CustomTextView) view.findViewById(R.id.txtPointTag);

		txtTaskDescription = (CustomTextView) view
				.findViewById(R.id.txtTaskDescription);

		txtRedeem = (CustomTextView) view.findViewById(R.id.txtRedeem);

		imageTask = (ImageView) view.findViewById(R.id.taskImage);

		lytRedeem = (LinearLayout) view.findViewById(R.id.lytRedeem);

		// code to block from admin side
		boolean isBlockFromAdmin = SharedPreferenceUtil.getBoolean("block_gamification_admin",false);
		
		// Unlike the logged-in flag, this admin block flag is read without an event id.
		if (isBlockFromAdmin) {// hide redeem
			lytRedeem.setVisibility(View.GONE);
		}

	}

	/**
	 * Type ids "1", "2", "3" and "5" open the QR screen, the PIN dialog, the SnowShoe scanner and
	 * the quiz. Any other id does nothing.
	 */
	private void askToRedeem(HashMap<String, String> methodHashMap) {

		// Type ids are compared as strings, ignoring case; the map keys come from the redeem type
		// rows of GamificationDAO.
		String typeId = methodHashMap.get("gmfn_redeem_type_id");
		String typeDescription = methodHashMap.get("type_description");
		String typeName = methodHashMap.get("type_name");

		int taskId = gamificationVO.getGmfn_task_id();

		if (typeId.equalsIgnoreCase("1")) {
			Intent intent = new Intent(this, EarnPointsQrActivity.class);
			intent.putExtra("gmfn_redeem_type_id", typeId);
			intent.putExtra("type_description", typeDescription);
			intent.putExtra("gmfn_task_id", taskId);
			// The QR screen answers with REQUEST_QR and the code under ARG_CODE.
			startActivityForResult(intent, REQUEST_QR);
		} else if (typeId.equalsIgnoreCase("2")) {
			showPinPopup(typeDescription, typeId, typeName);
		}else if (typeId.equalsIgnoreCase("3")) {
			Intent intent = new Intent(this, SnowShoeActivity.class);
			// Asks the SnowShoe screen only to scan; its stamp data comes back under "extra_data"
			// with REQUEST_SNOWSHOE.
			intent.putExtra("arg_scan_only", true);
			intent.putExtra("moduleName", txtTitle.getText());
			startActivityForResult(intent, REQUEST_SNOWSHOE);
		} else if (typeId.equalsIgnoreCase("5")) {
			startActivity(new Intent(this, QuizQuestionActivity.class)
					.putExtra(QuizQuestionActivity.ARG_TASK_ID, String.valueOf(taskId)));
		}
	}

	/**
	 * Looks up the points for a code under the current redeemMethodId and task; savePointValue
	 * treats a null map, or one missing its keys, as a wrong code.
	 */
	private HashMap<String, String> getPointValue(String qrValue){
		HashMap<String, String> hashMap = GamificationDAO.getPointValueList(redeemMethodId,qrValue,gamificationVO.getGmfn_task_id());
		return hashMap;
	}
	
	/**
	 * Any exception is only logged, so a failure just leaves the keyboard closed.
	 */
	private void showKeyboard(EditText edtPin){
		try{
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if(imm!=null){
				imm.showSoftInput(edtPin, 0);
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	/**
	 * msg becomes the dialog message; id and name are not passed on.
	 */
	private void showPinPopup(String msg, final String id, final String name){
		final RedeemViaCodeDialogFragment dialog =new RedeemViaCodeDialogFragment();
		Bundle bundle=new Bundle();
		bundle.putString("msg", msg);
		dialog.setArguments(bundle);
		dialog.show(getSupportFragmentManager(), "Dialog");
		// The fragment creates editCode in onCreateDialog, which runs after show returns, so focus
		// and the keyboard wait 400 ms; the null check covers the field still not existing then.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(dialog.editCode!=null){
					dialog.editCode.requestFocus();
					showKeyboard(dialog.editCode);
				}
			}
		}, 400);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent result) {
		super.onActivityResult(requestCode, resultCode, result);
		// QR and SnowShoe results are handled before the switch; a cancelled scan returns a code
		// other than RESULT_OK and changes nothing.
		if (requestCode == REQUEST_QR && resultCode == RESULT_OK) {
			Bundle extras = result.getExtras();
			if (extras != null) {
				String qrcode = extras.getString(ARG_CODE);
				savePointValue(qrcode);
				// Disables the redeem area after any returned QR code, matched or not.
				lytRedeem.setEnabled(false);
			}
		}else if (requestCode == REQUEST_SNOWSHOE && resultCode==RESULT_OK){
			String stamp_data = result.getStringExtra("extra_data");
			if (!TextUtils.isEmpty(stamp_data)){
				savePointValue(stamp_data);
			}
		}
		// Login and profile results are dispatched here; other request codes fall through
		// untouched.
		switch (requestCode) {
		case REQUEST_LOGIN:
			if (resultCode == RESULT_OK) {
				if (result != null) {
					String profileData = result
							.getStringExtra("data_profile");
					if (!TextUtils.isEmpty(profileData)) {
						try {
							// JSON or profile errors are swallowed, leaving the screen uninflated.
							parseProfileInfo(new JSONObject(profileData));
						} catch (Exception e) {
						}
					}
				}
			}
			break;
		case REQUEST_PROFILE:
			// init runs whatever result code the profile screen returns.
			init();
			break;
		}
	}

	/**
	 * profile_status 1 means a profile exists, 0 means none, and anything else means logged in.
	 * optInt gives 0 for a missing key, so a missing status takes the create-profile path.
	 */
	protected void parseProfileInfo(JSONObject resultJson) {
		int hasProfile = resultJson.optInt("profile_status");
		EventPreferenceUtil.savePreference("profile_status",
				String.valueOf(hasProfile), eventId);
		JSONObject profile = resultJson.optJSONObject("profile");

		if (hasProfile == 1) {// Profile is already created but user not logged
			// into so show profile
			String profileId = profile.optString("profile_id");
			ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
			ProfileSync profileSync = new ProfileSync(eventId, null);
			profileSync.insertBasic(profile);
			moveToProfile(profileId);
		} else if (hasProfile == 0) {
			moveToProfile(null);
		} else {// successfully login
			// Stores the profile, records its id and the per-event logged-in flag, and sets the
			// global PROFILE_ID before building the screen.
			ProfileSync profileSync = new ProfileSync(eventId, null);
			profileSync.insertBasic(profile);
			String profileId = profile.optString("profile_id");
			ProfileDAO.saveLoggedInProfileIdForEvent(profileId, eventId);
			EventPreferenceUtil.savePreference("logged_in", "1", eventId);

			EventEdgeApplication.PROFILE_ID = profileId;
			init();
		}
	}

	/**
	 * With a null or empty id no profile id extra is sent; the profile screen returns through
	 * REQUEST_PROFILE.
	 */
	private void moveToProfile(String profileId) {
		Intent intent = new Intent(this, ProfileActivity.class);
		intent.putExtra("arg_transition_from",
				Constants.TransitionFrom.Dashboard);
		if (!TextUtils.isEmpty(profileId))
			intent.putExtra("arg_profile_id", profileId);
		intent.putExtra("arg_from_login", true);

		startActivityForResult(intent, REQUEST_PROFILE);
	}

	/**
	 * Redeems a code: a matching lookup shows the points, posts the completion, saves it locally
	 * and switches the view to the earned state; otherwise a wrong-code dialog appears.
	 */
	private void savePointValue(String qrCodeValue){
		HashMap<String, String> hashMap = getPointValue(qrCodeValue);
		if(hashMap!=null && hashMap.containsKey("point_value") && hashMap.containsKey("gmfn_code_id")){
			final String pointValue = hashMap.get("point_value");
			final String codeId = hashMap.get("gmfn_code_id");
			txtPoint.setText(pointValue);
			
			// The server's current time is the completion time stored below; the event's server
			// timezone is appended only for parsing it into postTime.
			String postTimeString = ScheduleDAO.getServerCurrentTime();
			Date postTime = null;
			try {
				String timezone = " "+EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID);
				postTime = DateUtil.getFullDate(postTimeString+timezone);
			} catch (ParseException e1) {
				e1.printStackTrace();
			}
			
			// Lets the calling screen see RESULT_OK once a code has matched.
			setResult(RESULT_OK);
			// Posts to the server, then saves locally with the raw time string, not the parsed
			// date.
			GamificationAPI.postCompletedData(String.valueOf(gamificationVO.getGmfn_task_id()), codeId, pointValue);

			// save to DB
			GamificationDAO.saveCompletedTask(String.valueOf(gamificationVO.getGmfn_task_id()), codeId, postTimeString, EventEdgeApplication.EVENT_ID);
			view.findViewById(R.id.txtlblUPTO).setVisibility(View.GONE);
			txtPointTag.setVisibility(View.VISIBLE);
			txtPointTag.setText(R.string.gamification_tag_you_earned);
			txtPointTag.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale_up));
			
			if (postTime != null) {
				// For example, the earned label gets the parsed server time formatted by DateUtil
				// and is enlarged to 17.
				txtRedeem.setText(getString(R.string.lblEarned, DateUtil.getGamifucationDate(postTime)));
				txtRedeem.setTextSize(17);
				lytRedeem.setEnabled(false);
			}
			
			CroutonUtil.showCroutonOnTop(this, pointValue);

		}else{
			// A failed lookup shows the dialog 300 ms later through the handler rather than at
			// once.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					SimpleDialogFragment.createBuilder(GamificationDetailActivity.this, getSupportFragmentManager()).setTitle(R.string.gamification_btn_redeem_points)
					.setMessage(R.string.gamification_incorrect_code)
					.setPositiveButtonText(R.string.alert_btn_ok)
					.show();	
				}
			},300);
		}
	}

	/**
	 * Hidden views: a missing title or description, a missing image, and the redeem area when the
	 * task has no redeem methods.
	 */
	private void loadUI() {
		if (gamificationVO.getTask_name() != null
				&& gamificationVO.getTask_name().length() > 0) {
			txtTitle.setText(gamificationVO.getTask_name());
		} else {
			txtTitle.setVisibility(View.GONE);
		}

		// The literal text "null" counts as no description.
		if (gamificationVO.getTask_description() != null
				&& gamificationVO.getTask_description().length() > 0
				&& !gamificationVO.getTask_description()
				.equalsIgnoreCase("null")) {
			txtTaskDescription.setText(gamificationVO.getTask_description());
		} else {
			txtTaskDescription.setVisibility(View.GONE);
		}

		if (gamificationVO.getPoint_value() != null
				&& gamificationVO.getPoint_value().length() > 0) {
			txtPoint.setText(gamificationVO.getPoint_value());
		} else {
			// A missing point value shows "0".
			txtPoint.setText("0");
		}
		txtPointTag.setVisibility(View.GONE);

		if (gamificationVO.getImage() != null
				&& gamificationVO.getImage().length() > 0) {
			// Image URL is the base URL, then the task image path resource, then the image name.
			StringBuffer buffer = new StringBuffer();
			buffer.append(UrlUtil.EE_BASE_URL)
					.append(getString(R.string.task_image_path))
					.append(gamificationVO.getImage());

			imageTask.setVisibility(View.VISIBLE);
			EventEdgeApplication.mImageLoader.get(buffer.toString(), imageTask);
		} else {
			imageTask.setVisibility(View.GONE);
		}
		
		List<HashMap<String, String>> methidList = GamificationDAO.getTypeList(gamificationVO.getGmfn_task_id());

		if(methidList == null || methidList.size() ==0 ){
			lytRedeem.setVisibility(View.GONE);
		}
		
		// Completed tasks show their completion date and earned tag and get no click listener;
		// others get redeemClickListener.
		if(gamificationVO.isFromCompleted()){
			lblUpTo.setVisibility(View.INVISIBLE);
		    if(!TextUtils.isEmpty(gamificationVO.getCompletedOn())){
		    	try {
		    		// add timezone for eventzone
		    		String timezone = " "+EventSettings.getString("server_timezone", EventEdgeApplication.EVENT_ID, DateUtil.getDeviceZoneName());
		    		txtRedeem.setText(getString(R.string.gamification_completed_on, DateUtil.getGamifucationDate(DateUtil.getFullDate(gamificationVO.getCompletedOn()+timezone))));
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
			// Display earned tag
			txtPointTag.setVisibility(View.VISIBLE);
			txtPointTag.setText(R.string.gamification_tag_you_earned);
			
		} else {
			view.findViewById(R.id.lytRedeem).setOnClickListener(redeemClickListener);
		}
	}

	/**
	 * Re-reads the methods on each tap: one method goes straight to askToRedeem, several open the
	 * choice dialog, none shows an alert.
	 */
	private View.OnClickListener redeemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			List<HashMap<String, String>> methidList = GamificationDAO
					.getTypeList(gamificationVO.getGmfn_task_id());
			if ((methidList != null) && (methidList.size() > 0)) {
				if (methidList.size() == 1) {
					HashMap<String, String> methodHashMap = methidList.get(0);
					// redeemMethodId must be set before askToRedeem so the later code lookup uses
					// this method.
					redeemMethodId = methodHashMap.get("gmfn_redeem_type_id");
					askToRedeem(methodHashMap);
				} else {
					if (methidList.size() > 1) {
						ChooseRedeemMethodDialogFragment dialog =new ChooseRedeemMethodDialogFragment();
						Bundle bundle=new Bundle();
						// The list travels in the fragment arguments so the dialog can build its
						// choices from them.
						bundle.putSerializable("list", (Serializable) methidList);dialog.setArguments(bundle);
						dialog.show(getSupportFragmentManager(), "Dialog");
					}
				}
			} else {
				showAlert(GamificationDetailActivity.this,getString(R.string.gamification_no_redeem_methods));
			}
		}
	};

	/**
	 * These toolbar action callbacks are left empty, so those buttons do nothing on this screen.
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
	 * PIN entry dialog: confirm sends the trimmed text to the host's savePointValue, and empty
	 * text shows a toast instead.
	 */
	public static class RedeemViaCodeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
		private String msg;
		public EditText editCode;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Requires the "msg" argument set by showPinPopup.
			msg = getArguments().getString("msg");
		    final LinearLayout layout = new LinearLayout(getActivity());
		    editCode = new EditText(getActivity());
		    editCode.setGravity(Gravity.CENTER_HORIZONTAL);
		    editCode.setInputType(InputType.TYPE_CLASS_TEXT);
		    LinearLayout.LayoutParams  params    = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		    // 20 dp of padding, converted to pixels for this device.
		    int padding = DeviceUtil.convertDpToPixel(20, getActivity());
		    layout.setPadding(padding, padding, padding, padding);
		    layout.addView(editCode, params);
		    editCode.requestFocus();
		    
		    // The dialog is shown here because getButton returns the button only once the dialog
		    // has been created.
		    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.gamification_btn_redeem_points).setMessage(msg)
		    .setPositiveButton(R.string.gamification_pin_confirm,
		            this)
		    .setNegativeButton(R.string.gamification_pin_cancel,
		        null).setView(layout)
		    .show();
		    
		    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
		    negativeButton.setTextColor(Color.GRAY);
			return dialog;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// If the dialog outlives its activity, the input is dropped and the dialog just
			// closes.
			if(getActivity()!=null){
            String value = editCode.getText().toString().trim();
            if(!TextUtils.isEmpty(value))
			 ((GamificationDetailActivity)getActivity()).savePointValue(value);
            else
            	Toast.makeText(getActivity(), R.string.gamification_pin_required, Toast.LENGTH_SHORT).show();}
			dialog.dismiss();
		}
		
	}
	/**
	 * Lists the redeem methods by type_name as single choices; OK stores the choice, sets the
	 * host's redeemMethodId and calls askToRedeem.
	 */
	public static class ChooseRedeemMethodDialogFragment extends DialogFragment implements DialogInterface.OnClickListener{
		private List<HashMap<String, String>> methodList;
		public EditText editCode;

        /**
         * Position of the last chosen method, used as the preselected item next time; it is a
         * position, not an id, so a changed list can preselect a different method.
         */
        private static final String KEY_LAST_REDEEM_METHOD="key_last_redeem_methods";
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			methodList = (List<HashMap<String, String>>) getArguments().getSerializable("list");
			String[] methods = new String[methodList.size()];
			for (int i = 0; i < methodList.size(); i++) {
				methods[i] = methodList.get(i).get("type_name");
			}
			
			// A null item listener means a tap only marks the choice; OK reads the checked
			// position from the list view.
			AlertDialog dialog = new AlertDialog.Builder(getActivity()).setSingleChoiceItems(methods,
					SharedPreferenceUtil.getInt(KEY_LAST_REDEEM_METHOD, 0), null)
					.setTitle(R.string.gamification_redeem_choose_method_title)
					.setPositiveButton(R.string.alert_btn_ok,this)
					.setNegativeButton(R.string.gamification_pin_cancel,null).show();
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
			.setTextColor(Color.GRAY);
			return dialog;
		}
		@Override
		public void onClick(DialogInterface dialog, int which) {
			ListView alertListView = (((AlertDialog) dialog).getListView());
			int whichTobe = alertListView
					.getCheckedItemPosition();
			// The checked position is -1 when nothing is chosen; then nothing is saved or started.
			if (whichTobe >= 0 && whichTobe < methodList.size()) {
				// Saved before redeeming starts, so the choice is kept even if the activity is
				// gone.
				SharedPreferenceUtil.putValue(
						KEY_LAST_REDEEM_METHOD, whichTobe);
				SharedPreferenceUtil.save();
				if (getActivity() != null) {
					HashMap<String, String> m = methodList
							.get(whichTobe);
					((GamificationDetailActivity)getActivity()).redeemMethodId = m
							.get("gmfn_redeem_type_id");
					((GamificationDetailActivity)getActivity()).askToRedeem(methodList
							.get(whichTobe));
				}
			}
			dialog.dismiss();
		}
		
	}
}
