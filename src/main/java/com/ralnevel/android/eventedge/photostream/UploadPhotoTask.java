package com.ralnevel.android.eventedge.photostream;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.social.AccountsAPI;
import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.util.DeleteFileTask;

import java.io.File;

import org.json.JSONObject;

/**
 * Sends one image file as base64 with a caption, then deletes the local file. Params are unused
 * and the result is the file path on success, or null if the upload failed.
 */
public class UploadPhotoTask extends AsyncTask<String, Void, String> {
	private static final String TAG = "uploading";

	private File file;
	private String title;

	public UploadPhotoTask(File Filepath, String title) {
		this.file = Filepath;
		this.title = title;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected String doInBackground(String... params) {

		// Exceptions are caught and printed here, so onPostExecute still runs, but onComplete fires
		// only when the upload succeeded.
		try{
			uploadMedia(file.getAbsolutePath());
			return file.getAbsolutePath();
		}catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	private void uploadMedia(String media) throws Exception{

		String base64 = CommonUtil.getBitmapInBase64(media);

		// If encoding yields nothing, no request is sent and the file is kept.
		if(!TextUtils.isEmpty(base64)){

			if(EventEdgeApplication.isInDebug){
				Log.d(TAG, "Uploading media: " + media + " , Length:" + base64.length());
			}

			JSONObject req = AccountsAPI.getEERequestJSONObject();
			req.put("photo_image", base64).put("caption", title);
			JSONObject res = PhotoStreamAPI.addPhoto(req);

			if(EventEdgeApplication.isInDebug){
				Log.d(TAG, "Upload Response: " + res);
			}

			// A reply without code 200 (code -1 when the server was not reached) is a failed upload.
			if (res.optInt("code") != 200) {
				throw new Exception("Upload failed: " + res);
			}

			// The local file is removed once it has been sent
			DeleteFileTask d = new DeleteFileTask();
			// Deletion runs only after addPhoto succeeded.
			d.delete(media);
		}else{
			throw new Exception("Could not encode media: " + media);
		}
	}

	/**
	 * AsyncTask skips this after cancel(true), so a cancelled upload never calls onComplete.
	 */
	@Override
	protected void onPostExecute(String result) {

		if(result!=null && monUploadDone!=null){
			monUploadDone.onComplete();
		}
	}

	onUploadDone monUploadDone;
	public void setOnUploadDone(onUploadDone mOnUploadDone){
		this.monUploadDone = mOnUploadDone;
	}

	public interface onUploadDone{
		public void onComplete();
	}
}
