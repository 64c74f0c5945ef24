package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Sync;
import com.lanmeria.bible.model.User;
import com.lanmeria.bible.model.Volume;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;

/**
 * Two installs signed in to one account, through the local server's sync service. The installs
 * take turns in this process: switchInstall() swaps the user database and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	static final String EMAIL = "reader@mail.example";
	LocalServer server;
	Application app;
	Map<String, ?> otherPrefs = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		server = LocalServer.start(0);
		System.setProperty("lanmeria.services", "http://127.0.0.1:" + server.getPort());
		app = RuntimeEnvironment.getApplication();
		AppSingleton.init(app);
		assertEquals(Sync.SUCCESS, User.register(EMAIL, "secret"));
	}

	@After
	public void tearDown() {
		Sync.close();
		server.stop();
		System.clearProperty("lanmeria.services");
	}

	/** Signs in as SyncSignInDialog does, then "Sync Now" as SettingsActivity runs it: "" on success. */
	String signInAndSync(String password) {
		int result = User.login(EMAIL, password);
		if (result != Sync.SUCCESS) return User.resultToString(result);
		AppSingleton.prefsStringSet("email", EMAIL);
		AppSingleton.prefsStringSet("password", password);
		return syncNow();
	}

	String syncNow() {
		AppSingleton.prefsLongSet("time_last_sync", 0L);
		return Sync.sync_all(true);
	}

	/** Puts the other install in place: its user database and preferences (a fresh install at first). */
	@SuppressWarnings("unchecked")
	void switchInstall() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		Map<String, ?> mine = new HashMap<String, Object>(prefs.getAll());
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, ?> e : otherPrefs.entrySet()) {
			if (e.getValue() instanceof Long) editor.putLong(e.getKey(), (Long) e.getValue());
			else editor.putString(e.getKey(), (String) e.getValue());
		}
		editor.commit();
		otherPrefs = mine;
		AppSingleton.getUserDB().close();
		File db = app.getDatabasePath("userdata.db"), other = app.getDatabasePath("other.db"), tmp = app.getDatabasePath("tmp.db");
		db.renameTo(tmp);
		other.renameTo(db);
		tmp.renameTo(other);
		AppSingleton.init(app);
	}

	@Test
	public void twoInstallsExchangeNoteBookmarkHighlightAndMarginNote() {
		Note note = new Note();
		note.parentIdentifier = Folder.FOLDERID_ROOT;
		note.text = "Light\nand darkness <divided> & named";
		note.save();
		Bookmark bm = new Bookmark();
		bm.parentIdentifier = Folder.FOLDERID_ROOT;
		bm.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 3, new Volume(1));
		bm.title = "Genesis 1:3";
		bm.description = "And God said, Let there be light";
		bm.uri = bm.reference.toURI();
		StorageNodes.add(bm);
		Highlight hl = new Highlight();
		hl.color = 2;
		hl.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 1, new Volume(1));
		hl.wordBegin = 3;
		hl.wordEnd = 5;
		Highlights.add(hl);
		MarginNote mn = new MarginNote();
		mn.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 2, new Volume(1));
		mn.reference.endVerse = 4;
		mn.text = "Without form, and void";
		MarginNotes.add(mn);
		assertEquals("", signInAndSync("secret"));

		switchInstall();
		assertNull(StorageNodes.nodeWithIdentifier(note.identifier));
		assertEquals("", signInAndSync("secret"));
		assertEquals(note.text, StorageNodes.notesWithParent(Folder.FOLDERID_ROOT)[0].text);
		Bookmark got = (Bookmark) StorageNodes.nodeWithIdentifier(bm.identifier);
		assertEquals("Genesis 1:3 bible://1/1/3", got.title + " " + got.uri);
		Highlight gotHl = Highlights.getHighlights(1, 1, 1, 1)[0];
		assertEquals("2 3-5", gotHl.color + " " + gotHl.wordBegin + "-" + gotHl.wordEnd);
		MarginNote gotMn = MarginNotes.get(1, 1, 1, 2);
		assertEquals(mn.text + " 4", gotMn.text + " " + gotMn.reference.endVerse);
	}

	@Test
	public void deletionFollowsToTheOtherInstall() throws Exception {
		Note note = new Note();
		note.parentIdentifier = Folder.FOLDERID_ROOT;
		note.text = "To be removed";
		note.save();
		assertEquals("", signInAndSync("secret"));
		switchInstall();
		assertEquals("", signInAndSync("secret"));
		// Dates travel in whole seconds, so the deletion must come a second after the note.
		Thread.sleep(1000);
		StorageNodes.nodeWithIdentifier(note.identifier).remove();
		assertEquals("", syncNow());

		switchInstall();
		assertEquals(1, StorageNodes.notesWithParent(Folder.FOLDERID_ROOT).length);
		assertEquals("", syncNow());
		assertEquals(0, StorageNodes.notesWithParent(Folder.FOLDERID_ROOT).length);
	}

	@Test
	public void wrongPasswordShowsTheCodesMessage() {
		assertEquals("Unauthorized. Incorrect login.", signInAndSync("wrong"));
		// A password changed elsewhere: the stored one is refused at sync time with the same message.
		AppSingleton.prefsStringSet("email", EMAIL);
		AppSingleton.prefsStringSet("password", "stale");
		assertEquals("Unauthorized. Incorrect login.", syncNow());
		assertEquals(Sync.INCORRECT_LOGIN, User.recover("nobody@mail.example"));
		assertEquals(Sync.SUCCESS, User.recover(EMAIL));
		assertEquals("Registration failed.  User already registered.", User.resultToString(User.register(EMAIL, "other")));
	}
}
