package com.lanmeria.bible;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import localserver.LocalServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWebView;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListView;
import android.widget.AdapterView;
import android.widget.TextView;

/** What a device gives the app, played by Robolectric: an SD card, the launcher, page rendering and page scripts, taps. */
public class Host {

	/** Mounts an SD card at the given folder with 4 GB free (the app's own folder has 1 GB). */
	public static File mountSdCard(File sdcard) {
		sdcard = sdcard.getAbsoluteFile();
		sdcard.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowStatFs.registerStats(sdcard, 1 << 20, 1 << 20, 1 << 20);
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 1 << 18, 1 << 18, 1 << 18);
		return sdcard;
	}

	/** Starts the local server on a free port and points the app's services at it (the setting lanmeria.services). */
	public static LocalServer startServer() throws IOException {
		LocalServer server = LocalServer.start(0);
		System.setProperty("lanmeria.services", "http://127.0.0.1:" + server.getPort());
		return server;
	}

	/** Stops the local server and clears the setting that points the app's services at it. */
	public static void stopServer(LocalServer server) {
		server.stop();
		System.clearProperty("lanmeria.services");
	}

	/** Mounts an SD card at the given folder, starts the app from the launcher and creates and shows the reader it opens. */
	public static ActivityController<MainActivity> openReaderController(File sdcard) throws InterruptedException {
		mountSdCard(sdcard);
		return Robolectric.buildActivity(MainActivity.class, launch()).setup();
	}

	/** As openReaderController, returning the reader itself. */
	public static MainActivity openReader(File sdcard) throws InterruptedException {
		return openReaderController(sdcard).get();
	}

	/** Taps the launcher icon and runs the title screen until it starts the next activity; returns that intent. */
	public static Intent launch() throws InterruptedException {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return nextStarted(Robolectric.buildActivity(TitleActivityBase.class, launcher).setup().get());
	}

	/** Runs the main looper until the given activity starts another one; returns that intent. */
	public static Intent nextStarted(Activity title) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent next = shadowOf(title).getNextStartedActivity();
			if (next != null) return next;
			Thread.sleep(50);
		}
		throw new AssertionError("no activity was started");
	}

	/** Runs the main looper for the given steps of 100 ms, rendering each page the app loads as a WebView would. */
	public static void run(Activity activity, int steps) throws InterruptedException {
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			finishPageLoads(activity.getWindow().getDecorView());
			Thread.sleep(20);
		}
	}

	/** Runs the main looper for the given steps of 100 ms, leaving pages unrendered (no script waits), with time for background tasks. */
	public static void idle(int steps) {
		for (int i = 0; i < steps; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}

	/** Creates and shows an activity from the intent that started it, and lets it settle for a second. */
	public static <T extends Activity> T start(Class<T> screen, Intent intent) {
		T activity = Robolectric.buildActivity(screen, intent).setup().get();
		idle(10);
		return activity;
	}

	/** Taps the row of a settings screen whose setting has that key or is of that class. */
	public static void tapSetting(PreferenceActivity settings, Object keyOrClass) {
		ListView list = settings.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && (keyOrClass.equals(((Preference) item).getKey()) || keyOrClass == item.getClass())) {
				list.performItemClick(null, i, i);
				idle(10);
				return;
			}
		}
		throw new AssertionError("no setting " + keyOrClass);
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

	/**
	 * Plays a page's script while the app waits for its answer: each "javascript:JAVA.method(expr)"
	 * the app loads into the WebView is answered, from another thread as a device's page would, by
	 * calling the bridge's method with answers(expr). Interrupt the returned thread to stop.
	 */
	public static Thread answerScripts(final WebView page, final Function<String, String> answers) {
		return play(page, answers, -1, Integer.MAX_VALUE);
	}

	/** The text of the page a WebView loaded, without its head and tags. */
	public static String pageText(WebView v) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(v).getLastLoadDataWithBaseURL();
		if (page == null) return null;
		return page.data.replaceAll("(?s)<head>.*</head>", "").replace("</h1>", "\n").replaceAll("<[^>]*>", "").replaceAll(" +", " ").trim();
	}

	/** The words of the page a WebView loaded, separated by single spaces. */
	public static String pageWords(View webView) {
		return pageText((WebView) webView).replaceAll("\\s+", " ");
	}

	/** The visible texts of a view and its children, each followed by a space. */
	public static String texts(View v) {
		if (v.getVisibility() != View.VISIBLE) return "";
		if (v instanceof TextView) return ((TextView) v).getText() + " ";
		String s = "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
		return s;
	}

	/** Taps the first row of a list whose texts hold the given text, as a finger would. */
	public static void tapRow(AdapterView<?> list, String text) throws InterruptedException {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				idle(5);
				return;
			}
		}
		throw new AssertionError("no row with " + text + " in the list");
	}

	/**
	 * Answers the page script's next call of the named function as the page would, while the app
	 * waits for it on the main thread: start it before the tap that makes the call.
	 */
	public static void answerPage(final WebView v, final String function, final String answer) {
		play(v, expr -> expr.startsWith(function + "(") ? answer : null, 1, 1000);
	}

	/**
	 * Watches the calls the app loads into the WebView after now, every 5 ms for at most the given
	 * steps, and answers each through the bridge's method with answers(expr) unless that is null,
	 * until it has answered the given number of calls (-1: all, until the thread is interrupted).
	 */
	private static Thread play(final WebView page, final Function<String, String> answers, final int calls, final int steps) {
		final String before = shadowOf(page).getLastLoadedUrl();
		Thread player = new Thread() {
			public void run() {
				String last = before;
				for (int i = 0, answered = 0; i < steps && answered != calls && !isInterrupted(); i++) {
					// a new call is a new string, even when its text repeats the last one
					String url = shadowOf(page).getLastLoadedUrl();
					if (url != last && url != null && url.startsWith("javascript:JAVA.")) {
						String call = url.substring("javascript:JAVA.".length());
						int open = call.indexOf('(');
						String answer = answers.apply(call.substring(open + 1, call.length() - 1));
						if (answer != null) {
							try {
								// the page's bridge as it is when the call comes (the app adds it when it loads the page)
								Object bridge = shadowOf(page).getJavascriptInterface("JAVA");
								bridge.getClass().getMethod(call.substring(0, open), String.class).invoke(bridge, answer);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
							answered++;
						}
					}
					last = url;
					try { Thread.sleep(5); } catch (InterruptedException e) { return; }
				}
			}
		};
		player.setDaemon(true);
		player.start();
		return player;
	}
}
