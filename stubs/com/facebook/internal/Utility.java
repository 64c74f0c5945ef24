// Stand-in for the Facebook SDK 3.x internal Utility (com.facebook.internal): keeps the application id.
package com.facebook.internal;

public class Utility {
	static String applicationId;

	public static void setApplicationId(String id) {
		applicationId = id;
	}
}
