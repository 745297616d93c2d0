/*
 * Lets the user enter a name and a description for a new group chat topic and sends them to
 * GroupChatAPI.addTopic on a background AsyncTask. The group id comes from the JSON in the
 * "arg_data" extra. The save button runs doSave, which checks that both fields are filled, starts
 * NewTopicTask and shows a progress dialog tagged "tag_progress". onPostExecute closes that
 * dialog. On code 200 it finishes with RESULT_OK; otherwise it shows a snackbar error and clears
 * isSaved and addTopicTask so that another save can start.
 */
package com.ralnevel.android.eventedge.groupchat;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.avast.android.dialogs.fragment.ProgressDialogFragment;
import com.avast.android.dialogs.iface.ISimpleDialogCancelListener;
import com.ralnevel.android.eventedge.BaseActivity;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.world_food2017.R;

import org.json.JSONObject;

public class TopicAddActivity extends BaseActivity implements ISimpleDialogCancelListener{
	
	EditText editTextName;
	EditText editTextDesc;
	private JSONObject topic;
	private TextInputLayout inputTopicName;
	private TextInputLayout inputDesc;
	/**
	 * True from the start of a save request until a failed result resets it.
	 */
	private boolean isSaved;
	private View view;
	private NewTopicTask addTopicTask;
	/**
	 * The description error appears only when the length is exactly this value.
	 */
	private int MAX=100;
	private TextView txtCharleft;
	private String id;
	
	private void doSave(){
		String name = editTextName.getText().toString().trim();
		String desc = editTextDesc.getText().toString().trim();
		
		// isSaved is cleared only when both fields are filled and no task is pending. A second tap
		// while a request runs finds addTopicTask set, keeps isSaved true and does nothing.
		if(!TextUtils.isEmpty(name) && !TextUtils.isEmpty(desc) && addTopicTask == null)
			isSaved = false ;
		
		if(!isSaved){
			if(name.length()==0){
				inputTopicName.setError(getString(R.string.err_msg_admin_empty));
				editTextName.requestFocus();
			}
			else if(desc.length()==0){
				inputDesc.setError(getString(R.string.err_msg_admin_empty));
				editTextDesc.requestFocus();
			}
			else{
				isSaved = true;
				addTopicTask = new NewTopicTask();
				// exe records the values on the task and passes them as params in the order id,
				// name, desc.
				addTopicTask.exe(id, name, desc);
				// The tag must match the one onPostExecute searches for, or the dialog stays open.
				ProgressDialogFragment
						.createBuilder(this, getSupportFragmentManager())
						.setMessage(R.string.please_wait)
						.setTitle(getModuleName()).setCancelable(true)
						.setTag("tag_progress").show();
			}
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = inflater.inflate(R.layout.topic_create_new_main, getMiddleContent());
		setModuleName(getString(R.string.groupchat_new_topic));
		setLeftActionBtn1Resource(R.attr.cancel, false, true);
		setRightActionBtn1Resource(R.attr.save, false, true);
		editTextName = (EditText) view.findViewById(R.id.editTopicName);
		editTextDesc = (EditText) view.findViewById(R.id.editDesc);
		inputTopicName = (TextInputLayout) view.findViewById(R.id.inputTopicName);
		inputDesc = (TextInputLayout) view.findViewById(R.id.inputDesc);

		editTextDesc.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				int len = s.toString().length();
				// At 99 or 101 characters the error is cleared again; only a length of exactly 100
				// shows it.
				if (len == MAX) {
					inputDesc.setError(getString(R.string.error_maximum_char_allowed,new Object[] { MAX }));
				} else {
					if (inputDesc.getError() != null)
						inputDesc.setError(null);
				}
			}
		});
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			try {
				String data = bundle.getString("arg_data");
				JSONObject json = new JSONObject(data);
				// optString gives an empty string when the key is absent; bad JSON is only logged,
				// which leaves id null.
				id = json.optString("group_id");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onLeftActionButton1Click() {
		onBackPressed();
	}

	@Override
	public void onLeftActionButton2Click() {
	}

	@Override
	public void onRightActionButton1Click() {
		doSave();
	}

	@Override
	public void onRightActionButton2Click() {
	}
	/**
	 * The id, name and desc fields of the task shadow the activity's fields inside its methods.
	 */
	public class NewTopicTask extends AsyncTask<String, Void, JSONObject> {
		private String id;
		private String name;
		private String desc;
		@Override
		protected JSONObject doInBackground (String... params){
			return GroupChatAPI.addTopic(params[0], params[1], params[2]);
		}
		
		public void exe(String id, String name, String desc){
			this.id = id;
			this.name = name;
			this.desc = desc;
			execute(id, name, desc);
		}
	
		@Override
		protected void onPostExecute(  JSONObject result) {
			super.onPostExecute(result);
			ProgressDialogFragment pdf = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("tag_progress");
			if (pdf != null) {
				pdf.dismiss();
			}
			
			if(result.optInt("code") == 200){
				// Here id is the task's own field. When a topic object exists, the result carries
				// it back with the new title and description in "arg_data".
				if(topic!=null && id!=null){
					try{
						topic.put("title", name);
						topic.put("description", desc);
					}
					catch(Exception e){
						e.printStackTrace();
					}
					Intent intent = new Intent();
					intent.putExtra("arg_data", topic.toString());
					setResult(RESULT_OK , intent );
				}
				else
					setResult(RESULT_OK);
				finish();
			}
			else{
				// A failed save clears the flag so the user can edit the fields and try again.
				isSaved = false ;
				ErrorsDAO.showSnackbarError(TopicAddActivity.this,
						view, result);
			}
			// Clearing the task lets doSave start a new one on the next tap.
			addTopicTask = null;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	}

	/**
	 * Cancelling the progress dialog does nothing here; the task keeps running and its result is
	 * still handled.
	 */
	@Override
	public void onCancelled(int requestCode) {
	}
	

}
