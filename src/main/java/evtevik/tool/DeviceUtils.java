/*
 * Static helpers that ask the connectivity service whether a network is active and connected, and
 * that hide the soft keyboard through the window token of the focused view.
 */
package evtevik.tool;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class DeviceUtils {
	public static boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// Returns false both when no network is active and when one exists but is not yet
		// connected.
		return netInfo != null && netInfo.isConnected();
	}

	/**
	 * Hides the keyboard from the focused view; nothing happens when no view has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
