/*
 * Static helpers used across the app. They decode, shrink, rotate and save images as JPEG files or
 * Base64 text, and convert between strings, ints and booleans. They persist login flags, tokens
 * and dates through SharedPreferenceUtil, and run server-pushed SQL statements and preference
 * entries on EventEdgeApplication.threadPool. They also build https URLs with encoded query
 * parameters and show snackbars, toasts and OK dialogs. Every preference write here is followed by
 * SharedPreferenceUtil.save(), and the image helpers that replace a bitmap recycle the one they
 * replaced.
 */
package com.ralnevel.android.eventedge.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.util.PatternsCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.code.linkedinapi.client.oauth.LinkedInAccessToken;
import com.ralnevel.android.eventedge.EventEdgeApplication;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.SharedPreferenceUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommonUtil {

	/**
	 * State sets for a pressed and a not-pressed view; the negated attribute in DEFAULT means the
	 * pressed state must be absent.
	 */
	static final int[] PRESSED = { android.R.attr.state_pressed };
	static final int[] DEFAULT = { -android.R.attr.state_pressed };

	/**
	 * Decode the image at given path, scaled down to the upload size and rotated as per its EXIF orientation.
	 *
	 * @param context
	 * @param picturePath
	 * @return decoded bitmap, or null on failure
	 */
	public static Bitmap getLargeEfficientBitmap(Context context, String picturePath) {
		// Stays null if any step below throws, which includes a null result from decodeFile
		// reaching getWidth().
		Bitmap scaledBitmap = null;
		try {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			am.getMemoryInfo(mi);

			BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels
			// are allocated, so the sample size can be chosen before the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(picturePath, options);
			int inSampleSize = 1;
			// Doubles the sample size while one more halving would still leave both sides at least
			// the destination size, so sampling never drops below it. With a 4000x3000 file and a
			// 1000x750 target, 2000x1500 and 1000x750 both pass, 500x375 fails, and the result is
			// 4, decoding to 1000x750.
			while ((options.outWidth / inSampleSize/2) >= Constants.UploadImage.mDstWidth
					&& (options.outHeight / inSampleSize/2) >= Constants.UploadImage.mDstHeight) {
				inSampleSize *= 2;
			}


			// A sample size of 1 means the image is already at or below twice the target, so it is
			// decoded at full size with default options.
			if (inSampleSize > 1) {
				BitmapFactory.Options options2 = new BitmapFactory.Options();
				options2.inSampleSize = inSampleSize;
				scaledBitmap = BitmapFactory.decodeFile(picturePath,
						options2);
			} else {
				scaledBitmap = BitmapFactory.decodeFile(picturePath);
			}

			Matrix matrix = new Matrix();
			// Decoding ignores EXIF orientation, so the pixels are rotated here; a missing tag
			// reads as ORIENTATION_NORMAL and any other value, such as a flip, leaves the bitmap
			// as decoded.
			ExifInterface exifReader = new ExifInterface(picturePath);
			int orientation = exifReader.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				// rotate with matrix
				matrix.postRotate(180);
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				// rotate with matrix
				matrix.postRotate(90);
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);

			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				// rotate with matrix
				matrix.postRotate(270);
				scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(), scaledBitmap.getHeight(), matrix, true);
			}

			// This check runs after rotation because a 90 or 270 degree turn swaps width and
			// height.
			if (scaledBitmap.getWidth() > Constants.UploadImage.mDstWidth
					|| scaledBitmap.getHeight() > Constants.UploadImage.mDstHeight) {

				Log.d("ImageBitmap", "Original Bitmap-->" + scaledBitmap.getWidth() + "-" + scaledBitmap.getHeight());

				Bitmap _bitmap = scaledBitmap;
				scaledBitmap = ScalingUtilities.createScaledBitmap(scaledBitmap,
						Constants.UploadImage.mDstWidth, Constants.UploadImage.mDstHeight, ScalingUtilities.ScalingLogic.FIT);
				// The pre-scale bitmap is recycled, so ScalingUtilities.createScaledBitmap must
				// return a new bitmap rather than its input.
				_bitmap.recycle();

				Log.d("ImageBitmap", "Scaled   Bitmap-->" + scaledBitmap.getWidth() + "-" + scaledBitmap.getHeight());
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on success and on failure alike, after every decode attempt.
			System.gc();
		}

		return scaledBitmap;
	}

	/**
	 * Save given bitmap to card
	 *
	 * @param bitmap
	 * @param fileName
	 * @return full path of saved image
	 */
	public static String saveImageInSdCard(Bitmap bitmap, String fileName) {
		OutputStream fos = null;
		// The file goes under tmpFileUrl as fileName plus ".jpg"; FileOutputStream truncates an
		// existing file of that name.
		File sdImageMainDirectory = new File(EventEdgeApplication.tmpFileUrl, fileName + ".jpg");
		try {
			// The directory must exist before the stream opens, or the FileOutputStream
			// constructor throws and null is returned.
			verifyDirectoryExist(EventEdgeApplication.tmpFileUrl);
			fos = new FileOutputStream(sdImageMainDirectory);
		} catch (Exception e) {
			return null;
		}
		try {
			// JPEG at quality 85; a false result returns null, and the finally block still closes
			// the stream.
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)) {
				return null;
			}
			fos.flush();
		} catch (Exception e) {
			return null;
		} finally {
			// Close failures are ignored, so the path is still returned once compress and flush
			// succeeded.
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return sdImageMainDirectory.getAbsolutePath();
	}

	/**
	 * Save given bitmap to card
	 *
	 * @param bitmap
	 * @param url
	 * @return full path of saved image
	 */
	public static String downloadImageInSdCard(Bitmap bitmap, String url) {
		OutputStream fos = null;
		// The name comes from url.hashCode(), so the same URL always maps to the same file and a
		// repeat download overwrites it; the hash may be negative, giving a name such as
		// "-42.jpg".
		File sdImageMainDirectory = new File(EventEdgeApplication.downloadFileUrl, String.valueOf(url.hashCode()) + ".jpg");
		try {
			verifyDirectoryExist(EventEdgeApplication.downloadFileUrl);
			fos = new FileOutputStream(sdImageMainDirectory);
		} catch (Exception e) {
			return null;
		}
		try {
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos)) {
				return null;
			}
			fos.flush();
		} catch (Exception e) {
			return null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception e) {
				}
			}
		}
		return sdImageMainDirectory.getAbsolutePath();
	}

	/**
	 * Save given bitmap to card
	 *
	 * @param bitmap
	 * @return full path of saved image
	 */
	public static String saveImageInSdCard(Bitmap bitmap) {
		// The current millisecond is the file name, so two saves in the same millisecond write to
		// one file and the second replaces the first.
		long timeMillis = System.currentTimeMillis();
		return saveImageInSdCard(bitmap, String.valueOf(timeMillis));
	}

	/**
	 * Verify the directory of given path is exist or not, if not then create it.
	 *
	 * @param imgDirPath
	 */
	public static void verifyDirectoryExist(String imgDirPath) {
		try {
			File root = new File(imgDirPath);
			// The mkdirs result is not checked; if creation fails, the caller's FileOutputStream
			// throws instead.
			if (!root.exists()) {
				root.mkdirs();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Validate the email id.
	 *
	 * @param str
	 * @return true if validate, else false
	 */
	public static boolean isEmailValid(String str) {
		// Null or empty input returns false without running the pattern.
		return TextUtils.isEmpty(str) ? false : PatternsCompat.EMAIL_ADDRESS.matcher(str).matches();
	}

	/**
	 * Encode bitmap to base64 string
	 * @param bitmap
	 * @return
	 */
	public static String getBitmapBase64(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
		byte[] byte_arr = baos.toByteArray();
		String image_str = Base64.encodeBytes(byte_arr);
		return image_str;
	}

	/**
	 * parse the string to integer value
	 * @param val
	 * @return
	 */
	public static int toInt(String val) {
		// Null or empty gives 0; any other non-numeric text throws NumberFormatException to the
		// caller.
		return !TextUtils.isEmpty(val) ? Integer.parseInt(val) : 0;
	}

	/**
	 * parse the string to boolean value
	 * @param val
	 * @return
	 */
	public static boolean toBoolean(String val) {
		// Only the exact string "1" is true, so "true" or "01" give false; this pairs with
		// toString(boolean) below.
		return !TextUtils.isEmpty(val) ? val.equals("1") : false;
	}

	/**
	 * parse the boolean to string value
	 * @param val
	 * @return
	 */
	public static String toString(boolean val) {
		return val ? "1" : "0";
	}

	/**
	 * Encode bitmap to base64 string
	 * @param filePath
	 * @return
	 */
	public static String getBitmapInBase64(String filePath) {
		// Returns "" for an empty path and on any failure, including a file that cannot be
		// decoded, and never returns null.
		String wordBase64 = "";
		ByteArrayOutputStream baos = null;
		try {
			if (TextUtils.isEmpty(filePath)) {
				return "";
			}
			Bitmap bitmap = BitmapFactory.decodeFile(filePath);
			baos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos);
			byte[] byte_arr = baos.toByteArray();
			bitmap.recycle();
			wordBase64 = Base64.encodeBytes(byte_arr);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (baos != null) {
				try {
					baos.close();
				} catch (Exception ex) {
				}
			}
		}
		return wordBase64;
	}

	/**
	 * Resize bitmap
	 * @param bitmap
	 * @param width
	 * @param height
     * @return
     */
	public static Bitmap getResizedBitmap(Bitmap bitmap, int width, int height) {
		// The input is returned unchanged when it already fits. When it is scaled down, the input
		// is recycled, so callers must use only the returned bitmap. Any exception yields null.
		Bitmap scaledBitmap = bitmap;
		try {
			if (bitmap.getWidth() > width
					|| bitmap.getHeight() > height) {

				Log.d("ImageBitmap", "Original Bitmap-->" + bitmap.getWidth() + "-" + bitmap.getHeight());

				scaledBitmap = ScalingUtilities.createScaledBitmap(bitmap,
						width, height, ScalingUtilities.ScalingLogic.FIT);
				bitmap.recycle();

				Log.d("ImageBitmap", "Scaled   Bitmap-->" + scaledBitmap.getWidth() + "-" + scaledBitmap.getHeight());
			}


		} catch (Exception e) {
			e.printStackTrace();
			scaledBitmap = null;
		}
		return scaledBitmap;
	}

	/**
	 * execute sql
	 * @param sql
     */
	public static void parseSqlInjectionPush(JSONArray sql) {
		// Null or empty arrays are ignored; otherwise the statements run on the pool thread, not
		// the caller's.
		if (sql != null && sql.length() > 0) {
			EventEdgeApplication.threadPool.execute(new SqlInjectTask(sql));
		}
	}

	/**
	 * execute preference injection push
	 * @param pushcontent
     */
	public static void parsePrefernceInjection(final String pushcontent) {

		EventEdgeApplication.threadPool.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (TextUtils.isEmpty(pushcontent)) {
						return;
					}
					JSONObject jsonObject = new JSONObject(pushcontent);

					// Expects {"data":[{"key":...,"value":...}]}. An element without "key", or one
					// that is not an object, throws and ends the loop before save() is called. A
					// missing "value" is stored as "".
					JSONArray jsonArray = jsonObject.optJSONArray("data");
					if (jsonArray != null && jsonArray.length() > 0) {
						int size = jsonArray.length();
						for (int i = 0; i < size; i++) {
							JSONObject job = jsonArray.optJSONObject(i);

							SharedPreferenceUtil.putValue(job.getString("key"), job.optString("value"));
						}
						SharedPreferenceUtil.save();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	/**
	 * save linkedin token
	 * @param token
	 * @param secret
     */
	public static void saveLinkedInTokenAndSecret(String token, String secret) {
		// Both values are written before the single save(), so they are committed together.
		SharedPreferenceUtil.putValue(Constants.LinkedIn.KEY_LINKEDIN_TOKEN, token);
		SharedPreferenceUtil.putValue(Constants.LinkedIn.KEY_LINKEDIN_SECRET, secret);
		SharedPreferenceUtil.save();
	}

	/**
	 * get linkedin token
	 * @return
     */
	public static LinkedInAccessToken getLinkedInAccessToken() {

		// A token or secret that was never saved is read as "".
		LinkedInAccessToken token = new LinkedInAccessToken(SharedPreferenceUtil.getString(Constants.LinkedIn.KEY_LINKEDIN_TOKEN, ""),
				SharedPreferenceUtil.getString(Constants.LinkedIn.KEY_LINKEDIN_SECRET, ""));

		SharedPreferenceUtil.save();
		return token;
	}

	/**
	 * check linkedin login
	 * @return
     */
	public static boolean isLinkedInLogin() {
		// False until saveIsLinkedInLogin(true) has been called.
		return SharedPreferenceUtil.getBoolean(Constants.LinkedIn.KEY_LINKEDIN_IS_LINKED_LOGIN, false);
	}

	/**
	 * save linkedin login flag
	 * @param flag
     */
	public static void saveIsLinkedInLogin(boolean flag) {
		SharedPreferenceUtil.putValue(Constants.LinkedIn.KEY_LINKEDIN_IS_LINKED_LOGIN, flag);
		SharedPreferenceUtil.save();
	}

	/**
	 * Check flickr login
	 *
	 * @return
	 */
	public static boolean isFlickrLogin() {
		// The literal key must match the one written in saveIsFlickrLogin.
		return SharedPreferenceUtil.getBoolean("flickr_login", false);
	}

	/**
	 * Save flickr login flag
	 *
	 * @param flag
	 */
	public static void saveIsFlickrLogin(boolean flag) {
		SharedPreferenceUtil.putValue("flickr_login", flag);
		SharedPreferenceUtil.save();
	}

	/**
	 * Check login to facebook or not
	 *
	 * @return
	 */
	public static boolean isFacebookLoggedIn() {
		return SharedPreferenceUtil.getBoolean(Constants.Facebook.KEY_IS_FACEBOOK_LOGIN, false);
	}

	/**
	 * Save facebook login flag
	 *
	 * @param flag
	 */
	public static void saveIsFacebookLogin(boolean flag) {
		SharedPreferenceUtil.putValue(Constants.Facebook.KEY_IS_FACEBOOK_LOGIN, flag);
		SharedPreferenceUtil.save();
	}

	/**
	 * Remove obj from JSONArray
	 *
	 * @param jarray
	 * @param pos
	 * @return
	 */
	public static JSONArray removeFromJSONArray(JSONArray jarray, int pos) {
		// Builds a new array and leaves the input untouched. A pos outside 0..length-1 copies
		// every element, and a null input is caught, giving an empty array.
		JSONArray Njarray = new JSONArray();
		try {
			for (int i = 0; i < jarray.length(); i++) {
				if (i != pos) // This is the item we wish to remove
					Njarray.put(jarray.get(i));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Njarray;
	}

	/**
	 * Extract Database query from JSONArray.
	 *
	 */
	static class SqlInjectTask implements Runnable {

		/**
		 * Each element is one SQL statement, run in order on the shared database instance. No
		 * transaction is opened, so if one statement throws, the ones before it stay applied and
		 * the rest are skipped.
		 */
		private JSONArray sql = null;

		public SqlInjectTask(JSONArray sql) {
			this.sql = sql;
		}

		@Override
		public void run() {
			try {
				SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
				int size = sql.length();
				for (int i = 0; i < size; i++) {
					db.execSQL(sql.optString(i));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Get latest modified date for geofence
	 */
	public static String getLatestModifiedDateForGeofence() {
		// Returns the fixed zero-date string until saveLatestGeofenceModifiedDate has stored a
		// value.
		return SharedPreferenceUtil.getString("latestModifiedDate",
				"0000-00-00 00:00:00");
	}

	/**
	 * Save latest geofence date
	 *
	 * @param latestModifiedDate
	 */
	public static void saveLatestGeofenceModifiedDate(
			String latestModifiedDate) {
		SharedPreferenceUtil.putValue("latestModifiedDate",
				latestModifiedDate);
		SharedPreferenceUtil.save();
	}

	/**
	 * Generate typeface
	 *
	 * @param context
	 * @param font_res_id
	 * @return
	 */
	public static Typeface getTypeface(Context context, int font_res_id) {
		// The string resource holds the asset path of the font file; a new Typeface is loaded from
		// assets on every call.
		return Typeface.createFromAsset(context.getAssets(), context.getString(font_res_id));
	}

	/**
	 * Append EventEdge params to given url
	 *
	 * @param url
	 * @return
	 */
	public static String appendEEParams(String url) {
		// The URL is forced to https first. Then up to three query parameters are added, each
		// value Base64-encoded twice: "12" becomes "MTI=" and then "TVRJPQ==".
		// appendQueryParameter percent-encodes the value, so "=" is sent as "%3D".
		url = getSecureUrl(url);
		Uri.Builder uriBuilder = new Uri.Builder();
		uriBuilder.encodedPath(url).appendQueryParameter("4437cfaca07febc397b36b521305be41",
				Base64.encodeBytes(Base64.encodeBytes(EventEdgeApplication.EVENT_ID.getBytes()).getBytes()));
		// An empty profile id is sent as "0", so this parameter is always present.
		uriBuilder.appendQueryParameter("83a0eb3f072903a8bf64a340e9e89003",
				Base64.encodeBytes(Base64.encodeBytes((TextUtils.isEmpty(EventEdgeApplication.PROFILE_ID) ? "0"
						: EventEdgeApplication.PROFILE_ID).getBytes()).getBytes()));
		// The third parameter is added only when a device key is set.
		if (!TextUtils.isEmpty(EventEdgeApplication.DEVICE_KEY)) {
			uriBuilder.appendQueryParameter("788653b29e72ad1774ae7849658edf6d",
					Base64.encodeBytes(Base64.encodeBytes(EventEdgeApplication.DEVICE_KEY.getBytes()).getBytes()));
		}

		return uriBuilder.build().toString();
	}

	/**
	 * Get secure url from given url
	 *
	 * @param url
	 * @return
	 */
	public static String getSecureUrl(String url) {

		if (url != null && !url.startsWith("https://")) {
			if (url.startsWith("http://")) {
				url = url.replaceFirst("http://", "https://");
			} else {
				url = "https://" + url;
			}
		}

		return url;
	}

	/**
	 * Picks the widget by message length. Over 70 characters goes to a toast, 51 to 70 to a plain
	 * long snackbar, and 50 or fewer to a snackbar with a Dismiss action. That action's empty
	 * listener only lets the action click close the snackbar.
	 */
	public static void showSnackbar(Context context, View view, String msg) {
		if (context == null || TextUtils.isEmpty(msg)) {
			return;
		}

		if (msg.length() > 70) {
			showToast(context, msg);
		} else if (msg.length() > 50) {
			Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
		} else {
			Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
					.setAction(context.getString(R.string.alert_btn_dismiss), new View.OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					}).show();
		}
	}

	/**
	 * The context is only null-checked here; the snackbar attaches to the given view.
	 */
	public static void showSnackbar(Context context, View view, String msg, String actionTxt, View.OnClickListener onClickListener) {
		if (context == null || TextUtils.isEmpty(msg)) {
			return;
		}

		Snackbar.make(view, msg, Snackbar.LENGTH_LONG).setAction(actionTxt, onClickListener).show();
	}

	/**
	 * Same as showSnackbar, but with no middle band: any message of 70 characters or fewer gets
	 * the Dismiss action.
	 */
	public static void showSnackbarDismiss(Context context, View view, String msg) {
		if (context == null || TextUtils.isEmpty(msg)) {
			return;
		}

		if (msg.length() > 70) {
			showToast(context, msg);
		} else {
			Snackbar.make(view, msg, Snackbar.LENGTH_LONG)
					.setAction(context.getString(R.string.alert_btn_dismiss), new View.OnClickListener() {
						@Override
						public void onClick(View view) {

						}
					}).show();
		}
	}

	/**
	 * The int overloads resolve resources to strings and all end in showOKAlert(Context, String,
	 * String).
	 */
	public static void showOKAlert(Context context, int message) {
		CommonUtil.showOKAlert(context, context.getString(message));
	}

	public static void showOKAlert(Context context, String message) {
		CommonUtil.showOKAlert(context, null, message);
	}

	public static void showOKAlert(Context context, int title, int message) {
		CommonUtil.showOKAlert(context, context.getString(title),
				context.getString(message));
	}

	public static void showToast(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * A null or empty title or message is left out of the dialog, and the OK button has no
	 * listener, so it only closes the dialog.
	 */
	public static void showOKAlert(Context context, String title, String str) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setCancelable(true).setPositiveButton(R.string.alert_btn_ok, null);

		if (!TextUtils.isEmpty(title)) builder.setTitle(title);
		if (!TextUtils.isEmpty(str)) builder.setMessage(str);
		builder.show();
	}

}
