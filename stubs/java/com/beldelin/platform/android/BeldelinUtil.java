// Stand-in for the Beldelin SDK's log helper, which can't be had here: writes to android.util.Log.
package com.beldelin.platform.android;

import android.util.Log;

public class BeldelinUtil {

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}
}
