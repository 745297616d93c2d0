package com.ralnevel.android.eventedge;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

/**
 * Parent of the app's fragments: a handler on the main thread, toasts, a progress dialog and
 * hiding the keyboard, as BaseActivity offers them to activities.
 */
public class BaseFragment extends Fragment {

	/** The handler used for posting to the main thread. */
	protected Handler handler = new Handler();

	/** The progress dialog, reused while the fragment lives. */
	private ProgressDialog pd;

	/** Show any message. */
	public static void showMessage(Context context, String message) {
		if (context != null)
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Show any message. */
	public static void showMessage(Context context, int message) {
		if (context != null)
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/** Shows the progress dialog with this message; a later call only changes the message. */
	public void showProgressDialog(String msg) {
		if (getActivity() == null)
			return;
		if (pd == null)
			pd = new ProgressDialog(getActivity());
		pd.setMessage(msg);
		pd.show();
	}

	public void showProgressDialog(int msg) {
		if (getActivity() != null)
			showProgressDialog(getString(msg));
	}

	public void stopProgressDialog() {
		if (pd != null && pd.isShowing())
			pd.dismiss();
	}

	/** Hides the keyboard; a null token does nothing. */
	public void hideKeyBoard(IBinder windowtoken) {
		if (windowtoken != null && getActivity() != null) {
			try {
				InputMethodManager inputManager = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(windowtoken, 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onDestroy() {
		stopProgressDialog();
		super.onDestroy();
	}
}
