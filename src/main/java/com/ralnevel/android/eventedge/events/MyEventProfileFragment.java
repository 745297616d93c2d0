/*
 * Shows the user's profile page: app version, a sign-out action, a website link and a list of
 * email addresses. The list merges the locally stored address, placed first, with the account
 * emails from AccountsAPI, fetched by a background task that fills the adapter. Adding an address
 * opens AddEmailActivity and refetches when it returns RESULT_OK. A row's delete icon runs
 * DeleteEmailTask with that row's id and refetches after a successful removal. Sign-out is
 * confirmed in a dialog and then announced through a local broadcast.
 */
package com.ralnevel.android.eventedge.events;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.avast.android.dialogs.fragment.SimpleDialogFragment;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.NetworkUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.ui.CustomTextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyEventProfileFragment extends Fragment {

	private CustomTextView lblVersion, lblSignOut, lblWebsite, lblAddnewEmail;
	private View view;
	protected static final int REQUEST_ADD_EMAIL = 10;
	private EmailListAdapter adapter;
	private View progressBar;
	private ListView listView;
	private DeleteEmailTask deleteEmailTask;

	/**
	 * Shared by every row's delete icon; the icon's tag holds the integer id set in getView,
	 * turned into the string passed to the delete call. Any exception is swallowed, so the list
	 * stays as it was.
	 */
	public View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if(id ==R.id.deleteEmail){
				try{
					String email_id = String.valueOf(v.getTag());
					deleteEmailTask = new DeleteEmailTask(getActivity());
					deleteEmailTask.execute(email_id);
				}catch(Exception e){
					
				}
			}	
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_profile_info, null);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters: findAllViews fills the view fields and the adapter that setListeners and
		// setValues then use.
		init();
		findAllViews();
		setListeners();
		setValues();
	}

	private void init() {
	}

	private void findAllViews() {

		view = getView();

		lblVersion = (CustomTextView) view.findViewById(R.id.lblVersion);
		lblSignOut = (CustomTextView) view.findViewById(R.id.lblSignOut);
		lblWebsite = (CustomTextView) view.findViewById(R.id.lblwebsite);
		lblAddnewEmail = (CustomTextView) view.findViewById(R.id.lblAddnewEmail);
		listView = (ListView) view.findViewById(R.id.listView);
		progressBar = view.findViewById(R.id.progressBar);
		
		adapter = new EmailListAdapter(getActivity());
		listView.setAdapter(adapter);

	}

	private void setListeners() {

		lblSignOut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showLogoutAlert();
			}
		});

		lblWebsite.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Offline clicks do nothing; the URL is the label's own trimmed text passed
				// through CommonUtil.getSecureUrl.
				if(NetworkUtil.isOnline(getActivity())){
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(CommonUtil.getSecureUrl(lblWebsite.getText().toString().trim()))));
				}
			}
		});
		
		lblAddnewEmail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				Intent intent = new Intent(getActivity(), AddEmailActivity.class);
				// The result returns to onActivityResult under this request code.
				startActivityForResult(intent, REQUEST_ADD_EMAIL);
				
			}
		});

	}

	private void setValues() {
		// Starts the first email fetch; the progress bar shows until it completes.
		lblVersion.setText(getString(R.string.my_profile_lbl_version) + EventEdgeApplication.versionName);
		new FetchEmails().execute();
	}

	private void showLogoutAlert() {
		new AlertDialog.Builder(getActivity())
		.setTitle(getString(R.string.application_name))
		.setMessage(R.string.msg_logout_alert)
		.setPositiveButton(R.string.alert_btn_yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The fragment may already be detached when the button is pressed, so the
				// broadcast is only sent with a live activity.
				Context context = getActivity();
				if(context !=null){
					LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.ralnevel.android.eventedge.events.LOGOUT"));
				}
			}
		}).setNegativeButton(R.string.alert_btn_no, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful add triggers a refetch; a cancelled one keeps the current list.
		if(requestCode == REQUEST_ADD_EMAIL){
			if(resultCode == Activity.RESULT_OK){
				new FetchEmails().execute();
			}
		}
	}	
	
	private class EmailListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * Null until the first fetch sets it; getCount reports zero rows meanwhile.
		 */
		private JSONArray emailArray = null;

		EmailListAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		public void setList(JSONArray arr) {
			emailArray = arr;
		}

		@Override
		public int getCount() {
			return emailArray == null ? 0 : emailArray.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// optJSONObject returns null for an out-of-range index or a non-object entry, and
			// getView then leaves the row's content alone.
			return emailArray.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			JSONObject email = emailArray.optJSONObject(position);
			// Entries without an id, such as the local address, report 0.
			return email == null ? 0 : email.optLong("id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A newly inflated row gets its holder and the shared delete listener once; recycled
			// rows reuse both through the tag.
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = inflater.inflate(R.layout.account_email_listitem, null);
				viewHolder.txtEmail = (TextView) convertView.findViewById(R.id.txt_email);
				viewHolder.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteEmail);
				viewHolder.deleteIcon.setOnClickListener(clickListener);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final JSONObject account = getItem(position);
			if (account != null) {
				viewHolder.txtEmail.setText(account.optString("emails"));
				// A missing id also reads as 0, so the local address, built without one, never
				// shows a delete icon; other rows carry their id in the icon's tag for
				// clickListener.
				if (account.optInt("id") ==0) {
					viewHolder.deleteIcon.setVisibility(View.GONE);
				}else{
					viewHolder.deleteIcon.setVisibility(View.VISIBLE);
					viewHolder.deleteIcon.setTag(account.optInt("id"));
				}
			}
			return convertView;
		}

		private class ViewHolder {

			TextView txtEmail;
			
			ImageView deleteIcon;

		}
	}
	
	private class FetchEmails extends AsyncTask<String, Void, JSONObject> {

		@Override
		protected JSONObject doInBackground(String... arg0) {
			// Example: a local address plus two server entries gives three rows, the local one at
			// index 0 with no delete icon; with no local address only the server entries appear.
			JSONArray arr = new JSONArray();
			String email = EventDAO.getEmailAddress();
			if (!TextUtils.isEmpty(email)) {
				try {
					JSONObject emailTemp = new JSONObject();
					emailTemp.put("emails", email);
					arr.put(0, emailTemp);
				} catch (Exception e) {
				}
			}

			// The response is returned even when acnt_emails is absent, so onPostExecute can check
			// its code.
			JSONObject result = AccountsAPI.getEmails();

			try {
				JSONArray emails = result.optJSONArray("acnt_emails");
				if (emails != null) {

					for (int i = 0; i < emails.length(); i++) {
						arr.put(emails.optJSONObject(i));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			adapter.setList(arr);

			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			
			// Skips UI work when the task was cancelled or the fragment has left its activity.
			if(isCancelled() || getActivity() ==null){
				return;
			}
			progressBar.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			// Any code other than 200 shows an error toast, but the list still displays whatever
			// entries were gathered, including the local address.
			if (result.optInt("code") != 200) {
				Toast.makeText(getActivity(), ErrorsDAO.getErrorMessage(getContext(), result), Toast.LENGTH_SHORT).show();
			}
			adapter.notifyDataSetChanged();			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressBar.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	
	private class DeleteEmailTask extends AsyncTask<String, Void, JSONObject>{
		private Context context;
		DeleteEmailTask(Context context){
			this.context =context;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			// params[0] is the id string taken from the delete icon's tag.
			return AccountsAPI.deleteEmail(params[0]);
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			if(isCancelled() || getActivity() ==null){
				return;
			}
			// optInt yields 0 when code is absent, which falls to the default branch.
			int status = result.optInt("code");

			switch (status) {
			case -1: // No network connection
				SimpleDialogFragment.createBuilder(context, getFragmentManager())
				.setTitle(R.string.add_email_remove_email_title)
				.setMessage(R.string.signup_no_network)
				.setPositiveButtonText(R.string.signup_no_network_btn_close).show();
				break;
			case 200: //email removed
				Toast.makeText(context, R.string.add_email_remove_email_success, Toast.LENGTH_SHORT).show();
				// Refetches so the removed address leaves the list.
				new FetchEmails().execute();
				break;
			default:
				// Any other code is reported as a response error under the remove-email title.
				ErrorsDAO.showResponseError(context, result, R.string.add_email_remove_email_title);
				break;
			}
		}
	}
}
