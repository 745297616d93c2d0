/*
 * Starts the queue dispatcher service only when the device is online; otherwise nothing happens
 * and queued rows wait for a later call.
 */
package com.ralnevel.android.eventedge.dispatcher;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.util.NetworkUtil;

public class DispatcherHelper {

	/**
	 * To send the queued data immediately.
	 *  
	 * @param ctx
	 *            : Android context
	 */
	public static void checkNow(Context ctx) {
		if(EventEdgeApplication.isInDebug)
			Log.d("Sync UP", "checkNow Called");
		if (NetworkUtil.isOnline(ctx)) {
			Intent serIntent = new Intent(ctx, DispatcherService.class);
			ctx.startService(serIntent);
		}
	}
}
