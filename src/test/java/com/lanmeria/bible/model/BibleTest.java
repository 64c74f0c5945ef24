/*
 * Robolectric tests that build SQLite volumes in a storage folder unique to each test, from the
 * schema script plus hand-written rows. They then check reference parsing, chapter stepping,
 * verse, cross-reference and footnote look-ups, and how Volumes scans the folder. setUp must point
 * the storagePath preference at the new folder before rescanning. Later Volumes calls then see
 * only the volumes a test creates.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BibleTest {
	/**
	 * Folder path ending in "/"; each volume lives in a subfolder named by its id.
	 */
	String storage;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		AppSingleton.init(app);
		// nanoTime gives each test a fresh folder, so volumes made by an earlier test are not
		// scanned.
		storage = app.getFilesDir() + "/vols" + System.nanoTime() + "/";
		AppSingleton.prefsStringSet("storagePath", storage);
		Volumes.products().clear();
		// The rescan comes after the preference is set and products are cleared, so it starts from
		// an empty folder.
		Volumes.refreshLocals();
	}

	@After
	public void tearDown() {
		Volumes.close();
	}

	/** Makes <storage><id>/volume.db from src/main/sql/bible.sql plus rows; complete writes db.complete. */
	void makeVolume(int id, boolean complete, String... sql) throws Exception {
		File dir = new File(storage + id);
		dir.mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(new File(dir, Volumes.DB_FILE), null);
		// Strips "--" comments up to the end of each line before splitting on ";", so a ";" inside
		// a comment cannot cut a statement; blank pieces are skipped.
		for (String s : new String(Files.readAllBytes(Paths.get("src/main/sql/bible.sql")), "UTF-8").replaceAll("--[^\n]*", "").split(";"))
			if (s.trim().length() > 0)
				db.execSQL(s);
		for (String s : sql)
			db.execSQL(s);
		db.close();
		// The marker is written only after the database is closed; makeVolume(7, false) shows that
		// a volume without it is not loaded.
		if (complete)
			new File(dir, "db.complete").createNewFile();
	}

	Bible spanishNT() throws Exception {
		makeVolume(1, true, "INSERT INTO info VALUES (1, 'Biblia', 'BIB', 'es', 1, 1)",
				"INSERT INTO books VALUES (47, 'Mateo', 'Mt'), (50, 'Juan', 'Jn'), (51, 'Hechos de los Apóstoles', 'Hch'), (72, 'Judas', NULL), (73, 'Apocalipsis', 'Ap')",
				"INSERT INTO verses VALUES (47, 1, 1, 'Libro'), (47, 2, 1, 'Cuando'), (50, 3, 16, 'Porque de tal manera'), (72, 1, 1, 'Judas'), (73, 1, 1, 'La'), (73, 2, 1, 'Escribe')",
				"INSERT INTO xrefs VALUES (50, 3, 1, 16, 2, '47/1/1;50/3/16-18')",
				"INSERT INTO footnotes VALUES (50, 3, 1, 16, 0, 'O <i>unigénito</i>')");
		// Rescans so that getLocal(1) finds the volume just written.
		Volumes.refreshLocals();
		Bible b = (Bible) Volumes.getLocal(1);
		// Makes this volume the current one; the parsing test expects its names, such as "Juan"
		// and "Judas", to resolve after this call.
		AppSingleton.setReference(Reference.referenceWithBookChapterVerseVolume(50, 3, 16, b));
		return b;
	}

	@Test
	public void referenceParsesThroughTheBiblesNames() throws Exception {
		Bible b = spanishNT();
		Reference ref = new Reference("Juan 3:16");
		assertEquals(50, ref.book);
		assertEquals(3, ref.chapter);
		assertEquals(16, ref.verse);
		assertEquals("Juan 3:16", ref.toString());
		// Book 69 is not in this volume, yet its English name still parses.
		ref = new Reference("1 John 2");
		assertEquals(69, ref.book);
		assertEquals(2, ref.chapter);
		ref = new Reference("Judas 5"); // a one-chapter book: the number is the verse
		assertEquals(72, ref.book);
		assertEquals(1, ref.chapter);
		assertEquals(5, ref.verse);
		assertEquals(44, new Reference("Haggai").book); // English names serve every Bible
		assertEquals(51, new Reference("Hechos de los Apóstoles").book); // a name of several words, alone
		// bookNameID is keyed by lower-case name; the first English name maps to id 1.
		assertEquals(1, (int) b.bookNameID.get(Bible.enbooks[0].toLowerCase()));
		assertEquals(66, Bible.enbooks.length);
		// getBook takes a book id, not an index into enbooks: ids run to 73 and skip some numbers,
		// while enbooks has 66 entries.
		assertEquals("Song of Solomon", Bible.getBook(26));
	}

	@Test
	public void nextAndPreviousChapterCrossBooks() throws Exception {
		Bible remote = new Bible(2); // KJV names and counts
		Reference ref = Reference.referenceWithBookChapterVerseVolume(16, 13, 5, remote).next();
		assertEquals(19, ref.book); // Nehemiah 13 -> Esther 1 (ids 17, 18 unused)
		assertEquals(1, ref.chapter);
		assertEquals(1, ref.verse);
		ref = ref.previous();
		assertEquals(16, ref.book);
		assertEquals(13, ref.chapter);
		assertNull(Reference.referenceWithBookChapterVerseVolume(1, 1, 1, remote).previous());
		// Chapter 22 of book 73 is the last chapter, so there is no next one.
		assertNull(Reference.referenceWithBookChapterVerseVolume(73, 22, 1, remote).next());
		assertEquals(150, remote.getChaptersInBook(23));
		assertEquals(176, remote.getVersesInBookAndChapter(23, 119));

		Bible b = spanishNT(); // only its own books, with the chapters its verses have
		ref = Reference.referenceWithBookChapterVerseVolume(47, 2, 1, b).next();
		assertEquals(50, ref.book);
		assertEquals(1, ref.chapter);
		ref = Reference.referenceWithBookChapterVerseVolume(73, 1, 1, b).previous();
		assertEquals(72, ref.book);
		assertEquals(1, ref.chapter);
		// The verses give book 73 chapters 1 and 2, so next stays in the same book.
		assertEquals(2, Reference.referenceWithBookChapterVerseVolume(73, 1, 1, b).next().chapter);
		assertNull(Reference.referenceWithBookChapterVerseVolume(47, 1, 1, b).previous());
		assertNull(Reference.referenceWithBookChapterVerseVolume(73, 2, 1, b).next());
	}

	@Test
	public void verseXrefAndFootnoteLookUp() throws Exception {
		Bible b = spanishNT();
		assertEquals("Porque de tal manera", b.getVerse(50, 3, 16));
		// A missing verse yields this text, not null, and so does a volume with no database.
		assertEquals("Verse not found.", b.getVerse(50, 3, 17));
		assertEquals("Verse not found.", new Bible(2).getVerse(50, 3, 16));
		assertEquals("BIB", b.getAbbreviation());
		// The stored text '47/1/1;50/3/16-18' splits on ";" into Mateo 1:1 and 50 3:16 with
		// endVerse 18.
		Reference xrefs[] = b.getXrefs(50, 3, 1);
		assertEquals(2, xrefs.length);
		assertEquals("Mateo 1:1", xrefs[0].toString());
		assertEquals(16, xrefs[1].verse);
		assertEquals(18, xrefs[1].endVerse);
		assertSame(b, xrefs[1].volume);
		assertNull(b.getXrefs(50, 3, 2));
		assertEquals("O <i>unigénito</i>", b.getFootnote(50, 3, 1));
		assertNull(b.getFootnote(50, 3, 2));
	}

	@Test
	public void installCheckAndScanOfTheStorageFolder() throws Exception {
		spanishNT();
		// The scan should accept a negative id, a devotional (2001, with its own table), and skip
		// both the incomplete 7 and the non-numeric "notes" folder.
		makeVolume(-5, true, "INSERT INTO info VALUES (-5, 'Mine', 'MN', 'en', 1, 3)");
		makeVolume(2001, true, "INSERT INTO info VALUES (2001, 'Devo', 'DV', 'en', 1, 4)",
				"CREATE TABLE devotions (devotionID INTEGER, text TEXT)", "INSERT INTO devotions VALUES (1, 'a'), (2, 'b')");
		makeVolume(7, false, "INSERT INTO info VALUES (7, 'Half', 'HF', 'en', 1, 1)");
		new File(storage + "notes").mkdirs();
		// Fetched before the rescan, so identity can be checked after it.
		Volume kept = Volumes.getLocal(1);
		Volumes.refreshLocals();

		// Volumes 1, -5 and 2001; 7 lacks db.complete.
		assertEquals(3, Volumes.locals().size());
		assertSame(kept, Volumes.getLocal(1)); // an open volume survives a rescan
		assertTrue(Volumes.getLocal(-5) instanceof Bible);
		assertTrue(Volumes.getLocal(-5).isStudyVolume());
		assertTrue(Volumes.getLocal(2001) instanceof Devo);
		// Two devotion rows give two days.
		assertEquals(2, ((Devo) Volumes.getLocal(2001))._days);
		assertTrue(Volumes.isComplete(-5));
		assertFalse(Volumes.isComplete(7));
		assertNull(Volumes.getLocal(7));

		Volume product = new Bible(3);
		Volumes.products().add(product);
		assertSame(product, Volumes.get(3));
		assertSame(kept, Volumes.get(1));
		assertNull(Volumes.get(9));
		AppSingleton.setReference(Reference.referenceWithDayVolume(1, Volumes.getLocal(2001)));
		// With the current reference on the devotional, the volume with verses is still Bible 1.
		assertSame(kept, Volumes.getVolumeWithVerses());

		new File(storage + "1/db.complete").delete();
		Volumes.refreshLocals();
		// Deleting the marker drops even an open volume on the next rescan, so kept is closed
		// directly.
		assertNull(Volumes.getLocal(1));
		kept.closeVolume();
	}
}
