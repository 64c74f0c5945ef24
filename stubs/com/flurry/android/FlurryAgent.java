// Stand-in for the Flurry analytics agent (com.flurry.android.FlurryAgent), which no registry serves:
// it reports nothing and logs each call.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public class FlurryAgent {
	public static void setReportLocation(boolean reportLocation) {
		Log.d("FlurryAgent", "setReportLocation " + reportLocation);
	}

	public static void onStartSession(Context context, String apiKey) {
		Log.d("FlurryAgent", "onStartSession " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.d("FlurryAgent", "onEndSession " + context.getClass().getSimpleName());
	}
}
