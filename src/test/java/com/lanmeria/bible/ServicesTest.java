/*
 * Runs DownloadService and the settings screens' upload of the user database against the local
 * server, checking the downloads table, volume 3's notification, files on disk and the dialogs
 * shown. appStorage points the app's storage at its own files folder. interruptedDownload leaves a
 * downloads row and a partial zip for volume 3 and turns Wi-Fi on. download() then starts the
 * service and pumps the main looper until the service stops itself. A download test calls
 * appStorage first, because the checks read volume 3 under the path it returns. Upload tests find
 * the upload_db preference and confirm its dialog, then wait for the dialog or started activity
 * that follows.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import localserver.LocalServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volumes;

/** The jobs that reach the app's web services, against the local server. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * Started fresh before each test and stopped after it.
	 */
	LocalServer server;
	Application app;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		app = RuntimeEnvironment.getApplication();
		// The product list is reached statically and cleared, so no test starts with products
		// another test loaded.
		Volumes.products().clear();
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/** A device without an SD card keeps its volumes in the app's folder, as the title screen picks it. */
	String appStorage() {
		AppSingleton.init(app);
		// The storage path is the files folder plus AppSingleton.STORAGE_DIR; tests append "3" to
		// it for volume 3's folder.
		String path = app.getFilesDir() + AppSingleton.STORAGE_DIR;
		new File(path).mkdirs();
		AppSingleton.prefsStringSet("storagePath", path);
		// Rereads the local volumes after the storagePath preference changes, so they come from
		// the new folder.
		Volumes.refreshLocals();
		return path;
	}

	/** Starts a download of volume 3 as BaseFragmentActivity.startDownload does and runs it to its end. */
	void download() throws InterruptedException {
		Intent intent = new Intent(app, DownloadService.class).putExtra("volumeID", 3).putExtra("title", "World English Bible");
		// The service is created, then sent one start command (flags 0, start id 1), as a
		// startService call would do.
		ServiceController<DownloadService> controller = Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
		// Up to 300 rounds, each moving the main looper on by 100 ms and sleeping 50 ms of real
		// time for the service's other threads, so at most about 15 s are waited.
		for (int i = 0; i < 300 && !shadowOf(controller.get()).isStoppedBySelf(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
		assertTrue("the download ends", shadowOf(controller.get()).isStoppedBySelf());
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	int downloadRows() {
		SQLiteDatabase db = AppSingleton.getDownloadDB();
		try {
			// Counts the rows of the downloads table; the database is closed in finally even if
			// the count throws.
			return (int) android.database.DatabaseUtils.queryNumEntries(db, "downloads");
		} finally {
			db.close();
		}
	}

	@Test
	public void licenceServerRefusesSoNoDownloadStarts() throws Exception {
		String storage = appStorage();
		download();
		assertEquals(0, downloadRows());
		// No notification was posted, and no volume folder was made.
		assertEquals(0, shadowOf(notifications()).size());
		assertFalse(new File(storage + "3").exists());
	}

	/**
	 * An interrupted download of volume 3 from the URL left its row (of the given file size and system
	 * download id) and the first 1000 bytes of 3.zip; Wi-Fi is on.
	 */
	String interruptedDownload(String url, long size, long queueId) throws Exception {
		// A relative path, resolved from the test's working directory.
		File zip = new File("stubs/localserver/data/3.zip");
		String dest = app.getFilesDir() + "/lanmeria-3.zip";
		SQLiteDatabase db = AppSingleton.getDownloadDB();
		// Creates the table if the app has not yet done so, with the columns the service reads.
		db.execSQL("CREATE TABLE IF NOT EXISTS downloads (id integer primary key, title text, url text, dest string, filesize integer, starttime integer, queueid integer)");
		// A negative size stores the real zip length; queueId is -1 in most tests and 7 in the
		// cancelled case.
		db.execSQL("insert into downloads values (3, 'World English Bible', ?, ?, ?, ?, ?)", new Object[] {
				url, dest, size < 0 ? zip.length() : size, System.currentTimeMillis(), queueId });
		db.close();
		byte[] bytes = Files.readAllBytes(zip.toPath());
		// Only the first 1000 bytes are on disk, so the service has to fetch the rest.
		Files.write(new File(dest).toPath(), Arrays.copyOf(bytes, 1000));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The service finds a connected Wi-Fi network.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		return dest;
	}

	/** The text of volume 3's notification. */
	CharSequence notice() {
		// The notification id is the volume id, 3.
		return shadowOf(shadowOf(notifications()).getNotification(3)).getContentText();
	}

	@Test
	public void downloadBehindAnExistingRowInstallsTheVolume() throws Exception {
		String storage = appStorage();
		// The rest comes by a Range request.
		String dest = interruptedDownload("http://127.0.0.1:" + server.getPort() + "/www.bible-app.example/5/volumes/3.zip", -1, -1);

		download();
		// db.complete in the volume's folder marks a finished install.
		assertTrue(new File(storage + "3/db.complete").exists());
		assertEquals("World English Bible", Volumes.getLocal(3).name);
		assertEquals(0, downloadRows());
		// Once installed, the download row and the partial zip are both gone.
		assertFalse(new File(dest).exists());
		assertEquals("Install complete", notice());
	}

	@Test
	public void serverThatIgnoresTheRangeSendsTheWholeVolume() throws Exception {
		String storage = appStorage();
		final byte[] zip = Files.readAllBytes(new File("stubs/localserver/data/3.zip").toPath());
		// Port 0 takes a free port; the handler always answers 200 with the whole zip, whatever
		// Range was asked.
		HttpServer whole = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		whole.createContext("/", ex -> { ex.sendResponseHeaders(200, zip.length); ex.getResponseBody().write(zip); ex.close(); });
		whole.start();
		try {
			interruptedDownload("http://127.0.0.1:" + whole.getAddress().getPort() + "/3.zip", -1, -1);
			download();
		} finally {
			// Stopped in finally, so a failed download still frees the port.
			whole.stop(0);
		}
		assertTrue(new File(storage + "3/db.complete").exists());
		assertEquals("Install complete", notice());
	}

	@Test
	public void failedDownloadEndsWithAFailureNotice() throws Exception {
		String storage = appStorage();
		String url = "http://127.0.0.1:" + server.getPort() + "/www.bible-app.example/5/volumes/3.zip";
		// a file of the size the licence gave, but cut short: it does not unzip
		interruptedDownload(url, 1000, -1);
		download();
		// The notice text carries the failure reason, and no install marker is written.
		assertEquals("Download unsuccessful. Unknown error.", notice());
		assertFalse(new File(storage + "3/db.complete").exists());

		// the user cancelled the download in the system's download list
		Host.mountSdCard(new File(app.getCacheDir(), "sdcard"));
		// Queue id 7 is the system download id stored in the row.
		interruptedDownload(url, -1, 7);
		download();
		// The cancelled download's row is removed.
		assertEquals(0, downloadRows());
	}

	/** Taps "upload_db" in the settings list, then Ok. */
	static void upload(PreferenceActivity settings) {
		ListView list = settings.getListView();
		ListAdapter items = settings.getPreferenceScreen().getRootAdapter();
		// Scans the root adapter for the preference keyed "upload_db" and clicks its row; the
		// latest dialog is then the confirmation that tap opened.
		for (int i = 0; i < items.getCount(); i++)
			if ("upload_db".equals(((Preference) items.getItem(i)).getKey())) list.performItemClick(null, i, i);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void failedUploadIsShownInPlaceOfTheBusyDialogOnBothSettingsScreens() throws Exception {
		// With the server stopped, every upload fails.
		server.stop(); // the network is gone
		for (Class<? extends PreferenceActivity> screen : Arrays.asList(SettingsActivity.class, DevoSettingsActivity.class)) {
			// Each settings screen is built fresh and sent the same upload.
			upload(Robolectric.buildActivity(screen).setup().get());
			Dialog busy = ShadowDialog.getLatestDialog();
			// Waits, for at most 100 rounds, until a dialog other than the busy one is the latest.
			for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == busy; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
			// The error dialog takes the busy dialog's place, and the busy dialog is closed.
			assertEquals("Update error!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
			assertFalse(busy.isShowing());
		}
	}

	@Test
	public void userDataUploadArrives() throws Exception {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The file the upload should copy.
		File db = new File(AppSingleton.getUserDB().getPath());

		upload(settings);
		Intent chooser = null;
		// Polls until the settings screen starts an activity, the chooser that follows a finished
		// upload.
		for (int i = 0; i < 100 && chooser == null; i++) {
			Thread.sleep(50); // the upload runs on its own thread
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			chooser = shadowOf(settings).getNextStartedActivity();
		}

		// The one bucket SettingsActivity names holds the file under the device's id.
		File[] buckets = server.getUploadDir().listFiles();
		assertEquals(1, buckets.length);
		// The uploaded name is the device_guid preference, a dash, and the database file's name;
		// its bytes must equal the local file's.
		File uploaded = new File(buckets[0], AppSingleton.prefsStringGet("device_guid") + "-" + db.getName());
		assertTrue(Arrays.equals(Files.readAllBytes(db.toPath()), Files.readAllBytes(uploaded.toPath())));
		// The chooser wraps the email intent in EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("User data uploaded", email.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
