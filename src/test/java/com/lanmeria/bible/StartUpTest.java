/*
 * Tests the launcher path. Host.launch runs the title screen, installs the bundled volumes into
 * the .bibles folder of a temporary SD card, and returns the intent for the next screen. That
 * screen is MainActivity, or DevoActivity when the current reference is in the devotional. Other
 * tests cover the failure paths: a storage path that no longer exists offers a reset, and a failed
 * install shows a Download Failed dialog, which installFailure waits for.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volumes;

/** Start-up: the launcher installs the bundled volumes once and opens each in its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	File store;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		// The store is where volumes are installed, with one folder per volume id.
		store = new File(Host.mountSdCard(tmp.getRoot()), ".bibles");
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	@Test
	public void freshStartInstallsEachVolumeOnceAndOpensItInItsScreen() throws Exception {
		Intent next = Host.launch();
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Each bundled volume is marked as installed by its db.complete file and must also be
		// known to Volumes.
		for (int id : new int[] { 1, 1001, 2001 }) {
			assertTrue(new File(store, id + "/db.complete").exists());
			assertNotNull(Volumes.getLocal(id));
		}
		MainActivity main = Host.start(MainActivity.class, next);
		assertEquals(1, AppSingleton.getReference().volume.identifier);
		assertTrue(Host.pageText(((StudyModeChapter) main.getCurrentChapter())._wv).startsWith("Genesis 1\n1 In the beginning"));

		// The study Bible, chosen in the translations drawer, opens in the study drawer.
		main.findViewById(R.id.translationDrawerButton).performClick();
		Host.idle(3);
		TranslationFragment translations = main._translationFragment;
		// onChildClick is called directly with the group and child positions, so null views are
		// enough.
		int group = translations.groups.indexOf("Local Content");
		int child = translations.children.get(group).indexOf(Volumes.getLocal(1001));
		translations.onChildClick(null, null, group, child, 0);
		main.findViewById(R.id.brandingDrawerButton).performClick();
		Host.idle(3);
		assertTrue(main.studyNotesTabOpen());
		WebView intro = (WebView) main.findViewById(R.id.introView);
		assertTrue(Host.pageText(intro).startsWith("The Study Notes Bible"));

		// A second start installs nothing again; with the devotional as the current reference it opens DevoActivity.
		File db = new File(store, "1/volume.db");
		// Sets a marker modification time. If the second launch rewrote the volume, the time would
		// change.
		db.setLastModified(1000000L);
		// With a devotional day as the current reference, the launcher picks DevoActivity.
		AppSingleton.setReference(Reference.referenceWithDayVolume(1, Volumes.getLocal(2001)));
		next = Host.launch();
		assertEquals(1000000L, db.lastModified());
		assertEquals(DevoActivity.class.getName(), next.getComponent().getClassName());
		DevoActivity devo = Host.start(DevoActivity.class, next);
		DevoDay day = (DevoDay) devo._devoScroller.getChildAt(0);
		assertEquals(1, day.getReference().day);
		assertTrue(Host.pageText(day._wv).startsWith("In the Beginning"));
	}

	@Test
	public void missingDataFolderOffersResetAndReinstalls() throws Exception {
		// AppSingleton must be set up before its preferences can be written.
		AppSingleton.init(RuntimeEnvironment.getApplication());
		AppSingleton.prefsStringSet("storagePath", new File(tmp.getRoot(), "gone").getPath() + "/");
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		TitleActivityBase title = Robolectric.buildActivity(TitleActivityBase.class, launcher).setup().get();
		AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Data folder is missing! Is the SD Card mounted?", shadowOf(reset).getTitle());
		// The positive button resets the path to the default store, reinstalls and goes on to the
		// reader.
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), Host.nextStarted(title).getComponent().getClassName());
		assertEquals(store.getPath() + "/", AppSingleton.prefsStringGet("storagePath"));
		assertTrue(new File(store, "2001/db.complete").exists());
	}

	/** Runs the title screen until it shows the dialog of a failed install; returns it. */
	static AlertDialog installFailure() {
		// Polls up to 100 idles. Dialogs with any other title are ignored, and null comes back if
		// none appears in time.
		AlertDialog failed = null;
		for (int i = 0; i < 100 && failed == null; i++) {
			Host.idle(1);
			failed = ShadowAlertDialog.getLatestAlertDialog();
			if (failed != null && !"Download Failed".equals(shadowOf(failed).getTitle())) failed = null;
		}
		return failed;
	}

	@Test
	public void namedInstallOfAVolumeNotHeldReportsTheFailure() throws Exception {
		// Launches first, so the app is set up and the bundled volumes are installed before the
		// named install runs.
		Host.launch();
		// names and ids are parallel arrays: volume 7 is installed under the name "Extra Notes",
		// which the failure message then quotes.
		Intent named = new Intent().putExtra("names", new String[] { "Extra Notes" }).putExtra("ids", new int[] { 7 });
		TitleActivityBase title = Robolectric.buildActivity(TitleActivityBase.class, named).setup().get();
		AlertDialog failed = installFailure();
		assertTrue(shadowOf(failed).getMessage().toString().contains("access to the Extra Notes content"));
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MainActivity.class.getName(), Host.nextStarted(title).getComponent().getClassName());
	}

	@Test
	public void bundledVolumeWhoseFilesCannotBeWrittenReportsTheFailure() throws Exception {
		// a file, not a folder, has the King James Version's place in the data folder
		store.mkdirs();
		// A plain file with the volume's id as its name blocks the folder that volume 1 needs.
		new File(store, "1").createNewFile();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Robolectric.buildActivity(TitleActivityBase.class, launcher).setup();
		assertTrue(shadowOf(installFailure()).getMessage().toString().contains("access to the King James Version content"));
	}
}
