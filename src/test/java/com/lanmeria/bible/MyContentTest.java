/*
 * Each test opens the reader on a temporary SD card, against the local server, and fills the model
 * directly through its classes (notes, bookmarks, highlights, margin notes, folders). It then
 * works the My Content drawer by its buttons. tap clicks a view and then re-reads the list field,
 * so `list` always refers to the list found after the latest tap. Host.tapRow and Host.texts act
 * on that list. Assertions compare the row texts, the content label, and the model after an edit.
 * Two orders matter: the chapter shown must finish loading (waitForChapter) before a tap leaves
 * it, and a visit must be stored before the History folder is opened (openHistory).
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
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
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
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
import com.lanmeria.bible.model.Volumes;

/** The My Content drawer of the reader: notes, bookmarks, margin notes, highlights, folders, history. */
@RunWith(RobolectricTestRunner.class)
public class MyContentTest {
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();
	LocalServer server;
	MainActivity reader;
	ListView list;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		// openReader mounts the folder as the SD card, starts the app from the launcher and sets
		// up the reader it opens.
		reader = Host.openReader(sdcard.getRoot());
		Host.idle(5);
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	void tap(int id) throws Exception {
		reader.findViewById(id).performClick();
		Host.idle(2);
		// findViewById gives null when no list is present, and list then stays null until the next
		// tap.
		list = (ListView) reader.findViewById(android.R.id.list);
	}

	String label() {
		return ((TextView) reader.findViewById(R.id.contentLabel)).getText().toString();
	}

	static Reference place(int book, int chapter, int verse) {
		// Every place is in volume 1. The asserts show how book numbers read: book 1 is Genesis,
		// 23 is Psalm and 50 is John.
		return Reference.referenceWithBookChapterVerseVolume(book, chapter, verse, Volumes.get(1));
	}

	static Bookmark bookmark(Reference ref, String title) {
		// Each bookmark goes into the root folder, with an empty description and a URI built from
		// its reference.
		Bookmark bm = new Bookmark();
		bm.parentIdentifier = Folder.FOLDERID_ROOT;
		bm.reference = ref;
		bm.title = title;
		bm.description = "";
		bm.uri = ref.toURI();
		StorageNodes.add(bm);
		return bm;
	}

	static void highlight(Reference ref, int color) {
		Highlight hl = new Highlight();
		hl.reference = ref;
		hl.color = color;
		hl.wordBegin = 0;
		// Each highlight covers words 0 to 2 of its verse, so the colour is the only thing that
		// differs between them.
		hl.wordEnd = 2;
		Highlights.add(hl);
	}

	@Test
	public void notesComeNewestFirstAndBookmarksInBibleOrderAndOpenTheirPlace() throws Exception {
		for (String text : new String[] { "First thoughts\non creation", "Second thoughts" }) {
			Note note = new Note();
			note.parentIdentifier = Folder.FOLDERID_ROOT;
			note.text = text;
			note.save();
			// The pause makes the second note save after the first, which the newest-first order
			// relies on.
			Thread.sleep(5);
		}
		bookmark(place(50, 3, 16), "John 3:16");
		// John is added before Genesis, so the Genesis-first listing checked below proves a Bible
		// order rather than the order of adding.
		bookmark(place(1, 1, 3), "Let there be light");

		tap(R.id.myContentDrawerButton);
		tap(R.id.pen);
		assertEquals("Notes", label());
		assertEquals(2, list.getChildCount());
		assertTrue(Host.texts(list.getChildAt(0)).contains("Second thoughts"));
		assertTrue(Host.texts(list.getChildAt(1)).contains("First thoughts"));

		tap(R.id.bookmark);
		// Host.texts joins each row's title and reference, each followed by a space.
		assertEquals("Let there be light Genesis 1:3 John 3:16 ", Host.texts(list));
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.btn_plus).getVisibility());
		Host.tapRow(list, "John 3:16");
		assertEquals("John 3", ((TextView) reader.findViewById(R.id.location)).getText());
	}

	@Test
	public void highlightsAreListedByColourAndClearedForTheVolume() throws Exception {
		highlight(place(1, 1, 3), 1);
		highlight(place(50, 3, 16), 2);
		highlight(place(1, 1, 1), 2);

		tap(R.id.myContentDrawerButton);
		tap(R.id.highlight);
		assertEquals(View.VISIBLE, reader.findViewById(R.id.hl_bar).getVisibility());
		// The highlights tab first lists only the colour 1 highlight.
		assertEquals("Genesis 1:3 And God said, Let there be light: and there was light. ", Host.texts(list));
		tap(R.id.yellow_button);
		// The yellow button lists the two colour 2 highlights, with Genesis 1:1 before John 3:16
		// although it was added later.
		assertEquals(2, list.getChildCount());
		assertTrue(Host.texts(list).startsWith("Genesis 1:1 In the beginning"));
		assertTrue(Host.texts(list.getChildAt(1)).startsWith("John 3:16 For God so loved"));

		// Edit mode turns the edit button into Done, and the clear button is tapped while in that
		// mode.
		tap(R.id.btn_edit);
		assertEquals("Done", ((TextView) reader.findViewById(R.id.btn_edit)).getText());
		tap(R.id.btn_clear);
		AlertDialog clear = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to clear all the listed highlights?", shadowOf(clear).getMessage());
		clear.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(2);
		assertEquals(0, list.getChildCount());
		assertEquals(0, Highlights.nodesOrderedByBCV(1, 2).length);
		// After clearing, the query with 2 finds nothing while the query with 1 still finds one
		// highlight.
		assertEquals(1, Highlights.nodesOrderedByBCV(1, 1).length);
	}

	@Test
	public void marginNoteTellsTheChapterToOpenItAndTheVisitGoesIntoHistory() throws Exception {
		// Psalm 23:4 is in another chapter, and tapping its row must open that chapter.
		MarginNote mn = openMarginNotes(place(23, 23, 4), "Company through the valley");
		assertEquals("Psalm 23:4 Company through the valley ", Host.texts(list));
		Host.tapRow(list, "Psalm 23:4");
		assertEquals("Psalm 23", ((TextView) reader.findViewById(R.id.location)).getText());
		// Tapping the row stores the margin note's identifier in the show_mn preference.
		assertEquals(mn.identifier, AppSingleton.prefsLongGet("show_mn"));

		openHistory();
		assertTrue(Host.texts(list).contains("Psalm 23:4 Yea, though I walk through the valley"));
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.btn_plus).getVisibility());
		assertEquals(View.INVISIBLE, reader.findViewById(R.id.btn_edit).getVisibility());
	}

	@Test
	public void marginNoteOfTheChapterShownWhosePageGaveNoWordsIsListed() throws Exception {
		openMarginNotes(place(1, 1, 3), "Light first"); // the page's script never answers here
		assertEquals("Genesis 1:3 Light first ", Host.texts(list));
	}

	@Test
	public void bookmarkVisitGoesIntoHistory() throws Exception {
		bookmark(place(50, 3, 8), "The wind bloweth");
		// Without this wait the reader would leave the first chapter before it had loaded.
		waitForChapter();

		tap(R.id.myContentDrawerButton);
		tap(R.id.bookmark);
		Host.tapRow(list, "The wind bloweth");
		assertEquals("John 3", ((TextView) reader.findViewById(R.id.location)).getText());

		openHistory();
		assertTrue(Host.texts(list).contains("John 3:8 The wind bloweth where it listeth"));
	}

	@Test
	public void deleteInTheMenuDeletesAMarginNoteOfAnotherChapter() throws Exception {
		openMarginNotes(place(50, 3, 8), "Born of the Spirit");
		tap(R.id.btn_edit);
		list.performItemClick(list.getChildAt(0), 0, 0); // in edit mode a tap opens the row's menu: Delete
		// Picks the menu's first item.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Host.idle(2);
		assertEquals(0, list.getChildCount());
		// The note is gone from the model as well as from the list.
		assertEquals(0, MarginNotes.nodesOrderedByBCV(1).length);
	}

	@Test
	public void renamingABookmarkInTheBookmarksTabKeepsItInItsFolder() throws Exception {
		Folder sermons = new Folder();
		sermons.parentIdentifier = Folder.FOLDERID_ROOT;
		sermons.title = "Sermons";
		StorageNodes.add(sermons);
		Bookmark bm = bookmark(place(50, 3, 16), "John 3:16");
		bm.parentIdentifier = sermons.identifier;
		bm.save();
		// folderid is set to the root folder while the bookmark sits in Sermons, so the assert
		// below shows that the rename left it in Sermons.
		AppSingleton.prefsLongSet("folderid", Folder.FOLDERID_ROOT);

		tap(R.id.myContentDrawerButton);
		tap(R.id.bookmark);
		tap(R.id.btn_edit);
		list.performItemClick(list.getChildAt(0), 0, 0); // the row's menu: Rename/Move
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The latest dialog is now the rename dialog that the menu item opened.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.bookmarkTitle)).setText("For God so loved");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(2);
		// The first node under Sermons carries the new title.
		assertEquals("For God so loved", StorageNodes.nodesWithParent(sermons.identifier, 2)[0].title);
	}

	/** Adds a margin note, lets the chapter shown load and opens My Content's margin notes tab. */
	MarginNote openMarginNotes(Reference ref, String text) throws Exception {
		MarginNote mn = new MarginNote();
		mn.reference = ref;
		mn.text = text;
		MarginNotes.add(mn);
		waitForChapter();
		tap(R.id.myContentDrawerButton);
		tap(R.id.margin_note);
		return mn;
	}

	/** The chapter shown must have loaded before the reader leaves it. */
	void waitForChapter() throws Exception {
		// The first child of the chapter scroller is the chapter shown. Host.run finishes its page
		// loads, so isLoaded can become true within the 50 steps.
		StudyModeChapter chapter = (StudyModeChapter) ((ChapterScroller) reader.findViewById(R.id.studyModeChapters)).getChildAt(0);
		for (int i = 0; i < 50 && !chapter.isLoaded(); i++) Host.run(reader, 1);
	}

	/** Waits for the visit to be stored and opens My Content > Folders > History. */
	void openHistory() throws Exception {
		// Waits for up to 50 steps of 100 ms until the History folder holds a node.
		for (int i = 0; i < 50 && StorageNodes.nodesWithParent(Folder.FOLDERID_HISTORY, 2).length == 0; i++) Host.idle(1);
		// the drawer fills a phone's screen, so it closed to show the verse
		tap(R.id.myContentDrawerButton);
		tap(R.id.folder);
		Host.tapRow(list, "History");
		assertEquals("History", label());
	}

	@Test
	public void newFolderIsListedAndOpensAndBackReturnsToFolders() throws Exception {
		tap(R.id.myContentDrawerButton);
		tap(R.id.folder);
		assertEquals("Folders", label());
		tap(R.id.btn_plus);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New Folder", ((TextView) dialog.findViewById(R.id.title)).getText());
		((EditText) dialog.findViewById(R.id.folderName)).setText(" Sermons ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(2);
		// Each folder row reads as its name followed by " >", with History listed before the new
		// folder.
		assertTrue(Host.texts(list).startsWith("History > Sermons >"));

		Host.tapRow(list, "Sermons");
		assertEquals("Sermons", label());
		assertEquals(View.VISIBLE, reader.findViewById(R.id.btn_back).getVisibility());
		// The new folder opens empty.
		assertEquals(0, list.getChildCount());
		tap(R.id.btn_back);
		assertEquals("Folders", label());
		// The back button hides again at the top level of Folders.
		assertEquals(View.GONE, reader.findViewById(R.id.btn_back).getVisibility());
	}
}
