/*
 * Turns a numeric server result code into text for the user and shows it. getErrorMessage works
 * out the text in this order: code -1 maps to a string resource, other codes are looked up in the
 * event_error_messages table, and the server message or a generic resource is used when no row
 * matches. The showResponseError overloads all go through the private four-argument version, which
 * shows a Toast for -1 and an OK alert otherwise. The snackbar and toast helpers reuse the same
 * lookup with a JSON result. Every display path returns quietly when the context is null.
 */
package com.ralnevel.android.eventedge.errors;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.ralnevel.android.eventedge.util.CommonUtil;
import com.ralnevel.android.eventedge.world_food2017.R;
import com.ralnevel.android.storage.DatabaseUtil;
import com.ralnevel.android.storage.DbException;

import org.json.JSONObject;

public class ErrorsDAO {

    /**
     * Only rows whose status column is 'A' are returned, and the code is bound as a string
     * parameter.
     */
    private static final String GET_ERROR_MESSAGE = "SELECT error_msg" +
            " FROM event_error_messages" +
            " WHERE error_code = ? AND status= 'A'";

    /**
     * Integer.parseInt throws NumberFormatException for a null or non-numeric code, so callers
     * must pass digits such as "42".
     */
    public static String getErrorMessage(Context context, String errorCode, String errorMsg) {
        return getErrorMessage(context, Integer.parseInt(errorCode), errorMsg);
    }

    /**
     * optInt yields 0 and optString yields an empty string when "code" or "message" is absent. A
     * bare {} therefore looks up code 0 and, when no row matches, ends on err_no_error_code.
     */
    public static String getErrorMessage(Context context, JSONObject resultJSON) {
        return getErrorMessage(context, resultJSON.optInt("code"), resultJSON.optString("message"));
    }

    public static String getErrorMessage(Context context, int errorCode, String errorMsg) {
        String errorMessage = null;
        //noinspection TryFinallyCanBeTryWithResources
        Cursor cursor = null;
        try {
            if (errorCode == -1) {
                errorMessage = context.getString(R.string.err_msg_no_internet);
                // The return inside try still runs the finally block, which then closes a null
                // cursor.
                return errorMessage;
            } else {
                SQLiteDatabase db = DatabaseUtil.getDatabaseInstance();
                cursor = db.rawQuery(GET_ERROR_MESSAGE, new String[]{String.valueOf(errorCode)});

                // If several active rows exist for a code, only the first one is used.
                if (cursor.moveToFirst()) {
                    errorMessage = cursor.getString(0);
                }
            }
        } catch (DbException e) {
            // Only DbException is swallowed here; the message then falls through to the fallback
            // below.
            e.printStackTrace();
        } finally {
            DatabaseUtil.closeResource(null, cursor);
        }

        // Fallback order: a stored row wins, then the caller's message prefixed with the code,
        // then the generic resource. For example, code 42 with "Bad request" and no row gives "42
        // : Bad request".
        if (TextUtils.isEmpty(errorMessage)) {
            if (TextUtils.isEmpty(errorMsg)) {
                errorMessage = context.getString(R.string.err_no_error_code);
            } else {
                errorMessage = errorCode + " : " + errorMsg;
            }
        }

        return errorMessage;
    }

    private static void showResponseError(Context context, int resultCode, String failTitle, String errorMsg) {
        if (context == null) {
            return;
        }

        String errorMessage = ErrorsDAO.getErrorMessage(context, resultCode, errorMsg);
        // The check uses the raw code, so a -1 result gets a short Toast without a title, while
        // every other code shows an alert the user must dismiss.
        if (resultCode == -1) {
            Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
        } else {
            CommonUtil.showOKAlert(context, failTitle, errorMessage);
        }
    }

    public static void showResponseError(Context context, int resultCode, int failTitle, String errorMsg) {
        showResponseError(context, resultCode, context == null ? null : context.getString(failTitle), errorMsg);
    }

    public static void showResponseError(Context context, int resultCode, int failTitle) {
        showResponseError(context, resultCode, context == null ? null : context.getString(failTitle), null);
    }

    public static void showResponseError(Context context, int resultCode) {
        showResponseError(context, resultCode, context == null ? null : context.getString(R.string.application_name), null);
    }

    public static void showResponseError(Context context, int resultCode, String errorMsg) {
        showResponseError(context, resultCode, context == null ? null : context.getString(R.string.application_name), errorMsg);
    }

    /**
     * This call resolves to the private String-title overload. resultJSON is read before the
     * null-context check, so a null JSON throws even when context is null.
     */
    public static void showResponseError(Context context, JSONObject resultJSON, String failTitle) {
        showResponseError(context, resultJSON.optInt("code"), failTitle, resultJSON.optString("message"));
    }

    public static void showResponseError(Context context, JSONObject resultJSON, int failTitle) {
        showResponseError(context, resultJSON, context == null ? null : context.getString(failTitle));
    }

    public static void showSnackbarError(Context context, View view, JSONObject resultJSON) {
        if (context != null) {
            CommonUtil.showSnackbarDismiss(context, view, getErrorMessage(context, resultJSON));
        }
    }

    public static void showToastError(Context context, JSONObject resultJSON) {
        if (context != null) {
            CommonUtil.showToast(context, getErrorMessage(context, resultJSON));
        }
    }
}
