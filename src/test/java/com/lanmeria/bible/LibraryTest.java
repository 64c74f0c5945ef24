/*
 * The translations drawer is tested through the reader, which Host opens from the launcher on a
 * temporary SD card, loading the catalogue from the local server. openLibrary waits until
 * Volumes.products() is filled, opens the drawer and hands back shownRows. shownRows writes the
 * drawer's adapter out as one line of text per group, so each assertion compares a single string.
 * tapVolume clicks a child row as the list would. downloadsStarted reads which DownloadService
 * intents the reader sent. The product list and both stores are static, so setUp clears and resets
 * them and tearDown resets the stores again; the tests that expect a purchase to start a download
 * call reset(true).
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowBuild;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amazon.inapp.purchasing.AmazonStore;
import com.google.billing.util.PlayStore;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

/** The translations drawer: the catalogue from the local server, streaming, and buying through Google Play or Amazon. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		// openLibrary waits on this list becoming non-empty, so it must start empty for each test.
		Volumes.products().clear();
		PlayStore.reset(false);
		AmazonStore.reset(false);
	}

	@After
	public void tearDown() {
		// Resetting after each test as well keeps a test's reset(true) from reaching the next one.
		PlayStore.reset(false);
		AmazonStore.reset(false);
		Host.stopServer(server);
	}

	ExpandableListView list() {
		return (ExpandableListView) main.findViewById(android.R.id.list);
	}

	/**
	 * Starts the app on an SD card, runs the reader until the product list is in and opens the drawer
	 * by its button; returns each group with its rows as they show: name, stream mark, status icon.
	 */
	String openLibrary() throws Exception {
		main = Host.openReader(tmp.newFolder("sdcard"));
		// Waits for up to 100 steps of 100 ms without failing; if the catalogue never arrives, the
		// row assertions fail instead.
		for (int i = 0; i < 100 && Volumes.products().isEmpty(); i++) Host.run(main, 1);
		main.findViewById(R.id.translationDrawerButton).performClick();
		// Host.run also calls onPageFinished for each newly loaded page, so pages the drawer loads
		// are treated as rendered.
		Host.run(main, 5);
		return shownRows();
	}

	String shownRows() {
		// The adapter is read rather than the list's child views, so rows of collapsed groups are
		// listed too.
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		StringBuilder shown = new StringBuilder();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			shown.append(adapter.getGroup(g) + ":");
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				// With a null convertView the adapter builds a new row view, so the marks read
				// below come from this call alone.
				View row = adapter.getChildView(g, c, false, null, list());
				shown.append(" " + ((TextView) row.findViewById(R.id.volumeName)).getText());
				if (row.findViewById(R.id.streaming).getVisibility() == View.VISIBLE) shown.append(" (stream)");
				// The icon is identified by the drawable resource it was created from, and any
				// other resource prints " [?]". An example row reads " World English Bible Online
				// (stream) [+]".
				int icon = shadowOf(((ImageButton) row.findViewById(R.id.volumeStatusIcon)).getDrawable()).getCreatedFromResId();
				shown.append(icon == R.drawable.tt_complete_button ? " [ok]" : icon == R.drawable.tt_add_button ? " [+]"
						: icon == R.drawable.tt_download_button ? " [download]" : icon == R.drawable.tt_unavailable_button ? " [-]" : " [?]");
			}
			shown.append("\n");
		}
		return shown.toString();
	}

	/** Taps a volume's row, as the list hands the tap on. */
	void tapVolume(String name) throws Exception {
		ExpandableListAdapter adapter = list().getExpandableListAdapter();
		for (int g = 0; g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (((Volume) adapter.getChild(g, c)).name.equals(name)) {
					list().expandGroup(g);
					// A flat position counts group headers and expanded children, which is why the
					// group is expanded before the child's position is looked up; the child index
					// c is passed as the id.
					int flat = list().getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
					list().performItemClick(adapter.getChildView(g, c, false, null, list()), flat, c);
					Host.run(main, 5);
					return;
				}
		throw new AssertionError(name + " is not listed");
	}

	/** The volumes whose download the app started. */
	String downloadsStarted() {
		String ids = "";
		// Each intent read here is removed from the queue, and only DownloadService intents count;
		// for example one started download of volume 3 gives "3", and an intent without volumeID
		// counts as 0.
		for (Intent i; (i = shadowOf(main).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(DownloadService.class.getName())) ids += i.getIntExtra("volumeID", 0) + " ";
		return ids.trim();
	}

	/** The text of the pages on the screen. */
	static String shownPages(View v) {
		// A WebView is tested for on-screen visibility through its parent's rectangle, and any
		// other view through its own.
		View box = v instanceof WebView ? (View) v.getParent() : v;
		// Views that are not shown, or that have no visible rectangle on the screen, add nothing,
		// together with their children.
		if (!v.isShown() || !box.getGlobalVisibleRect(new Rect())) return "";
		String text = v instanceof WebView ? Host.pageText((WebView) v) + "\n" : "";
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text += shownPages(((ViewGroup) v).getChildAt(i));
		return text;
	}

	@Test
	public void catalogueIsListed() throws Exception {
		// The exact string fixes the group order, the row order, the stream marks and the status
		// icons at once.
		assertEquals("Local Content: King James Version [ok] Morning Light [ok] Study Notes Bible [ok]\n"
				+ "Bibles: World English Bible Online (stream) [+] World English Bible [+] Young's Literal Translation [-]\n", openLibrary());
	}

	@Test
	public void catalogueWithoutCategoriesListsTheLocalContent() throws Exception {
		main = Host.openReader(tmp.newFolder("sdcard"));
		File products = new File(main.getFilesDir(), "products.xml");
		for (int i = 0; i < 100 && Volumes.products().isEmpty(); i++) Host.run(main, 1);
		// The app writes products.xml into its files folder while it loads the catalogue; the test
		// reads it back only after the wait above.
		String xml = new String(Files.readAllBytes(products.toPath()), "UTF-8");
		// Only the opening category tags are removed. The drawer is opened afterwards, and the
		// expected result lists only the Local Content group.
		Files.write(products.toPath(), xml.replaceAll("<category [^>]*>", "").getBytes("UTF-8"));
		main.findViewById(R.id.translationDrawerButton).performClick();
		Host.run(main, 5);
		assertEquals("Local Content: King James Version [ok] Morning Light [ok] Study Notes Bible [ok]\n", shownRows());
	}

	@Test
	public void streamedChapterIsShown() throws Exception {
		openLibrary();
		// Volume 2 is being downloaded (its licence came earlier): the drawer opens it streamed meanwhile.
		SQLiteDatabase db = AppSingleton.getDownloadDB();
		// The downloads table is created by hand in the app's download database, and a row for
		// volume 2 is given the current time as its start time.
		db.execSQL("CREATE TABLE downloads (id integer primary key, title text, url text, dest string, filesize integer, starttime integer, queueid integer)");
		db.execSQL("insert into downloads values (2, 'World English Bible Online', '', '', 0, ?, -1)", new Object[] { System.currentTimeMillis() });
		db.close();
		tapVolume("World English Bible Online");
		String page = "";
		// Polls up to 100 steps for the verse text; on failure the assert message shows the last
		// page text read.
		for (int i = 0; i < 100 && !page.contains("God created the heavens"); i++) {
			Host.run(main, 1);
			page = shownPages(main.getWindow().getDecorView());
		}
		assertEquals(View.VISIBLE, main.findViewById(R.id.translationLabelStream).getVisibility());
		assertTrue(page, page.startsWith("Genesis 1\n1 In the beginning, God created the heavens and the earth. 2 The earth was formless"));
	}

	@Test
	public void unpaidPurchaseAddsNothing() throws Exception {
		openLibrary();
		tapVolume("World English Bible");
		main.findViewById(R.id.buyButton).performClick();
		Host.run(main, 10);
		// With both stores reset to false, buying starts no download, sets no missing_bibles
		// preference and leaves the row showing [+].
		assertEquals("", downloadsStarted());
		assertNull(AppSingleton.prefsStringGet("missing_bibles"));
		assertTrue(shownRows().contains(" World English Bible [+]"));
	}

	/** Buys volume 3 on its product page in the library: its download starts and its row shows it. */
	void buyingStartsTheDownload() throws Exception {
		openLibrary();
		tapVolume("World English Bible");
		main.findViewById(R.id.buyButton).performClick();
		Host.run(main, 10);
		// Only volume 3's download may start, and its row switches from [+] to the download icon.
		assertEquals("3", downloadsStarted());
		assertTrue(shownRows().contains(" World English Bible [download]"));
	}

	@Test
	public void paidPurchaseStartsTheDownload() throws Exception {
		PlayStore.reset(true);
		buyingStartsTheDownload();
	}

	@Test
	public void paidAmazonPurchaseStartsTheDownload() throws Exception {
		// A Kindle: the Amazon store answers through AmazonObserver.
		AmazonStore.reset(true);
		// Robolectric restores the Build values between tests, so this manufacturer applies to
		// this test only.
		ShadowBuild.setManufacturer("Amazon");
		buyingStartsTheDownload();
	}
}
