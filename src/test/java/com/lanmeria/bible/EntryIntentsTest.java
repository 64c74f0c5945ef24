/*
 * Two tests drive the app on a temporary SD card, with its services pointed at the local server
 * that setUp starts and tearDown stops. The first test builds the reader from the launcher's
 * intent and opens the translations drawer. It then drains the services the reader started to find
 * the icon request and runs QueueingDownloadService on that intent itself. Once the file exists,
 * the drawer row's icon must be shown. The second test builds the title screen from an install
 * intent, accepts the failure dialog it shows, and expects the reader to be started next.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

/** Intents the app's parts take from their callers: the icon download queue and the launcher's install request. */
@RunWith(RobolectricTestRunner.class)
public class EntryIntentsTest {
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();
	LocalServer server;

	@Before
	public void setUp() throws Exception {
		// startServer sets the lanmeria.services property, so it has to run before any activity is
		// built.
		server = Host.startServer();
		Host.mountSdCard(sdcard.getRoot());
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	@Test
	public void volumeIconIsFetchedByTheDownloadQueueAndThenShown() throws Exception {
		// Host.launch runs the title screen until it starts an activity, and that intent starts
		// the reader here.
		MainActivity reader = Robolectric.buildActivity(MainActivity.class, Host.launch()).setup().get();
		Host.idle(5);
		reader.findViewById(R.id.translationDrawerButton).performClick();
		Host.idle(2);
		ExpandableListView list = (ExpandableListView) reader.findViewById(android.R.id.list);
		View icon = null;
		// The loop keeps the last row whose texts hold the name; if none does, icon stays null and
		// the next assert throws.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.texts(list.getChildAt(i)).contains("Morning Light")) icon = list.getChildAt(i).findViewById(R.id.volumeIcon);
		assertEquals(View.GONE, icon.getVisibility());

		Intent request = null;
		// getNextStartedService removes each intent it returns, so this loop empties the queue,
		// and later matches overwrite earlier ones; with no match, request is null and the next
		// line throws.
		for (Intent i; (i = shadowOf(reader).getNextStartedService()) != null; )
			if (i.getStringExtra("url") != null && i.getStringExtra("url").endsWith("/icons/2001.png")) request = i;
		File file = new File(request.getStringExtra("path"));
		assertEquals(new File(reader.getFilesDir(), "2001-thumbnail-image.png"), file);
		// The service is only created and started here, with flags 0 and start id 1; the test then
		// waits for the file rather than for the service.
		Robolectric.buildService(QueueingDownloadService.class, request).create().startCommand(0, 1);
		// Polls for at most 100 × 50 ms = 5 s and does not fail on its own; the visibility assert
		// below fails if the file never came.
		for (int i = 0; i < 100 && !file.exists(); i++) Thread.sleep(50);
		Host.idle(3);
		assertEquals(View.VISIBLE, icon.getVisibility());
		// The icon's drawable must report an intrinsic width of 64.
		assertEquals(64, ((android.widget.ImageView) icon).getDrawable().getIntrinsicWidth());
	}

	@Test
	public void launcherAskedToInstallAMissingVolumeReportsItThenOpensTheReader() throws Exception {
		Host.launch();
		// This intent has no launcher category, only the parallel arrays names and ids, which are
		// read by index.
		Intent install = new Intent(Intent.ACTION_MAIN).putExtra("names", new String[] { "Extra Notes" }).putExtra("ids", new int[] { 7 });
		TitleActivityBase title = Robolectric.buildActivity(TitleActivityBase.class, install).setup().get();
		AlertDialog failed = null;
		// Polls for up to 50 steps of 100 ms until any dialog has been shown.
		for (int i = 0; i < 50 && (failed = ShadowAlertDialog.getLatestAlertDialog()) == null; i++) Host.idle(1);
		assertTrue(shadowOf(failed).getMessage().toString().startsWith("Some content failed to install. You won't have access to the Extra Notes content"));
		failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(1);
		// getNextStartedActivity returns null if nothing was started, and the chained call would
		// then throw.
		assertEquals(MainActivity.class.getName(), shadowOf(title).getNextStartedActivity().getComponent().getClassName());
	}
}
