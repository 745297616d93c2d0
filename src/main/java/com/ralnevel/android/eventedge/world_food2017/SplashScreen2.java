package com.ralnevel.android.eventedge.world_food2017;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.beacon.BeaconBroadcastReceiver;
import com.ralnevel.android.eventedge.dashboard.DashBoardActivity;
import com.ralnevel.android.eventedge.events.EventDAO;
import com.ralnevel.android.eventedge.events.EventListActivity;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.AppUtil;
import com.ralnevel.android.eventedge.util.CommonsDAO;
import com.ralnevel.android.eventedge.util.Constants;
import com.ralnevel.android.eventedge.util.EventPreferenceUtil;
import com.ralnevel.android.eventedge.util.UrlUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Launcher screen. It fetches the server config from the config URL (the setting
 * R.string.config_url) into the "server-config-data" preference, applies it with
 * UrlUtil.loadURLs (a single-event app also stores the server's events) and then opens the login (Pre login apps), the dashboard of the event already
 * set up on this device, or the event list. Notifications and restarts open this screen too; their
 * extras (eventID, redirect_policy, redirect_detail_id, sync_dashboard, extra_beacon_major) are
 * passed on to the dashboard.
 */
public class SplashScreen2 extends Activity {

	public static final String PREF_SERVER_CONFIG = "server-config-data";
	private static final int TIMEOUT = 15000;

	private View progress;
	private TextView message;
	private View retry;
	private LoadConfigTask task;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		progress = findViewById(R.id.splashProgress);
		message = (TextView) findViewById(R.id.splashMessage);
		retry = findViewById(R.id.splashRetry);
		retry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});
		start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (task != null) {
			task.cancel(true);
		}
	}

	private void start() {
		progress.setVisibility(View.VISIBLE);
		message.setVisibility(View.GONE);
		retry.setVisibility(View.GONE);
		task = new LoadConfigTask();
		task.execute();
	}

	/**
	 * Fetches the config and applies what is stored (the fetched one, else the one kept from an
	 * earlier start). False when there is no usable config at all.
	 */
	private class LoadConfigTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			Context context = getApplicationContext();
			loadBaseUrlIfChanged(context, false);
			String config = SharedPreferenceUtil.getString(PREF_SERVER_CONFIG, "");
			boolean loaded = UrlUtil.loadURLs(context);
			// Switching to another configured event logs out of the event list, which clears all
			// preferences: keep the config that was just applied.
			if (loaded && !SharedPreferenceUtil.contains(PREF_SERVER_CONFIG)) {
				SharedPreferenceUtil.putValue(PREF_SERVER_CONFIG, config);
				SharedPreferenceUtil.save();
			}
			// A single-event app shows no event list, whose fetch stores the events: the event
			// list opens the configured event by its stored login type, so fetch them here.
			if (loaded && EventEdgeApplication.singleEvent) {
				fetchEvents();
			}
			return loaded;
		}

		@Override
		protected void onPostExecute(Boolean loaded) {
			if (isCancelled() || isFinishing()) {
				return;
			}
			if (loaded) {
				route();
			} else {
				progress.setVisibility(View.GONE);
				message.setText(R.string.splash_config_error);
				message.setVisibility(View.VISIBLE);
				retry.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Fetches the config from the config URL and stores it in "server-config-data" when it is a
	 * JSON object that differs from the stored one. With applyIfChanged a changed config is applied
	 * at once (UrlUtil.loadURLs). Returns true when the stored config changed. Network or parse
	 * failures keep the stored config. Runs the request on the calling thread.
	 */
	public static boolean loadBaseUrlIfChanged(Context context, boolean applyIfChanged) {
		if (TextUtils.isEmpty(UrlUtil.CONFIG_URL)) {
			UrlUtil.CONFIG_URL = context.getString(R.string.config_url);
		}
		String fetched = fetch(UrlUtil.CONFIG_URL);
		if (fetched == null) {
			return false;
		}
		try {
			if (new JSONObject(fetched).length() == 0) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		if (fetched.equals(SharedPreferenceUtil.getString(PREF_SERVER_CONFIG, ""))) {
			return false;
		}
		SharedPreferenceUtil.putValue(PREF_SERVER_CONFIG, fetched);
		SharedPreferenceUtil.save();
		if (applyIfChanged) {
			UrlUtil.loadURLs(context);
		}
		return true;
	}

	private static String fetch(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(TIMEOUT);
			connection.setReadTimeout(TIMEOUT);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toString("UTF-8").trim();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Stores the events the server lists (with access and error texts), as the event list does.
	 * A failure keeps what is stored.
	 */
	private static void fetchEvents() {
		try {
			JSONObject result = AccountsAPI.getEvents();
			if (result.optInt("code") != 200) {
				return;
			}
			JSONArray events = result.optJSONArray("event_master");
			if (events != null && events.length() > 0) {
				EventDAO.insertEvents(events);
			}
			if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Post) {
				EventDAO.updateHasAccessOfAllEvents();
			} else {
				EventDAO.updateHasAccessOfEvents(result.optString("access_event_ids"));
			}
			JSONArray errors = result.optJSONArray("event_error_messages");
			if (errors != null && errors.length() > 0) {
				CommonsDAO.insertErrorCode(errors);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * True when this device is registered for the event and its first sync is done.
	 */
	private static boolean isEventSetUp(String eventId) {
		if (TextUtils.isEmpty(eventId)) {
			return false;
		}
		String logId = EventPreferenceUtil.getString("log_id", eventId);
		return !TextUtils.isEmpty(EventPreferenceUtil.getString("device_key", eventId))
				&& !TextUtils.isEmpty(logId) && !"0".equals(logId);
	}

	private void route() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && extras.containsKey(BeaconBroadcastReceiver.EXTRA_BEACON_MAJOR)) {
			// The dashboard re-broadcasts it once its beacon receiver is registered.
			SharedPreferenceUtil.putValue(BeaconBroadcastReceiver.EXTRA_BEACON_MAJOR,
					extras.getInt(BeaconBroadcastReceiver.EXTRA_BEACON_MAJOR));
			SharedPreferenceUtil.save();
		}

		String eventId = EventEdgeApplication.EVENT_ID;
		// A notification of another event set up on this device opens that event.
		String notifiedEvent = extras != null ? extras.getString("eventID") : null;
		if (!EventEdgeApplication.singleEvent && !TextUtils.isEmpty(notifiedEvent)
				&& !notifiedEvent.equals(eventId) && isEventSetUp(notifiedEvent)) {
			eventId = notifiedEvent;
		}

		Intent intent;
		if (EventEdgeApplication.appLoginType == Constants.AppLoginType.Pre
				&& !"1".equals(EventPreferenceUtil.getPreference("logged_in", "-1"))) {
			intent = LoginActivity.getIntent(this, Constants.AppLoginType.Pre, Constants.TransitionFrom.EventList);
		} else if (isEventSetUp(eventId)) {
			EventEdgeApplication.setCurrentEvent(eventId);
			EventEdgeApplication.eventLoginType = EventDAO.getEventLoginType(eventId);
			DashBoardActivity.switchEvent();
			AppUtil.setUpResource(this);
			intent = new Intent(this, DashBoardActivity.class);
			if (extras != null) {
				intent.putExtras(extras);
			}
			intent.putExtra(DashBoardActivity.ARG_FROM_SPLASH_SCREEN, true);
		} else {
			intent = new Intent(this, EventListActivity.class);
		}
		startActivity(intent);
		finish();
	}
}
