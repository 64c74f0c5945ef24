// Stand-in for the Facebook SDK 3.x Session (com.facebook), which no registry serves: sign-in opens
// the session at once, without a login screen, unless a test has set failSignIn. The status callback
// arrives on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class Session {
	// Set only by tests: sign-in fails
	public static boolean failSignIn = false;

	static Session active;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	SessionState state = SessionState.CLOSED;

	public static Session getActiveSession() {
		return active;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		session.state = failSignIn ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED;
		active = session;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.call(session, session.state, session.isOpened() ? null : new Exception("Sign-in failed"));
			}
		});
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
	}

	// No login activity is ever started, so no activity result is the session's
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
