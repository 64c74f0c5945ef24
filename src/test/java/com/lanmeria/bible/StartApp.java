package com.lanmeria.bible;

import java.io.File;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Starts the app as a device's launcher would, with Robolectric as the host: `mvn -q test -Dtest=StartApp`.
 * The SD card is target/sdcard, so it keeps the installed volumes from one run to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The app's services answer from the local server on this machine.
		LocalServer server = Host.startServer();
		File sdcard = Host.mountSdCard(new File("target", "sdcard"));
		System.out.println("SD card: " + sdcard + (new File(sdcard, ".bibles").exists() ? " (holds the volumes)" : " (empty)"));

		Intent next = Host.launch();
		System.out.println("Started: " + next.getComponent().getClassName());
		Class<? extends Activity> screen = next.getComponent().getClassName().equals(DevoActivity.class.getName())
				? DevoActivity.class : MainActivity.class;
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		Host.run(activity, 100);
		print(activity.getWindow().getDecorView());
		Host.stopServer(server);
	}

	private static void print(View v) {
		// A page counts as shown when the chapter view that holds it is on the screen.
		View box = v instanceof WebView ? (View) v.getParent() : v;
		if (!v.isShown() || !box.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof WebView) {
			String text = Host.pageText((WebView) v);
			if (text != null) System.out.println("[page]\n" + text);
		}
		else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
		}
	}
}
