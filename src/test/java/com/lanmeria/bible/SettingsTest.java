/*
 * Robolectric tests that open the settings screens the way the reader and the devotional do, then
 * check what each setting changes: the help screens, the about box, the user's data, the
 * devotional's checkmarks, night mode and font size. setUp starts the local server and then opens
 * the reader on a fresh temporary folder, and tearDown stops the server. Each settings screen is
 * started from the request that the reader or the devotional recorded. Where the reader must
 * react, the test hands that same request back through receiveResult before checking the reader.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.Volumes;

/** Settings: what each setting does to the app's data and screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	/**
	 * A new root for each test, passed to Host.openReader, so user data and installed volumes
	 * never carry over from one test to the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		// Started before the reader opens, so the app's service requests find the local server
		// already listening.
		server = Host.startServer();
		main = Host.openReader(tmp.getRoot());
		// Lets the reader finish its start-up work before any test touches its views.
		Host.idle(10);
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/**
	 * Used by answer and by the font test, with the same count as setUp.
	 */
	static void idle() {
		Host.idle(10);
	}

	/** Opens the settings screen as the reader does; returns the request so its result can go back. */
	ShadowActivity.IntentForResult openSettings() {
		// showSettings starts SettingsActivity for a result. Robolectric only records that start,
		// so the request is taken from the shadow and the tests start the screen themselves with
		// Host.start.
		main.showSettings();
		return shadowOf(main).getNextStartedActivityForResult();
	}

	/** Opens the devotional and taps its toolbar's settings button (the last one). */
	static DevoSettingsActivity openDevoSettings() {
		// The devotional screen opens on the current reference, so this sets it to day 1 of volume
		// 2001 first.
		AppSingleton.setReference(Reference.referenceWithDayVolume(1, Volumes.getLocal(2001)));
		DevoActivity devo = Host.start(DevoActivity.class, new Intent());
		// The settings button is taken by position as the toolbar's last child, so adding a button
		// after it would make this tap a different one.
		devo._bottomToolbar.getChildAt(devo._bottomToolbar.getChildCount() - 1).performClick();
		// DevoActivity asks for its settings with startActivityForResult, and the recorded intent
		// is replayed into DevoSettingsActivity.
		return Host.start(DevoSettingsActivity.class, shadowOf(devo).getNextStartedActivityForResult().intent);
	}

	/**
	 * Checks the title of the newest alert before tapping, so a test fails on an unexpected dialog
	 * instead of clicking through it. It then idles so the button's work runs.
	 */
	static void answer(String title, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		dialog.getButton(button).performClick();
		idle();
	}

	@Test
	public void tutorialResetShowsTheHelpAgainBackInTheReader() {
		// The reader's help shows on the first start; a tap closes it, and it does not come back.
		ViewGroup content = (ViewGroup) main.findViewById(android.R.id.content);
		// The help overlay is the last child of the content view, and a tap on it dismisses it.
		content.getChildAt(content.getChildCount() - 1).performClick();
		assertFalse(AppSingleton.isHelpShowing());
		// showHelp returns false here because the main help has already been seen.
		assertFalse(AppSingleton.showHelp(main, AppSingleton.HelpScreens.MAIN));
		ShadowActivity.IntentForResult request = openSettings();
		SettingsActivity settings = Host.start(SettingsActivity.class, request.intent);
		Host.tapSetting(settings, "tutorial");
		assertEquals("All tutorial screens will be shown again", ShadowToast.getTextOfLatestToast());
		// The result code is RESULT_CANCELED and carries no data, so the help that shows again
		// must come from the reader's handling of the returned request.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertTrue(AppSingleton.isHelpShowing());
	}

	@Test
	public void aboutBoxShowsTheVersionAndTheDevotionalsOwnText() {
		SettingsActivity settings = Host.start(SettingsActivity.class, openSettings().intent);
		Host.tapSetting(settings, "about");
		assertEquals("Version 1.0", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version_info)).getText().toString());

		Host.tapSetting(openDevoSettings(), "about");
		TextView text = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.copyright);
		// The page text is the failure message, so a mismatch shows what was actually displayed.
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("Morning Light"));
	}

	@Test
	public void clearDeletesTheUserDataAndKeepsTheBuiltInFolders() {
		Note note = new Note();
		// The note goes into the root folder, so only its id distinguishes it from the built-in
		// rows of bmnotes.
		note.parentIdentifier = Folder.FOLDERID_ROOT;
		note.text = "A note";
		note.save();
		Highlight hl = new Highlight();
		hl.color = 1;
		hl.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 1, Volumes.getLocal(1));
		hl.wordBegin = 0;
		hl.wordEnd = 3;
		// Covers words 0 to 3 of book 1, chapter 1, verse 1 of local volume 1.
		Highlights.add(hl);
		MarginNote mn = new MarginNote();
		mn.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 2, Volumes.getLocal(1));
		mn.text = "Void";
		MarginNotes.add(mn);
		// The stored sign-in lets the test see that clearing also signs the user out.
		AppSingleton.prefsStringSet("email", "reader@mail.example");
		AppSingleton.prefsStringSet("password", "secret");

		SettingsActivity settings = Host.start(SettingsActivity.class, openSettings().intent);
		Host.tapSetting(settings, "clear");
		answer("Delete all data", DialogInterface.BUTTON_POSITIVE);
		// Returns one row with three columns: the ids left in bmnotes, joined by commas, and the
		// counts of highlights and margin notes.
		Cursor left = AppSingleton.getUserDB().rawQuery("select (select group_concat(id) from bmnotes), (select count(*) from highlights), (select count(*) from margin_notes)", null);
		left.moveToFirst();
		// "1,2 0 0" means only bmnotes rows 1 and 2, the built-in folders, survive, and the saved
		// note, the highlight and the margin note are gone.
		assertEquals("1,2 0 0", left.getString(0) + " " + left.getInt(1) + " " + left.getInt(2));
		left.close();
		assertNull(AppSingleton.prefsStringGet("email"));
		// After clearing, the screen lists the sign-in category and no longer lists the sign-out
		// category.
		assertNotNull(settings.findPreference("sync_signin_cat")); // signed out
		assertNull(settings.findPreference("sync_signout_cat"));
	}

	@Test
	public void devotionalResetClearsItsCheckmarks() {
		Devo devo = (Devo) Volumes.getLocal(2001);
		// Each toggle marks a day complete, so days 1 and 2 make a completed set of size 2.
		devo.toggleDevoCompleted(1);
		devo.toggleDevoCompleted(2);
		assertEquals(2, devo.getCompleted().size());
		Host.tapSetting(openDevoSettings(), "reset");
		answer("Clear checkmarks", DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, devo.getCompleted().size());
	}

	@Test
	public void nightModeAndFontSizeApplyToTheChapterPage() {
		ShadowActivity.IntentForResult request = openSettings();
		SettingsActivity settings = Host.start(SettingsActivity.class, request.intent);
		Host.tapSetting(settings, "night_mode");
		Host.tapSetting(settings, "font_percent");
		FontPreference font = (FontPreference) settings.findPreference("font_percent");
		// The seek bar starts at 50 percent, so progress 100 stands for 150 percent.
		font.mSeekBar.setProgress(150 - 50);
		// The dialog's positive button commits the chosen size, and idle lets the change be
		// stored.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Returning the request makes the reader reload the chapter with the new style.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		idle();
		// Checks the last HTML loaded into the current chapter's web view, which must carry the
		// night body class and the 150 percent font size.
		String page = shadowOf(((StudyModeChapter) main.getCurrentChapter())._wv).getLastLoadDataWithBaseURL().data;
		assertTrue(page.contains("<body class=\"night\">"));
		assertTrue(page.contains("font-size: 150%;"));
	}
}
