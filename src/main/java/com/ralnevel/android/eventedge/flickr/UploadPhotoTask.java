package com.ralnevel.android.eventedge.flickr;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.googlecode.flickrjandroid.oauth.OAuth;
import com.ralnevel.android.eventedge.EventEdgeApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import oauth.signpost.OAuthConsumer;

/**
 * Uploads a photo file with a title and description to the signed-in user's Flickr account
 * (multipart POST to the upload service, signed with the user's OAuth token), tagged with the
 * event's Flickr search term so it shows on the event's wall. execute(oAuth) runs it; the
 * listener hears when it is done, whatever the outcome.
 */
public class UploadPhotoTask extends AsyncTask<OAuth, Void, Boolean> {

	public interface onUploadDone {
		void onComplete();
	}

	private static final String TAG = "UploadPhotoTask";
	private static final String BOUNDARY = "----EventEdgeFlickrUpload7MA4YWxk";

	private final File file;
	private final String title;
	private final String description;
	private onUploadDone listener;
	private boolean uploaded;
	private String photoId;

	public UploadPhotoTask(File file, String title, String description) {
		this.file = file;
		this.title = title;
		this.description = description;
	}

	public void setOnUploadDone(onUploadDone listener) {
		this.listener = listener;
	}

	/** True once Flickr has accepted the photo. */
	public boolean isUploaded() {
		return uploaded;
	}

	/** Id Flickr gave the photo, null until uploaded. */
	public String getPhotoId() {
		return photoId;
	}

	@Override
	protected Boolean doInBackground(OAuth... params) {
		OAuth oAuth = params.length > 0 ? params[0] : null;
		if (oAuth == null || file == null || !file.exists()) {
			return false;
		}
		HttpURLConnection connection = null;
		try {
			String url = FlickrUtil.getServiceUrl(EventEdgeApplication.context) + "services/upload/";
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(60000);
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			// Multipart fields are not part of the OAuth signature base string.
			OAuthConsumer consumer = FlickrUtil.newConsumer(oAuth);
			consumer.sign(connection);

			ByteArrayOutputStream body = new ByteArrayOutputStream();
			field(body, "title", title);
			field(body, "description", description);
			field(body, "tags", FlickrUtil.getSearchTerm());
			body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) != -1) {
					body.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			body.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));

			byte[] bytes = body.toByteArray();
			connection.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = connection.getOutputStream();
			out.write(bytes);
			out.close();

			int code = connection.getResponseCode();
			if (code < 200 || code > 299) {
				return false;
			}
			// <rsp stat="ok"><photoid>123</photoid></rsp>
			String response = FlickrUtil.read(connection.getInputStream());
			if (!response.contains("stat=\"ok\"")) {
				Log.d(TAG, "upload refused: " + response);
				return false;
			}
			int start = response.indexOf("<photoid>");
			int end = response.indexOf("</photoid>");
			if (start >= 0 && end > start) {
				photoId = response.substring(start + 9, end).trim();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static void field(ByteArrayOutputStream body, String name, String value) throws Exception {
		if (TextUtils.isEmpty(value)) {
			return;
		}
		body.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n" + value
				+ "\r\n").getBytes("UTF-8"));
	}

	@Override
	protected void onPostExecute(Boolean result) {
		uploaded = result != null && result;
		if (listener != null) {
			listener.onComplete();
		}
	}
}
