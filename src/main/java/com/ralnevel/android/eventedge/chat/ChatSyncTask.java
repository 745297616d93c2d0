/*
 * Runs one chat sync off the main thread: doInBackground fetches conversations changed since the
 * timestamp given as the first parameter, stores any it gets, and records a new last-modified time
 * for "chat_conversations". onPostExecute then either broadcasts SYNC_CHAT locally when data
 * arrived or shows an error toast when the call failed. The static isRunning and needToRunAgain
 * flags are shared by every instance, so callers can ask a sync to repeat once the current one
 * ends, and the finally block starts that follow-up.
 */
package com.ralnevel.android.eventedge.chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.Toast;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.errors.ErrorsDAO;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonsDAO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatSyncTask extends AsyncTask<String, Void, JSONArray> {

	/**
	 * True from onPreExecute until onPostExecute finishes, across all instances.
	 */
	public static boolean isRunning = false;
	private JSONObject responce;
	int status = -1;
	Context context = null;
	boolean isFromRecentActivity = false;
	boolean updateChatBadge = false;
	SwipeRefreshLayout refreshLayout = null;
	/**
	 * Read and cleared only in onPostExecute's finally block, which then launches one extra sync
	 * with the stored timestamp.
	 */
	public static boolean needToRunAgain = false;

	
	public ChatSyncTask(Context context, boolean isFromRecentActivity, SwipeRefreshLayout refreshLayout) {
		this.context = context;
		this.isFromRecentActivity = isFromRecentActivity;
		this.updateChatBadge = false;
		this.refreshLayout = refreshLayout;
		}
	
	/**
	 * Leaves context and refreshLayout null, so whoever uses it must assign context before
	 * execute, as the chained run below does.
	 */
	public ChatSyncTask(boolean updateChatBadge) {
		this.updateChatBadge = updateChatBadge;
		this.isFromRecentActivity = false;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		isRunning = true;
	}

	@Override
	protected JSONArray doInBackground(String... params) {
		JSONArray jArray = null;
		responce = AccountsAPI.syncChatInfo(EventEdgeApplication.PROFILE_ID, params[0]);

		// optInt gives 0 when "code" is absent, so such a response takes the error-toast path.
		status = responce.optInt("code");
		
		if(status == 200) {
			jArray = responce.optJSONArray("conversations");
			if (jArray != null && jArray.length() > 0) {
				if (isFromRecentActivity) {
					ChatDAO.insertConversations(jArray, false);
				} else {
					ChatDAO.insertConversations(jArray, true);
				}

				CommonsDAO.updateLastModified("chat_conversations");
			} 
			
		}
		return jArray;
	}
	
	@Override
	protected void onPostExecute(JSONArray result) {
		super.onPostExecute(result);
		try {
			isRunning = false;
		if(status == 200) {
			// A successful call with an empty or missing array sends nothing.
			if(result != null && result.length() > 0 ) { // if we bring new data
				LocalBroadcastManager.getInstance(context).
				sendBroadcast(new Intent("com.ralnevel.android.eventedge.SYNC_CHAT"));
			}
		}else{
			Toast.makeText(context, ErrorsDAO.getErrorMessage(context, responce), Toast.LENGTH_SHORT).show();
		}
		
		if (isFromRecentActivity && refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
			
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			isRunning = false;
		
			// Runs even if the try block threw, so a pending re-sync is never lost to a UI error.
			if (needToRunAgain) {
				ChatSyncTask chatSyncTask = new ChatSyncTask(true);
				chatSyncTask.context = context;
				String modified = CommonsDAO.getModified("chat_conversations");
				chatSyncTask.execute(modified);

				needToRunAgain = false;
			} 
		
		}
       
	}
}
