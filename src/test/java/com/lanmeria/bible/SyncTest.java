/*
 * Drives the account and sync flows through the settings screen with Robolectric, against a local
 * server started before each test and stopped after it. The helpers open the sign-in or sign-up
 * dialog, type into its fields and tap preference rows. await() then alternates main-looper time
 * with real sleeps until the topmost showing dialog's visible text, flattened by text(), equals
 * what is expected. switchInstall() lets one process act as two devices by trading the default
 * shared preferences and the user database file with a saved copy, so data reaches the other
 * install only through the server. openSettings() must run before any helper that reads settings
 * or controller.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalServer;

/**
 * Sign-up, sign-in, password recovery, "sync now" and sign-out on the settings screen, against the
 * local server's sync service, and the main screen's own syncs when signed out. Two installs take
 * turns in this process: switchInstall() swaps the user database and preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * The second install signs in with this address in different capitals and still succeeds, so
	 * the sign-in accepts the e-mail regardless of case.
	 */
	static final String EMAIL = "reader@mail.example";
	/**
	 * Used only by the signed-out test, as the mounted SD card.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	Application app;
	ActivityController<SettingsActivity> controller;
	SettingsActivity settings;
	/**
	 * Holds the preferences of whichever install is not current; it starts empty, so the first
	 * switch yields a fresh install.
	 */
	Map<String, ?> otherPrefs = new HashMap<String, Object>();

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		// Sync is closed before the server goes away, so its static state does not carry into the
		// next test.
		Sync.close();
		Host.stopServer(server);
	}

	void openSettings() {
		// setup() runs create, start and resume, so the preference screen exists before
		// findPreference is called.
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		settings = controller.get();
	}

	/** Taps a row of the sign-in category (0 sign in, 1 create account) and returns its dialog. */
	View openAccountDialog(int row) {
		// The row index counts preferences inside the sign-in category, which exists only while
		// signed out; the cast fails if that row is not a DialogPreference.
		DialogPreference pref = (DialogPreference) ((PreferenceCategory) settings.findPreference("sync_signin_cat")).getPreference(row);
		pref.performClick(settings.getPreferenceScreen());
		// The decor view is the root that findViewById searches for the dialog's own fields.
		return pref.getDialog().getWindow().getDecorView();
	}

	static void type(View dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	/** Taps the settings row with this key ("sync_now", "sync_signout"). */
	void tap(String key) {
		settings.findPreference(key).performClick(settings.getPreferenceScreen());
	}

	/**
	 * Runs the main looper, while the tasks work on the app's executor, until the dialog on top
	 * shows the expected text (title | message; a busy dialog's message).
	 */
	static void await(String expected) throws InterruptedException {
		String shown = null;
		// This allows up to 300 rounds, roughly 30 s of looper time and 3 s of real time, and
		// stops early on a match; on timeout the assert reports the last text shown.
		for (int i = 0; i < 300 && !expected.equals(shown); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Dialog d = ShadowDialog.getLatestDialog();
			// A missing or dismissed dialog reads as null, so text only matches while its dialog
			// is on screen.
			shown = d != null && d.isShowing() ? text(d.getWindow().getDecorView()) : null;
			// Work on the executor threads does not run when the main looper is idled, so a real
			// pause gives the network calls time to finish.
			Thread.sleep(10);
		}
		assertEquals(expected, shown);
	}

	static String text(View v) {
		// Hidden views add nothing, so collapsed fields and hidden controls never enter the
		// compared string.
		if (v.getVisibility() != View.VISIBLE) return "";
		// Button extends TextView, so buttons are excluded here and their labels stay out. An
		// alert with a title and a message flattens to "Title | Message".
		if (v instanceof TextView && !(v instanceof Button)) return ((TextView) v).getText().toString();
		String s = "";
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				// The separator goes only between non-empty parts, so empty containers add no
				// stray " | ".
				if (t.length() > 0) s += (s.length() > 0 ? " | " : "") + t;
			}
		}
		return s;
	}

	/** Waits for "Sync complete." and for the busy dialog to close 3 s later. */
	static void awaitSynced() throws InterruptedException {
		await("Sync complete.");
		// Advancing the looper lets the delayed dismissal run, so the next await cannot match the
		// stale "Sync complete." dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
	}

	static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** Puts the other install in place: its user database and preferences (a fresh install at first). */
	@SuppressWarnings("unchecked")
	void switchInstall() {
		// The old activity is torn down before the data under it is replaced; a new one is opened
		// at the end.
		controller.pause().stop().destroy();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		// Copied before clearing, so it can become otherPrefs for the next switch.
		Map<String, ?> mine = new HashMap<String, Object>(prefs.getAll());
		SharedPreferences.Editor editor = prefs.edit().clear();
		for (Map.Entry<String, ?> e : otherPrefs.entrySet()) {
			Object v = e.getValue();
			// SharedPreferences has no generic put, so each value is written back by its runtime
			// type, and anything not Long, Integer or Boolean is cast to String.
			if (v instanceof Long) editor.putLong(e.getKey(), (Long) v);
			else if (v instanceof Integer) editor.putInt(e.getKey(), (Integer) v);
			else if (v instanceof Boolean) editor.putBoolean(e.getKey(), (Boolean) v);
			else editor.putString(e.getKey(), (String) v);
		}
		// commit() writes synchronously, so the reopened screen reads the swapped values.
		editor.commit();
		otherPrefs = mine;
		// The open database must be closed before its file is renamed; the next getUserDB() then
		// opens whatever file is in place.
		AppSingleton.getUserDB().close();
		File db = app.getDatabasePath("userdata.db"), other = app.getDatabasePath("other.db"), tmp = app.getDatabasePath("tmp.db");
		// The three renames swap two files through tmp.db. On the first switch other.db does not
		// exist, so the middle rename fails: the first install ends up as other.db and userdata.db
		// is absent, which gives a fresh install.
		db.renameTo(tmp);
		other.renameTo(db);
		tmp.renameTo(other);
		openSettings();
	}

	@Test
	public void twoInstallsExchangeNoteBookmarkHighlightAndMarginNoteAndADeletion() throws Exception {
		openSettings();
		Note note = new Note();
		note.parentIdentifier = Folder.FOLDERID_ROOT;
		// The newline and the <, > and & characters check that the text survives the round trip
		// unchanged.
		note.text = "Light\nand darkness <divided> & named";
		note.save();
		Bookmark bm = new Bookmark();
		bm.parentIdentifier = Folder.FOLDERID_ROOT;
		bm.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 3, new Volume(1));
		bm.title = "Genesis 1:3";
		bm.description = "And God said, Let there be light";
		// The URI is derived from the reference and compared on the other install.
		bm.uri = bm.reference.toURI();
		StorageNodes.add(bm);
		Highlight hl = new Highlight();
		hl.color = 2;
		hl.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 1, new Volume(1));
		// The highlight covers words 3 to 5 of Genesis 1:1 in color 2; all three values are
		// checked after syncing.
		hl.wordBegin = 3;
		hl.wordEnd = 5;
		Highlights.add(hl);
		MarginNote mn = new MarginNote();
		mn.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 2, new Volume(1));
		// The margin note spans verses 2 to 4, so the end verse must travel too.
		mn.reference.endVerse = 4;
		mn.text = "Without form, and void";
		MarginNotes.add(mn);

		View signUp = openAccountDialog(1);
		type(signUp, R.id.email, EMAIL);
		type(signUp, R.id.verifyemail, EMAIL);
		type(signUp, R.id.password, "secret");
		type(signUp, R.id.verifypassword, "secret");
		signUp.findViewById(R.id.newaccount).performClick();
		await("Account Created | We created your account but you must verify it before using it. Check your email for an activation link.");
		pressOk();
		// Creating the account signs in at once, even though the dialog asks for verification
		// first.
		assertEquals("Sign Out (" + EMAIL + ")", settings.findPreference("sync_signout").getTitle().toString());
		tap("sync_now");
		// This first sync uploads the note, bookmark, highlight and margin note.
		awaitSynced();

		switchInstall();
		// The note is absent here, which confirms the swap produced an empty install.
		assertNull(StorageNodes.nodeWithIdentifier(note.identifier));
		View signIn = openAccountDialog(0);
		type(signIn, R.id.email, "Reader@Mail.example");
		type(signIn, R.id.password, "secret");
		signIn.findViewById(R.id.sign_in).performClick();
		await("Sign in successful.");
		pressOk(); // syncs
		awaitSynced();
		// The only root note on this install is the one synced down from the first.
		assertEquals(note.text, StorageNodes.notesWithParent(Folder.FOLDERID_ROOT)[0].text);
		Bookmark got = (Bookmark) StorageNodes.nodeWithIdentifier(bm.identifier);
		assertEquals("Genesis 1:3 bible://1/1/3", got.title + " " + got.uri);
		Highlight gotHl = Highlights.getHighlights(1, 1, 1, 1)[0];
		assertEquals("2 3-5", gotHl.color + " " + gotHl.wordBegin + "-" + gotHl.wordEnd);
		MarginNote gotMn = MarginNotes.get(1, 1, 1, 2);
		assertEquals(mn.text + " 4", gotMn.text + " " + gotMn.reference.endVerse);

		// Dates travel in whole seconds, so the deletion must come a second after the note.
		Thread.sleep(1000);
		// Removal marks the node deleted, so the deletion is sent at the next sync.
		StorageNodes.nodeWithIdentifier(note.identifier).remove();
		tap("sync_now");
		awaitSynced();
		tap("sync_signout");
		await("Signed Out | You signed out. If you'd like to remove your notes, bookmarks, etc. from this device, use the Clear Local Data button under the Advanced settings.");
		assertNotNull(settings.findPreference("sync_signin_cat"));
		// Signing out removes the stored password and brings the sign-in category back.
		assertNull(AppSingleton.prefsStringGet("password"));

		switchInstall();
		// The first install still holds the note until it syncs again.
		assertEquals(1, StorageNodes.notesWithParent(Folder.FOLDERID_ROOT).length);
		tap("sync_now");
		awaitSynced();
		// After the sync the deletion from the other install has arrived and the note is gone.
		assertEquals(0, StorageNodes.notesWithParent(Folder.FOLDERID_ROOT).length);
	}

	@Test
	public void wrongPasswordShowsTheCodesMessage() throws Exception {
		// The account is registered directly, without the dialog, so it already exists before the
		// sign-in attempt.
		assertEquals(Sync.SUCCESS, User.register(EMAIL, "secret"));
		openSettings();
		View signIn = openAccountDialog(0);
		type(signIn, R.id.email, EMAIL);
		type(signIn, R.id.password, "wrong");
		signIn.findViewById(R.id.sign_in).performClick();
		await("Sign in Failed | Unauthorized. Incorrect login.");
		// A failed sign-in stores no e-mail.
		assertNull(AppSingleton.prefsStringGet("email"));

		// "Forgot" turns the button into password recovery, for an unknown and a known e-mail.
		signIn.findViewById(R.id.forgot).performClick();
		type(signIn, R.id.email, "nobody@mail.example");
		signIn.findViewById(R.id.sign_in).performClick();
		await("Can't Find That Email | We don't have a user with that email address. Check it and try again.");
		type(signIn, R.id.email, EMAIL);
		signIn.findViewById(R.id.sign_in).performClick();
		await("Password Reset Email Sent | We sent you an email with instructions on how to reset your password. Click on the link in the email.");

		View signUp = openAccountDialog(1);
		// Signing up with an address that is already registered fails, even with a different
		// password.
		for (int id : new int[] { R.id.email, R.id.verifyemail }) type(signUp, id, EMAIL);
		for (int id : new int[] { R.id.password, R.id.verifypassword }) type(signUp, id, "other");
		signUp.findViewById(R.id.newaccount).performClick();
		await("Can't Create Account | Registration failed.  User already registered.");

		// A password changed elsewhere: the stored one is refused at sync time with the same message.
		AppSingleton.prefsStringSet("email", EMAIL);
		// Signed-in credentials are written straight to preferences, and a new settings screen is
		// opened so it reads them.
		AppSingleton.prefsStringSet("password", "stale");
		openSettings();
		tap("sync_now");
		await("Sync Failed | Unauthorized. Incorrect login.");
	}

	@Test
	public void signedOutTheMainScreensSyncOnlyPurgesDeletions() throws Exception {
		// Points the app's storage at the temporary folder before launching.
		Host.mountSdCard(tmp.getRoot());
		Intent main = Host.launch();
		Note kept = new Note(), gone = new Note();
		for (Note n : new Note[] { kept, gone }) {
			n.parentIdentifier = Folder.FOLDERID_ROOT;
			n.text = n == kept ? "Kept" : "Deleted";
			n.save();
		}
		StorageNodes.nodeWithIdentifier(gone.identifier).remove();
		// Removal only flags the row (deleted is 1) and queues its identifier; the row itself
		// stays.
		assertTrue(Sync.queue.containsKey(gone.identifier));
		assertEquals(1, StorageNodes.nodeWithIdentifier(gone.identifier).deleted);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		// The main screen starts with no account signed in, so only its own sync runs here.
		Host.run(activity, 20);
		// That sync purges the flagged row, keeps the other note and leaves the activity running.
		assertNull(StorageNodes.nodeWithIdentifier(gone.identifier));
		assertEquals(kept.text, StorageNodes.notesWithParent(Folder.FOLDERID_ROOT)[0].text);
		assertFalse(activity.isFinishing());
	}
}
