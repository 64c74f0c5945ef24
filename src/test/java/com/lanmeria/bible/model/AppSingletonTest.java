package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lanmeria.bible.HtmlActivity;
import com.lanmeria.bible.ImageResourceActivity;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSingletonTest {
	Application app;
	String storage;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppSingleton.init(app);
		storage = app.getFilesDir() + AppSingleton.STORAGE_DIR;
		AppSingleton.prefsStringSet("storagePath", storage);
	}

	/** A small Bible database per the volume schema, at storagePath/1/volume.db. */
	Bible makeBible() {
		File file = new File(storage + "1/volume.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE info (identifier INTEGER, name TEXT, abbreviation TEXT, language TEXT, version INTEGER, type INTEGER)");
		db.execSQL("CREATE TABLE books (id INTEGER PRIMARY KEY, name TEXT NOT NULL, abbreviation TEXT)");
		db.execSQL("CREATE TABLE verses (book INTEGER, chapter INTEGER, verse INTEGER, text TEXT, PRIMARY KEY (book, chapter, verse))");
		db.execSQL("CREATE TABLE xrefs (book INTEGER, chapter INTEGER, number INTEGER, verse INTEGER, word INTEGER, refs TEXT, PRIMARY KEY (book, chapter, number))");
		db.execSQL("CREATE TABLE footnotes (book INTEGER, chapter INTEGER, number INTEGER, verse INTEGER, word INTEGER, text TEXT, PRIMARY KEY (book, chapter, number))");
		db.execSQL("INSERT INTO info VALUES (1, 'Test Bible', 'TB', 'en', 1, 1)");
		db.execSQL("INSERT INTO books VALUES (1, 'Genesis', 'Gen')");
		db.execSQL("INSERT INTO verses VALUES (1, 1, 1, 'In the beginning God created'), (1, 1, 2, 'And the earth'), (1, 2, 1, 'Thus the heavens')");
		db.execSQL("INSERT INTO xrefs VALUES (1, 1, 1, 1, 3, '47/1/1')");
		db.execSQL("INSERT INTO footnotes VALUES (1, 1, 1, 2, 0, 'Or land')");
		db.close();
		return new Bible(1, file.getPath());
	}

	@Test
	public void preferencesFallBackToDefaultsBeforeAndAfterInit() throws Exception {
		assertEquals(100, AppSingleton.prefsIntGet("font_percent"));
		assertEquals(10, AppSingleton.prefsIntGet("tts_speed_slider"));
		assertTrue(AppSingleton.prefsBoolGet("xrefs"));
		assertEquals(0, AppSingleton.prefsIntGet("as_speed"));
		String guid = AppSingleton.prefsStringGet("device_guid");
		assertNotNull(guid);
		AppSingleton.init(app);
		assertEquals(guid, AppSingleton.prefsStringGet("device_guid"));
		AppSingleton.prefsStringSet("storagePath", null);
		assertNull(AppSingleton.prefsStringGet("storagePath"));
		// A list preference keeps its value as text.
		app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putString("as_speed", "7").commit();
		assertEquals(7, AppSingleton.prefsIntGet("as_speed"));

		// A process restored straight into an activity reads before any init.
		Field prefs = AppSingleton.class.getDeclaredField("_prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
		assertEquals(100, AppSingleton.prefsIntGet("font_percent"));
		assertEquals(1L, AppSingleton.prefsLongGet("folderid"));
		assertNull(AppSingleton.prefsStringGet("email"));
		assertFalse(AppSingleton.prefsBoolGet("night_mode"));
	}

	@Test
	public void userDatabaseHasItsTablesAndBuiltInFolders() {
		SQLiteDatabase db = AppSingleton.getUserDB();
		for (String sql : new String[] {
				"select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes",
				"select id, color, version, book, chapter, verse, characterBegin, characterEnd, created, modified, modified_flag from highlights",
				"select id, volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag from margin_notes" })
			db.rawQuery(sql, null).close();
		assertEquals(Folder.FOLDERID_ROOT, StorageNodes.nodeWithIdentifier(1).identifier);
		assertEquals(Folder.FOLDERID_ROOT, StorageNodes.nodeWithIdentifier(2).parentIdentifier);

		Folder folder = new Folder();
		folder.parentIdentifier = Folder.FOLDERID_ROOT;
		folder.title = "Psalms";
		StorageNodes.add(folder, false);
		Folder[] folders = AppSingleton.getFolders(0);
		assertEquals(2, folders.length);
		assertEquals(1, folders[1].indent);
		assertEquals(1, AppSingleton.getFolders(folder.identifier).length);

		// Closed, it opens again on the next call.
		db.close();
		assertTrue(AppSingleton.getUserDB().isOpen());
		assertTrue(AppSingleton.getNextGUID() < AppSingleton.getNextGUID());
	}

	@Test
	public void navigationKeepsABackStackAndTheHistoryFolder() throws Exception {
		Bible bible = makeBible();
		AppSingleton.setReference(Reference.referenceWithBookChapterVerseVolume(1, 1, 1, bible));
		assertFalse(AppSingleton.isHistoryAvailable());

		Reference next = Reference.referenceWithBookChapterVerseVolume(1, 2, 1, bible);
		AppSingleton.setReference(next, 2, 1);
		assertSame(next, AppSingleton.getReference());
		assertEquals(2, AppSingleton.prefsIntGet("chapter"));
		Reference back = AppSingleton.getHistory();
		assertEquals(1, back.chapter);
		assertEquals(2, back.verse);
		assertEquals(1, back.endVerse);
		assertFalse(AppSingleton.isHistoryAvailable());
		// Going back does not push the page left again.
		AppSingleton.setReference(back, 1, 0);
		assertFalse(AppSingleton.isHistoryAvailable());
		assertNull(AppSingleton.getHistory());

		// A devotional keeps its day and leaves the Bible place alone.
		Volume devo = new Volume(2001);
		devo.volumeType = Volume.VolumeType.Devo;
		AppSingleton.setReference(Reference.referenceWithDayVolume(40, devo));
		assertEquals(40, AppSingleton.prefsDayGet(2001));
		assertEquals(1, AppSingleton.prefsIntGet("chapter"));

		// Both visited places reach the History folder (written in the background).
		long end = System.currentTimeMillis() + 10000;
		while (StorageNodes.nodesWithParent(Folder.FOLDERID_HISTORY, 2, false).length < 2 && System.currentTimeMillis() < end)
			Thread.sleep(50);
		assertEquals(2, StorageNodes.nodesWithParent(Folder.FOLDERID_HISTORY, 2, false).length);
	}

	@Test
	public void chapterPageHoldsFontSizeVersesLinksAndNightMode() {
		AppSingleton.prefsIntSet("font_percent", 120);
		AppSingleton.prefsBoolSet("night_mode", true);
		String html = AppSingleton.htmlForReference(Reference.referenceWithBookChapterVerseVolume(1, 1, 1, makeBible()), 10, 20, 30, 40);
		assertTrue(html.contains("<script type=\"text/javascript\" src=\"bible.js\"></script>"));
		assertTrue(html.contains(" body{font-size: 120%; padding: 10px 40px 30px 20px;}"));
		assertTrue(html.contains("<body class=\"night\"><h1 class=\"chapter\">Genesis 1</h1>"));
		assertTrue(html.contains("<span class=\"verse\" id=\"v1\" data-verse=\"1\"><sup class=\"vn\">1</sup> <span class=\"w\">In</span> <span class=\"w\">the</span> "
				+ "<span class=\"w\">beginning</span> <a href=\"1_1_1:xref\"><span class=\"w\">God</span></a> <span class=\"w\">created</span></span> "));
		assertTrue(html.contains("<span class=\"w\">And</span><sup class=\"fn\"><a href=\"1_1_1:fnot\">a</a></sup> <span class=\"w\">the</span>"));
		assertFalse(html.contains("heavens"));

		AppSingleton.prefsBoolSet("night_mode", false);
		html = AppSingleton.htmlForString("<p>x</p>", new String[] { "studynotes.css" }, true, null);
		assertTrue(html.contains("href=\"studynotes.css\"") && html.contains(" body{font-size: 120%;}</style></head><body><p>x</p></body>"));
	}

	@Test
	public void serviceUrlPointsAtTheConfiguredServer() {
		String saved = System.getProperty("lanmeria.services");
		try {
			System.clearProperty("lanmeria.services");
			assertEquals("https://store.example/api/products?x=1", AppSingleton.serviceUrl("https://store.example/api/products?x=1"));
			System.setProperty("lanmeria.services", "http://127.0.0.1:8080");
			assertEquals("http://127.0.0.1:8080/license-server.example/api/license?x=1", AppSingleton.serviceUrl("http://license-server.example/api/license?x=1"));
		} finally {
			if (saved == null) System.clearProperty("lanmeria.services");
			else System.setProperty("lanmeria.services", saved);
		}
	}

	void writeProducts(String xml) throws Exception {
		FileWriter out = new FileWriter(new File(app.getFilesDir(), "products.xml"));
		out.write(xml);
		out.close();
	}

	@Test
	public void productsAreReadInDocumentOrder() throws Exception {
		AppSingleton.prefsStringSet("missing_bibles", ",3,");
		writeProducts("<products><category id=\"-1\" name=\"Bibles\"/>"
				+ "<product id=\"2\" name=\"Stream\" abbreviation=\"ST\" type=\"1\" language=\"en\" version=\"2\" appStoreID=\"com.lanmeria.easter.bible.2\" streamable=\"1\" updateAvailable=\"0\">"
				+ "<description>Read online</description><summary>s</summary><legal>l</legal></product>"
				+ "<product id=\"3\" name=\"Sale\" type=\"3\" appStoreID=\"com.lanmeria.easter.bible.3\"/>"
				+ "<category id=\"-2\" name=\"Devotionals\"/><product id=\"5\" name=\"Daily\" type=\"4\"/></products>");
		AppSingleton.parseProducts(app, true);
		ArrayList<Volume> products = Volumes.products();
		assertEquals(5, products.size());
		assertEquals("Bibles", products.get(0).name);
		Volume stream = products.get(1);
		assertTrue(stream instanceof Bible && stream.isRemote() && stream.streamable && !stream.updateAvailable);
		assertEquals("Read online", stream.description);
		assertEquals(2, stream.version);
		assertTrue(products.get(2).isStudyVolume() && products.get(2).updateAvailable);
		assertTrue(products.get(4) instanceof Devo && products.get(4).isRemote());

		// Without forceLoad a loaded list stays; a broken file leaves it too.
		writeProducts("<products><category id=\"-1\" name=\"Other\"/></products>");
		AppSingleton.parseProducts(app, false);
		writeProducts("<products>");
		AppSingleton.parseProducts(app, true);
		assertEquals(5, Volumes.products().size());
	}

	@Test
	public void resourcesOpenInTheirViewers() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ResourceItem map = new ResourceItem();
		map.volumeIdentifier = 1001;
		map.filename = "maps/eden.jpg";
		map.title = "Eden";
		map.types = new ArrayList<ResourceItemType>();
		map.types.add(ResourceItemType.ResourceItemTypeMap);
		AppSingleton.showResource(activity, map);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(ImageResourceActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(storage + "1001/data/maps/eden.jpg", intent.getStringExtra("filename"));
		assertEquals("Eden", intent.getStringExtra("title"));

		map.types.set(0, ResourceItemType.ResourceItemTypeTimeline);
		map.filename = "timeline.html";
		AppSingleton.showResource(activity, map);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(HtmlActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void helpShowsOnceUntilReset() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		assertTrue(AppSingleton.showHelp(activity, AppSingleton.HelpScreens.NOTES));
		assertTrue(AppSingleton.isHelpShowing());
		assertFalse(AppSingleton.showHelp(activity, AppSingleton.HelpScreens.LIBRARY));
		// Hidden by a tap, then not shown again until the tutorials are reset.
		((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(AppSingleton.isHelpShowing());
		assertFalse(AppSingleton.showHelp(activity, AppSingleton.HelpScreens.NOTES));
		AppSingleton.resetTutorials();
		assertTrue(AppSingleton.showHelp(activity, AppSingleton.HelpScreens.NOTES));
	}
}
