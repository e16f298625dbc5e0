// Stand-in for the JPush Android SDK (a push service no registry here serves): only the members the app calls,
// each logging one line so that a run shows the activity reported to it.
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	public static void onResume(Context context) {
		Log.i("JPush", "onResume " + context.getPackageName());
	}

	public static void onPause(Context context) {
		Log.i("JPush", "onPause " + context.getPackageName());
	}
}
