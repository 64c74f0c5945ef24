/*
 * Drives the reader's study drawer on the bundled study Bible 1001. openStudyDrawer turns the
 * study Bible on in the translations drawer and opens the study drawer, and resources switches to
 * its Resources tab. The tests read the views and pages through Host: texts joins the texts of a
 * view tree, each followed by a space, and pageWords reads a page's words. They cover browsing a
 * question's verses, search, the notes tab, the letter index of a long folder with row reuse, and
 * a root folder with no title. Each test gets a fresh SD card, so the change that
 * rootListsAFolderWithNoTitle makes to the volume database affects only that test.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.ResourceItemType;

/** The study Bible drawer of the reader on the bundled study Bible 1001. */
@RunWith(RobolectricTestRunner.class)
public class StudyDrawerTest {
	/**
	 * Gives each test a fresh SD card, so the study Bible's database starts out unchanged.
	 */
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();
	LocalServer server;
	MainActivity reader;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		reader = openStudyDrawer(sdcard.getRoot());
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/** Opens the reader on an SD card, turns the study Bible on in the translations drawer and opens the study drawer. */
	static MainActivity openStudyDrawer(File sdcard) throws Exception {
		// The same button opens and then closes the translations drawer. The study drawer is
		// opened only after the study Bible has been chosen.
		MainActivity reader = Host.openReader(sdcard);
		Host.idle(5);
		reader.findViewById(R.id.translationDrawerButton).performClick();
		Host.idle(5);
		Host.tapRow((ListView) reader.findViewById(android.R.id.list), "Study Notes Bible");
		reader.findViewById(R.id.translationDrawerButton).performClick();
		Host.idle(5);
		reader.findViewById(R.id.brandingDrawerButton).performClick();
		Host.idle(5);
		return reader;
	}

	/** Opens the study drawer's Resources tab; returns its list. */
	static ListView resources(MainActivity reader) throws Exception {
		reader.findViewById(R.id.resources).performClick();
		Host.idle(5);
		// The list sits inside the resourceList container under Android's standard list id.
		return (ListView) reader.findViewById(R.id.resourceList).findViewById(android.R.id.list);
	}

	@Test
	public void questionListsItsVersesAndAVerseOpensInTheReader() throws Exception {
		assertTrue(Host.pageWords(reader.findViewById(R.id.introView)).startsWith("The Study Notes Bible This small study Bible"));
		ListView list = resources(reader);
		// texts ends each row's text with a space, so the six root rows end in a trailing space.
		assertEquals("Articles Study Notes Introductions Questions Images and Maps Start Here ", Host.texts(list));
		Host.tapRow(list, "Questions");
		// The first breadcrumb leads back to the Study Bible root.
		assertEquals("Study Bible ", Host.texts((View) reader.findViewById(R.id.crumb1).getParent()));
		Host.tapRow(list, "Who made the heavens and the earth?");

		ListView question = (ListView) reader.findViewById(R.id.questionListView);
		assertTrue(Host.pageWords(question.getChildAt(0)).startsWith("Who made the heavens and the earth? God created"));
		// Row 0 is the question's own page, and the three verse rows follow it.
		assertEquals("Genesis 1:1 Genesis 1:31 Romans 8:21 ", Host.texts(question));
		// a row that showed its verse, reused for another reference as scrolling does, shows that one's verse
		Host.tapRow(question, "Genesis 1:31");
		// Takes the row that showed Genesis 1:31 and rebinds it to position 1 (Genesis 1:1), as
		// scrolling would. Clicking it must then show Genesis 1:1 and not the stale verse.
		View row = question.getChildAt(2);
		question.getAdapter().getView(1, row, question);
		question.performItemClick(row, 1, 0);
		assertTrue(((TextView) row.findViewById(R.id.verseText)).getText().toString().startsWith("In the beginning God created"));
		Host.tapRow(question, "Romans 8:21");
		TextView verse = (TextView) question.getChildAt(3).findViewById(R.id.verseText);
		assertTrue(verse.getText().toString().startsWith("Because the creature itself also shall be delivered"));
		// Tapping a verse's text moves the reader to that chapter, and the location bar then reads
		// Romans 8.
		verse.performClick();
		Host.idle(5);
		assertEquals("Romans 8", ((TextView) reader.findViewById(R.id.location)).getText());
	}

	@Test
	public void searchFindsResourcesByTypeAndOpensAnArticleAndNotesFollowTheChapter() throws Exception {
		ListView list = resources(reader);
		EditText search = (EditText) reader.findViewById(R.id.searchBox);
		search.setText("spirit");
		// The search runs on the IME search action, not on each keystroke.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Host.idle(5);
		assertEquals("Results: spirit", ((TextView) reader.findViewById(R.id.crumb2)).getText());
		// One result row for each matching type: article, study note and question.
		assertEquals(3, list.getChildCount());
		assertTrue(Host.texts(list.getChildAt(0)).startsWith("Articles Born of the Spirit"));
		assertTrue(Host.texts(list.getChildAt(1)).startsWith("Study Notes Genesis 2:7"));
		assertTrue(Host.texts(list.getChildAt(2)).startsWith("Questions What does it mean to be born again?"));

		Host.tapRow(list, "Born of the Spirit");
		assertTrue(Host.pageWords(reader.findViewById(R.id.htmlResource).findViewById(R.id.linkView)).startsWith("Born of the Spirit Nicodemus came to Jesus by night"));

		reader.findViewById(R.id.notes).performClick();
		Host.idle(5);
		String notes = Host.pageWords(reader.findViewById(R.id.drawerFrame).findViewById(R.id.linkView));
		assertTrue(notes.startsWith("1:1 In the beginning God."));
		assertTrue(notes.contains("1:26-27 In our image."));
		// The notes tab is tab 3, and the open tab is stored under branding_tab.
		assertEquals(3, AppSingleton.prefsIntGet("branding_tab"));
	}

	@Test
	public void questionTappedInTheChapterWhileAnotherTabShowsOpensTheNotesTab() throws Exception {
		// the drawer shows its main tab; a tap on the chapter's inline question asks for the notes tab
		reader.openBrandingDrawer(3, AppSingleton.getStudyVolume().getResource(41));
		Host.idle(5);
		assertTrue(reader.getSupportFragmentManager().findFragmentById(R.id.content) instanceof BrandingNotesFragment);
		assertTrue(Host.pageWords(reader.findViewById(R.id.drawerFrame).findViewById(R.id.linkView)).startsWith("1:1 In the beginning God."));
	}

	@Test
	public void longFolderIsIndexedByLetterAndARowReusedForAnItemWithNoTitleShowsThatItem() throws Exception {
		ListView list = resources(reader);
		Host.tapRow(list, "Articles"); // a folder sorted by title
		BrandingResourcesFragment resources = (BrandingResourcesFragment) reader.getSupportFragmentManager().findFragmentById(R.id.content);
		// 26 items: 13 titled "Apple" and 13 titled "Bread", all at book 1, chapter 1, verse 1.
		ResourceItem[] items = new ResourceItem[26];
		for (int i = 0; i < items.length; i++) {
			items[i] = new ResourceItem();
			items[i].title = (i < 13 ? "Apple " : "Bread ") + i;
			items[i].types = new ArrayList<ResourceItemType>(Arrays.asList(ResourceItemType.ResourceItemTypeArticle));
			items[i].book = items[i].chapter = items[i].verse = 1;
		}
		// the last one is a highlight of Genesis 1:3, which has no title
		items[25].title = null;
		items[25].types.set(0, ResourceItemType.ResourceItemTypeHighlight);
		items[25].verse = 3;
		BrandingResourcesFragment.ResourceArrayAdapter adapter = resources.new ResourceArrayAdapter(reader, R.layout.studyresources_row, items, false);
		// Sections are the titles' first letters, A and B.
		assertEquals("[A, B]", Arrays.toString(adapter.getSections()));
		// Position 20 lies among the Bread items, positions 13 to 25, so its section is 1.
		assertEquals(1, adapter.getSectionForPosition(20));

		View row = adapter.getView(0, null, list);
		assertEquals("Apple 0 Genesis 1:1 ", Host.texts(row));
		// The row is reused for the highlight, which has no title, so the old title must be
		// cleared and only the reference shown.
		adapter.getView(25, row, list);
		assertEquals("Genesis 1:3 ", Host.texts(row));
	}

	@Test
	public void rootListsAFolderWithNoTitle() throws Exception {
		// the study Bible has a folder with no title at its root
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(sdcard.getRoot(), ".bibles/1001/volume.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// Item 9000, with type 9, is placed in folder 0, the root.
		db.execSQL("insert into ResourceItems (id) values (9000)");
		db.execSQL("insert into ResourceItemTypes values (9000, 9)");
		db.execSQL("insert into ResourceItemsFolders values (9000, 0)");
		db.close();
		// the folder's row comes last
		ListView list = resources(reader);
		assertTrue(Host.texts(list).startsWith("Articles Study Notes Introductions Questions Images and Maps Start Here "));
		// Seven rows: the six built-in ones and the new folder without a title.
		assertEquals(7, list.getCount());
	}
}
