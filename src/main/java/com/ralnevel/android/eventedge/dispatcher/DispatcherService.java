/*
 * Sends the local request queue to the server over JSON-RPC, one queued row at a time, on the
 * IntentService worker thread. Each row's stored JSON is sent as the params of its stored method.
 * The response is routed by method name to the matching local DAO update, and the row is then
 * deleted. A failure that is not a JSON rejection stops the pass, and the remaining rows stay
 * queued for the next start.
 */
package com.ralnevel.android.eventedge.dispatcher;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.gamification.GamificationDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardDAO;
import com.ralnevel.android.eventedge.messageboard.MsgBoardFragment;
import com.ralnevel.android.eventedge.social.ProfileDAO;
import com.ralnevel.android.eventedge.util.UrlUtil;

import org.alexd.jsonrpc.JSONRPCClient;
import org.alexd.jsonrpc.JSONRPCException;
import org.alexd.jsonrpc.JSONRPCParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class DispatcherService extends IntentService {

	public DispatcherService() {
		super("Queue Dispatcher");
	}

	public static JSONRPCClient getJSONRPCClient() {
		return getJSONRPCClient(UrlUtil.EE_BASE_URL + "webservices/post/index.php");
	}
	
	public static JSONRPCClient getJSONRPCClient(String url) {
		JSONRPCClient jsonRPCClient = JSONRPCClient.create(
				url,
				JSONRPCParams.Versions.VERSION_2);
		jsonRPCClient.setDebug(EventEdgeApplication.isInDebug);
		// 15 * 1000 gives a 15000 ms connection timeout.
		jsonRPCClient.setConnectionTimeout(15 * 1000);
		return (jsonRPCClient);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(EventEdgeApplication.isInDebug)
			Log.d("Sync UP", "Checking...");
		try {
			JSONArray arrData = QueueDAO.getQueuedData();
			if (arrData != null && arrData.length() > 0) {
				JSONObject objData;
				JSONRPCClient client = getJSONRPCClient();
				for (int i = 0; i < arrData.length(); i++) {
					try {
						objData = arrData.optJSONObject(i);
						String method = objData.optString("method");
						String rowID = objData.optString("req_id");
						String dataString = objData.optString("data");
						try {
							JSONObject params = new JSONObject(dataString);
							// _uid is removed from what the server receives but kept for
							// parseResponse, which uses it to find local bonus records.
							String uid = params.optString("_uid");
							if(!TextUtils.isEmpty(uid))
								params.remove("_uid");
							// A null response leaves the row queued and the loop moves on to the
							// next row.
							Object response = client.call(method, params);
							if (response != null) {
								parseResponse(method, rowID, uid, response);
							}
						} catch (JSONRPCException e) {
							e.printStackTrace();
							try {
								// A JSON error message means the server rejected the request for good
								new JSONObject(e.getMessage());
								QueueDAO.removeFromQueue(rowID);
							} catch (Exception e1) {
								// A message that is not JSON, such as a connection error, ends the
								// whole pass, so this row and all later rows are retried on the
								// next run.
								break;
							}
							try {
								e.printStackTrace();
							} catch (Exception e1) {
							}
						}
						try {
							// Waits one second between successive requests.
							Thread.sleep(1000);
						} catch (Exception e) {
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any other failure, such as a malformed stored data string, also stops
						// the pass with the row still queued.
						break;
					}
				}
			} else {
				if(EventEdgeApplication.isInDebug)
					Log.d("Sync UP", "No Data to post");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Deletes the queue row for every non-null response, including ones that are not JSON objects
	 * or whose method has no branch here.
	 */
	private void parseResponse(String method, String rowID, String uid,
			Object response) {
		JSONObject userObject;
		try {
			if (response != null) {
				if (response.toString().startsWith("{")) {
					userObject = (JSONObject) response;
					if (method.equals("manageProfile")) {
						// Nothing to update locally for profile responses
					} else if (method.equals("connectionRequest")) {
						ProfileDAO.parseQrConnectResponse(userObject);
					} else if(method.equals("postMessage")) {
						String receivedUid = userObject.get("device_id").toString();
						String message_id = userObject.get("server_id").toString();
						MsgBoardDAO.updateID(receivedUid, message_id);
						MsgBoardFragment.instance.refresh();
					} else if(method.equals("postBonusActivity")) {
						// With a redeem log id, a msg field deletes the local bonus record for
						// uid; otherwise the server's log id is stored against that uid. Without a
						// redeem log id, a master id updates that rule's completion count instead.
						if(userObject.has("bonus_rule_redeem_log_id")) {
							if(userObject.has("msg")) {
								GamificationDAO.deleteBonusRuleId(uid);
							} else if(!TextUtils.isEmpty(uid)) {
								GamificationDAO.updateBonusRuleId(uid, 
										userObject.optString("bonus_rule_redeem_log_id"));
							}
						} else if(userObject.has("fk_bonus_rule_master_id")) {
							GamificationDAO.updateMasterConsumeCount(
									userObject.optString("fk_bonus_rule_master_id"), 
									userObject.optInt("no_of_time_completed"),
									userObject.optString("fk_event_id"));
						}
					}
				}
				QueueDAO.removeFromQueue(rowID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
