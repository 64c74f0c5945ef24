package com.lanmeria.bible;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
		LocalServer server = LocalServer.start(0);
		System.setProperty("lanmeria.services", "http://127.0.0.1:" + server.getPort());
		File sdcard = new File("target", "sdcard").getAbsoluteFile();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The device reports 4 GB free on its SD card, and less in its own files folder.
		ShadowStatFs.registerStats(sdcard, 1 << 20, 1 << 20, 1 << 20);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 18, 1 << 18, 1 << 18);

		System.out.println("SD card: " + sdcard + (new File(sdcard, ".bibles").exists() ? " (holds the volumes)" : " (empty)"));
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Activity title = Robolectric.buildActivity(TitleActivityBase.class, launcher).setup().get();
		Intent next = runUntilStarted(title);
		System.out.println("Started: " + next.getComponent().getClassName());

		Class<? extends Activity> screen = next.getComponent().getClassName().equals(DevoActivity.class.getName())
				? DevoActivity.class : MainActivity.class;
		Activity activity = Robolectric.buildActivity(screen, next).setup().get();
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The host renders each page the app loads, as a device's WebView would.
			finishPageLoads(activity.getWindow().getDecorView());
			Thread.sleep(20);
		}
		print(activity.getWindow().getDecorView());
		server.stop();
	}

	/** Runs the main looper (and with it what the background tasks post back) until the next activity is started. */
	private static Intent runUntilStarted(Activity activity) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity was started");
	}

	private static final Set<Object> rendered = new HashSet<Object>();

	private static void finishPageLoads(View v) {
		if (v instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			WebViewClient client = shadowOf((WebView) v).getWebViewClient();
			if (page != null && client != null && rendered.add(page)) client.onPageFinished((WebView) v, page.baseUrl);
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) finishPageLoads(g.getChildAt(i));
		}
	}

	private static void print(View v) {
		// A page counts as shown when the chapter view that holds it is on the screen.
		View box = v instanceof WebView ? (View) v.getParent() : v;
		if (!v.isShown() || !box.getGlobalVisibleRect(new Rect())) return;
		if (v instanceof WebView) {
			ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) v).getLastLoadDataWithBaseURL();
			if (page != null) System.out.println("[page " + page.baseUrl + "]\n"
					+ page.data.replaceAll("(?s)<head>.*</head>", "").replace("</h1>", "\n").replaceAll("<[^>]*>", "").replaceAll(" +", " ").trim());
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
