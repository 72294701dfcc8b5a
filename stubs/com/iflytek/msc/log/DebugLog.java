// Stand-in for the speech SDK's (com.iflytek) debug log, which no registry serves: writes to
// android.util.Log.
package com.iflytek.msc.log;

import android.util.Log;

public class DebugLog {
	public static void log(String msg) {
		Log.d("MSC", msg);
	}
}
