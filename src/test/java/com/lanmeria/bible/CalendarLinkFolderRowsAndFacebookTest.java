/*
 * Each test starts a local server with Host, mounts a temporary folder as the SD card and takes
 * Host's launch intent, so the bundled volumes sit under the store's .bibles folder. Activities
 * are built and driven under Robolectric, and Host.idle runs their queued work between steps. The
 * tests check three things: a calendar link with the app's prefix opens the tapped day, each kind
 * of row in the folders list gets its own view type and layout, and a failed post is reported back
 * to the main screen as an error.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.facebook.Request;
import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volumes;

/** A lanmeria link opened, the folders list showing its rows, a failed Facebook post reported. */
@RunWith(RobolectricTestRunner.class)
public class CalendarLinkFolderRowsAndFacebookTest {
	/**
	 * TemporaryFolder gives each test a new SD card root, so database edits made by one test do
	 * not reach the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	File store;
	Intent next;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		store = new File(Host.mountSdCard(tmp.getRoot()), ".bibles");
		next = Host.launch();
	}

	@After
	public void tearDown() {
		// Request.failPosts is static, so it is reset here, where it also runs after a failed
		// assertion, to keep a failing post from spreading to later tests.
		Request.failPosts = false;
		Host.stopServer(server);
	}

	@Test
	public void calendarDayWithALanmeriaLinkOpensThatDay() throws Exception {
		// A devotional whose calendar links carry the app's prefix: lanmeriadevo://2001/3.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(store + "/2001/volume.db", null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("update ResourceItems set link = 'lanmeria' || link where link like 'devo://%'");
		db.close();
		// Day 1 of volume 2001 is made current first, so the later change to day 3 can only come
		// from the calendar tap.
		AppSingleton.setReference(Reference.referenceWithDayVolume(1, Volumes.getLocal(2001)));
		DevoActivity devo = Robolectric.buildActivity(DevoActivity.class).setup().get();
		Host.idle(5);
		ImageButton calendar = (ImageButton) devo._bottomToolbar.getChildAt(0);
		calendar.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView days = (ListView) dialog.findViewById(R.id.listView);
		Host.idle(2);
		// Position 2 is the third row, so the expected day is 3. The arguments are the row view,
		// its position and its id.
		days.performItemClick(days.getChildAt(2), 2, 2);
		Host.idle(5);
		assertEquals(3, AppSingleton.getReference().day);
	}

	@Test
	public void foldersListShowsEachRowInItsOwnLayout() throws Exception {
		Folder folder = new Folder();
		folder.parentIdentifier = Folder.FOLDERID_ROOT;
		folder.title = "Psalms";
		StorageNodes.add(folder);
		Bookmark bm = new Bookmark();
		bm.parentIdentifier = Folder.FOLDERID_ROOT;
		// The bookmark points into the installed volume 1, and its uri is built from that same
		// reference.
		bm.reference = Reference.referenceWithBookChapterVerseVolume(23, 23, 1, Volumes.getLocal(1));
		bm.title = "The Shepherd";
		bm.description = "The LORD is my shepherd";
		bm.uri = bm.reference.toURI();
		StorageNodes.add(bm);
		Note note = new Note();
		note.parentIdentifier = Folder.FOLDERID_ROOT;
		note.text = "Green pastures\nand still waters";
		// Notes are stored through save, while the folder and the bookmark go through
		// StorageNodes.add.
		note.save();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Host.idle(5);
		main.findViewById(R.id.myContentDrawerButton).performClick();
		Host.idle(2);
		main.findViewById(R.id.folder).performClick();
		Host.idle(2);
		ListView list = main._mycontentFragment.getListView();
		StorageNodeAdapter adapter = (StorageNodeAdapter) list.getAdapter();
		// History, Psalms, the "Bookmarks" header, the bookmark, the "Notes" header, the note
		String[] rows = new String[list.getChildCount()];
		for (int i = 0; i < rows.length; i++) {
			View row = list.getChildAt(i);
			// Each row's kind is read from its layout: an arrow view means a folder, a reference
			// view a bookmark, a date view a note, and none of these a header.
			rows[i] = adapter.getItemViewType(i) + (row.findViewById(R.id.arrow) != null ? " folder"
					: row.findViewById(R.id.reference) != null ? " bookmark" : row.findViewById(R.id.date) != null ? " note" : " header");
		}
		// Both folder rows have view type 3, headers 0, the bookmark 2 and the note 1.
		assertEquals("[3 folder, 3 folder, 0 header, 2 bookmark, 0 header, 1 note]", Arrays.toString(rows));
	}

	@Test
	public void failedFacebookPostIsReported() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		Host.idle(5);
		StudyModeChapter chapter = (StudyModeChapter) main.getCurrentChapter();
		chapter._selections.add(3); // a tap on verse 3 selects it
		ActionDialog.show(main, chapter);
		ShadowDialog.getLatestDialog().findViewById(R.id.facebook).performClick();
		// The activity is not launched for real, so the intent recorded for a result is used to
		// build FBActivity by hand.
		ShadowActivity.IntentForResult post = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(FBActivity.class.getName(), post.intent.getComponent().getClassName());

		Request.failPosts = true;
		FBActivity fb = Robolectric.buildActivity(FBActivity.class, post.intent).setup().get();
		Host.idle(2);
		fb.findViewById(R.id.Button1).performClick();
		// The post fails off the main flow, so the test idles one step at a time, for at most 50
		// steps, until the activity finishes.
		for (int i = 0; i < 50 && !fb.isFinishing(); i++) Host.idle(1);
		assertTrue(fb.isFinishing());
		assertEquals(MainActivity.ACTIVITY_FACEBOOK_FAILED, shadowOf(fb).getResultCode());
		// The result is passed back to main by hand, and main reacts by showing the alert.
		shadowOf(main).receiveResult(post.intent, shadowOf(fb).getResultCode(), shadowOf(fb).getResultIntent());
		assertEquals("Error. Please try posting again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}
}
