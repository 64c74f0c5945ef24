/*
 * Exercises the reader's translations drawer against a local server, with a temporary folder
 * serving as the SD card. Each test opens the reader through Host, toggles the drawer with one
 * button and taps rows by their text. It then checks the flattened row text, toasts, dialogs,
 * preferences and started activities or services. Host.idle lets the app's queued work run between
 * steps. Some tests edit the products file, the download database or the static lists in Volumes
 * directly to reach states the catalogue alone would not give.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

/** The translations drawer of the reader, for the installed volumes. */
@RunWith(RobolectricTestRunner.class)
public class TranslationDrawerTest {
	/**
	 * Volume files live under this root, in .bibles/<volume id>.
	 */
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();
	LocalServer server;
	MainActivity reader;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		reader = Host.openReader(sdcard.getRoot());
		// Lets start-up work settle before the first step of a test.
		Host.idle(5);
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	ExpandableListView openDrawer() throws Exception {
		reader.findViewById(R.id.translationDrawerButton).performClick();
		Host.idle(5);
		return (ExpandableListView) reader.findViewById(android.R.id.list);
	}

	/**
	 * The drawer button toggles, so the same click closes it.
	 */
	void closeDrawer() throws Exception {
		reader.findViewById(R.id.translationDrawerButton).performClick();
		Host.idle(5);
	}

	@Test
	public void studyBibleTurnsOnAndOffFromRecentlyUsedAndDevotionalOpensItsScreen() throws Exception {
		ExpandableListView list = openDrawer();
		// Host.texts joins every visible row's text in list order: group titles followed by the
		// names in each group.
		assertEquals("Local Content King James Version Morning Light Study Notes Bible Bibles 3 ", Host.texts(list));
		Host.tapRow(list, "Study Notes Bible");
		// Tapping the study volume toggles its tab, and the branding button follows that state.
		assertEquals("Study Bible tab is enabled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.brandingDrawerButton).getVisibility());

		closeDrawer();
		list = openDrawer();
		// Once a volume has been used, a Recently Used group heads the list and contains it.
		assertTrue(Host.texts(list).startsWith("Recently Used Study Notes Bible Local Content "));
		Host.tapRow(list, "Study Notes Bible");
		assertEquals("Study Bible tab has been disabled", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, reader.findViewById(R.id.brandingDrawerButton).getVisibility());

		// Opens the group so its Morning Light row can be tapped.
		Host.tapRow(list, "Local Content");
		Host.tapRow(list, "Morning Light");
		assertEquals(DevoActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reader.isFinishing());
		// Opening the devotional makes 2001 the current volume and puts it before 1001 in the
		// recent list, newest first and separated by semicolons.
		assertEquals(2001, AppSingleton.prefsIntGet("volume"));
		assertEquals("2001;1001", AppSingleton.prefsStringGet("recent"));
	}

	@Test
	@Config(qualifiers = "land")
	public void parallelModeShowsTheSecondPaneAndAsksForTheSide() throws Exception {
		ExpandableListView list = openDrawer();
		reader.findViewById(R.id.btn_split).performClick();
		Host.idle(5);
		assertTrue(AppSingleton.prefsBoolGet("split_screen"));
		assertEquals(View.VISIBLE, reader.findViewById(R.id.translationLayout_split).getVisibility());
		assertEquals("King James Version", ((TextView) reader.findViewById(R.id.translationLabel_split)).getText());
		// The second pane loads the current translation at Genesis 1.
		assertTrue(Host.pageText((WebView) reader.findViewById(R.id.bibleText_split)).startsWith("Genesis 1\n1 In the beginning"));

		Host.tapRow(list, "King James Version");
		AlertDialog side = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Show the translation on the left or right in landscape (horizontal view) ?", shadowOf(side).getMessage());
		assertEquals("Right", side.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The negative button, labelled Right, picks the right pane for the tapped volume and
		// stores volume_split as 1.
		side.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle(5);
		assertEquals(1, AppSingleton.prefsIntGet("volume_split"));

		reader.findViewById(R.id.btn_single).performClick();
		Host.idle(5);
		assertEquals(View.GONE, reader.findViewById(R.id.translationLayout_split).getVisibility());
		// Single mode removes the second web view from the hierarchy, not just hides it.
		assertNull(reader.findViewById(R.id.bibleText_split));
	}

	@Test
	public void updateDeletesTheVolumeForDownloadAndTheNextStartReinstallsIt() throws Exception {
		// the catalogue, once loaded, offers a newer King James Version than the one installed
		File products = new File(reader.getFilesDir(), "products.xml");
		// Waits up to 100 idle steps for the downloaded catalogue to be written.
		for (int i = 0; i < 100 && !products.exists(); i++) Host.idle(1);
		String xml = new String(Files.readAllBytes(products.toPath()), "UTF-8");
		// Raising the catalogue version from 1 to 2 for the product with this store id makes the
		// installed copy look outdated.
		Files.write(products.toPath(), xml.replace("version=\"1\" appStoreID=\"com.lanmeria.easter.bible.1\"",
				"version=\"2\" appStoreID=\"com.lanmeria.easter.bible.1\"").getBytes("UTF-8"));

		ExpandableListView list = openDrawer();
		Host.tapRow(list, "King James Version");
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Download the latest King James Version?", shadowOf(update).getMessage());
		update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(2);
		assertEquals("King James Version will be downloaded in the background.", ShadowToast.getTextOfLatestToast());
		File kjv = new File(sdcard.getRoot(), ".bibles/1");
		// Accepting the update deletes the installed files and the local entry before the download
		// begins.
		assertFalse(new File(kjv, "volume.db").exists());
		assertFalse(new File(kjv, "db.complete").exists());
		assertNull(Volumes.getLocal(1));
		Intent download = null;
		// Drains every started service and keeps the last DownloadService intent.
		for (Intent i; (i = shadowOf(reader).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(DownloadService.class.getName())) download = i;
		assertEquals(1, download.getIntExtra("volumeID", 0));
		// while it waits for its download, the volume (which has no store id) opens when tapped
		Host.tapRow(list, "King James Version");
		// While its download is pending, tapping the row still opens the volume, recorded here as
		// the only recent entry.
		assertEquals("1", AppSingleton.prefsStringGet("recent"));

		// a bundled volume that is no longer installed is installed again at the next start
		Host.launch();
		assertNotNull(Volumes.getLocal(1));
		assertEquals("In the beginning God created the heaven and the earth.", ((com.lanmeria.bible.model.Bible) Volumes.getLocal(1)).getVerse(1, 1, 1));
	}

	@Test
	public void rowReboundToAnotherDownloadingVolumeWaitsForThatVolume() throws Exception {
		// updates of the King James Version and the study Bible are downloading
		SQLiteDatabase db = AppSingleton.getDownloadDB();
		// Two download rows, with ids 1 and 1001, mark both volumes as downloading; only the id
		// column is filled.
		db.execSQL("CREATE TABLE downloads (id integer primary key, title text, url text, dest string, filesize integer, starttime integer, queueid integer)");
		db.execSQL("insert into downloads (id) values (1), (1001)");
		db.close();
		Volume notes = Volumes.getLocal(1001);
		// Both volumes are flagged as having an update, so their rows show download state.
		Volumes.getLocal(1).updateAvailable = notes.updateAvailable = true;
		ExpandableListView list = openDrawer();
		View row = null;
		// Finds the King James Version row view so that it can be reused.
		for (int i = 0; i < list.getChildCount(); i++)
			if (Host.texts(list.getChildAt(i)).contains("King James Version")) row = list.getChildAt(i);
		// the study Bible's new version is not installed yet when the list reuses the row for it
		Volumes.locals().remove(1001);
		TranslationFragment translations = reader._translationFragment;
		int group = translations.groups.indexOf("Local Content");
		// Calls the adapter with the King James Version row as convertView, the way a list
		// recycles rows, binding the study volume's child into it.
		list.getExpandableListAdapter().getChildView(group, translations.children.get(group).indexOf(notes), false, row, list);
		Host.idle(60);
		// The recycled row must show the study volume's name and its own downloading spinner.
		assertEquals("Study Notes Bible", ((TextView) row.findViewById(R.id.volumeName)).getText());
		assertEquals(View.VISIBLE, row.findViewById(R.id.spinner).getVisibility());
	}

	@Test
	public void drawerWithNoVolumesAndNoCatalogueOpensEmpty() throws Exception {
		// as after a first start whose installs failed, offline
		File products = new File(reader.getFilesDir(), "products.xml");
		for (int i = 0; i < 100 && !products.exists(); i++) Host.idle(1);
		// Removing the file and clearing both static lists leaves the drawer with nothing to show.
		products.delete();
		Volumes.products().clear();
		Volumes.locals().clear();
		// An empty drawer yields zero groups rather than failing.
		assertEquals(0, openDrawer().getExpandableListAdapter().getGroupCount());
		// the drawer asks for the catalogue again; it comes before the next test
		for (int i = 0; i < 100 && Volumes.products().isEmpty(); i++) Host.idle(1);
	}
}
