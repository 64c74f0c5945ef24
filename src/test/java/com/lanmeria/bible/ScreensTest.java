package com.lanmeria.bible;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Bookmark;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Highlight;
import com.lanmeria.bible.model.Highlights;
import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.MarginNotes;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volume;
import com.lanmeria.bible.model.Volumes;

/** Every screen, dialog, drawer and list row the app opens inflates, through the class that shows it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	List<Thread> pages = new ArrayList<Thread>();

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		Host.mountSdCard(tmp.getRoot());
	}

	@After
	public void tearDown() {
		for (Thread page : pages) page.interrupt();
		Host.stopServer(server);
	}

	static void idle() {
		Host.idle(10);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static void click(View v, int id) {
		v.findViewById(id).performClick();
		idle();
	}

	static void click(Dialog d, int id) {
		d.findViewById(id).performClick();
		idle();
	}

	/** Each row of the list, made by the list's own adapter; returns how many. */
	static int rows(AdapterView<?> list) {
		return rows(list.getAdapter(), list);
	}

	static int rows(Adapter rows, ViewGroup parent) {
		for (int i = 0; i < rows.getCount(); i++) assertNotNull(rows.getView(i, null, parent));
		return rows.getCount();
	}

	static int rows(ExpandableListView list) {
		ExpandableListAdapter rows = list.getExpandableListAdapter();
		int n = 0;
		for (int g = 0; g < rows.getGroupCount(); g++) {
			assertNotNull(rows.getGroupView(g, false, null, list));
			assertNotNull(rows.getGroupView(g, true, null, list));
			for (int c = 0; c < rows.getChildrenCount(g); c++, n++) assertNotNull(rows.getChildView(g, c, c == 0, null, list));
		}
		return n;
	}

	static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	static void seed() {
		Folder folder = new Folder();
		folder.parentIdentifier = Folder.FOLDERID_ROOT;
		folder.title = "Psalms";
		StorageNodes.add(folder);
		Bookmark bm = new Bookmark();
		bm.parentIdentifier = Folder.FOLDERID_ROOT;
		bm.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 3, Volumes.getLocal(1));
		bm.title = "Light";
		bm.description = "Let there be light";
		bm.uri = bm.reference.toURI();
		StorageNodes.add(bm);
		Note note = new Note();
		note.parentIdentifier = Folder.FOLDERID_ROOT;
		note.text = "Evening and morning\nthe first day";
		note.save();
		Highlight hl = new Highlight();
		hl.color = 1;
		hl.reference = Reference.referenceWithBookChapterVerseVolume(1, 1, 1, Volumes.getLocal(1));
		hl.wordBegin = 0;
		hl.wordEnd = 9999;
		Highlights.add(hl);
		MarginNote mn = new MarginNote();
		// in a chapter not on screen: drawing a margin note needs the page's word rectangles, which no script gives here
		mn.reference = Reference.referenceWithBookChapterVerseVolume(23, 23, 1, Volumes.getLocal(1));
		mn.text = "Without form";
		MarginNotes.add(mn);
	}

	@Test
	public void everyScreenDialogDrawerAndRowInflates() throws Exception {
		Intent next = Host.launch(); // titlescreen, progress_panel
		seed();
		AppSingleton.setStudyVolume(Volumes.getLocal(1001));
		MainActivity main = Host.start(MainActivity.class, next); // studymode, studymode_chapter
		for (int i = 0; i < main._chapters.getChildCount(); i++)
			pages.add(Host.answerScripts(((StudyModeChapter) main._chapters.getChildAt(i))._wv, ScreensTest::page));
		Host.run(main, 5); // the inline resources of Genesis 1
		StudyModeChapter chapter = (StudyModeChapter) main.getCurrentChapter();

		// Translations drawer, a product page
		click(main, R.id.translationDrawerButton);
		TranslationFragment translations = main._translationFragment;
		assertTrue(rows((ExpandableListView) translations._drawer.findViewById(android.R.id.list)) > 0);
		int group = translations.groups.indexOf("Bibles");
		translations.onChildClick(null, null, group, translations.children.get(group).indexOf(Volumes.get(3)), 0);
		idle();
		assertNotNull(main.findViewById(R.id.buyButton));
		click(main, R.id.translationDrawerButton);

		// My Content drawer: each tab with its rows, the note editor, the new folder dialog
		click(main, R.id.myContentDrawerButton);
		MyContentFragment content = main._mycontentFragment;
		for (int tab : new int[] { R.id.pen, R.id.bookmark, R.id.margin_note, R.id.highlight, R.id.folder }) {
			click(main, tab);
			assertTrue(rows(content.getListView()) > 0);
		}
		click(main, R.id.btn_plus);
		assertNotNull(dialog().findViewById(R.id.parentFolders));
		dialog().dismiss();
		click(main, R.id.pen);
		click(main, R.id.btn_edit);
		ListView notes = content.getListView();
		notes.performItemClick(notes.getChildAt(0), 0, 0); // in edit mode a tap opens the note's menu: Move
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertNotNull(dialog().findViewById(R.id.parentFolders));
		dialog().dismiss();
		click(main, R.id.btn_edit);
		click(main, R.id.btn_plus);
		assertNotNull(main.findViewById(R.id.body));
		click(main, R.id.myContentDrawerButton);

		// Study drawer: each tab; in Resources a question and an article
		click(main, R.id.brandingDrawerButton);
		BrandingFragment study = main._brandingFragment;
		for (int tab : new int[] { R.id.main, R.id.intro, R.id.notes, R.id.resources }) {
			study._drawer.findViewById(tab).performClick();
			idle();
		}
		ListView resources = (ListView) study._drawer.findViewById(android.R.id.list);
		tap(resources, "Questions");
		assertTrue(rows(resources) > 0);
		tap(resources, "Who made the heavens and the earth?");
		View question = study._drawer.findViewById(R.id.questionFrame);
		assertTrue(rows((ListView) question.findViewById(R.id.questionListView)) > 1);
		click(question, R.id.back);
		click(study._drawer, R.id.crumb1);
		tap(resources, "Articles");
		tap(resources, "The Days of Creation");
		assertNotNull(study._drawer.findViewById(R.id.htmlResource).findViewById(R.id.linkView));
		click(main, R.id.brandingDrawerButton);

		// Three-tap navigation with its book suggestions, search with its results
		main.onClickNav(null);
		idle();
		ThreeTapFragment nav = (ThreeTapFragment) main.getSupportFragmentManager().findFragmentById(R.id.threeTapFrame);
		assertTrue(rows(nav.mGridView) > 0);
		assertTrue(rows(nav.searchBox.getAdapter(), nav.mGridView) > 0);
		main.getSupportFragmentManager().beginTransaction().remove(nav).commit();
		click(main, R.id.search_button);
		main.mSearch._searchBox.setText("light");
		main.mSearch._searchBox.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertTrue(rows(main.mSearch._results) > 0);
		click(main, R.id.search_button);

		// The chapter's dialogs: cross references, actions on a selected verse (margin note, bookmark, Twitter, Facebook), a footnote
		chapter.showXRef(1, false);
		assertTrue(rows((ListView) dialog().findViewById(R.id.listView)) > 0);
		dialog().dismiss();
		for (int action : new int[] { R.id.margin_note, R.id.bookmark, R.id.twitter, R.id.facebook }) {
			chapter._selections.add(3); // as a tap on verse 3 selects it
			ActionDialog.show(main, chapter);
			click(dialog(), action);
			ShadowDialog.getLatestDialog().dismiss(); // the Twitter dialog may have closed itself for the sign-in page
		}
		Host.start(FBActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		chapter.onTap(100, 100, true); // a long press on a footnote letter
		assertNotNull(dialog().findViewById(R.id.msgText));
		dialog().dismiss();

		// The resource viewers
		Volume studyBible = Volumes.getLocal(1001);
		AppSingleton.showResource(main, studyBible.getResource(51));
		Host.start(ImageResourceActivity.class, shadowOf(main).getNextStartedActivity());
		AppSingleton.showResource(main, studyBible.getResource(11));
		Host.start(HtmlActivity.class, shadowOf(main).getNextStartedActivity());

		// Settings, with the sign-in and sign-up dialogs and the about box
		main.showSettings();
		SettingsActivity settings = Host.start(SettingsActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
		Host.tapSetting(settings, SyncSignInDialog.class);
		assertNotNull(dialog().findViewById(R.id.sign_in));
		dialog().dismiss();
		Host.tapSetting(settings, SyncSignUpDialog.class);
		dialog().dismiss();
		Host.tapSetting(settings, "about");
		assertNotNull(dialog().findViewById(R.id.version_info));
		dialog().dismiss();

		// Split screen, chosen in the translations drawer, shows in landscape
		click(main, R.id.translationDrawerButton);
		click(translations._drawer, R.id.btn_split);
		click(main, R.id.translationDrawerButton);
		RuntimeEnvironment.setQualifiers("+land");
		main.onConfigurationChanged(main.getResources().getConfiguration());
		idle();
		assertNotNull(((StudyModeChapter) main._chapters.getChildAt(0))._wv_split);

		// The devotional: its days, calendar, note editor and notes list, share, library, verses of a link, settings
		AppSingleton.setReference(Reference.referenceWithDayVolume(1, Volumes.getLocal(2001)));
		DevoActivity devo = Host.start(DevoActivity.class, new Intent());
		ViewGroup bar = devo._bottomToolbar; // calendar, notes, share, library, settings
		click(bar.getChildAt(0)); // calendar
		assertTrue(rows((ListView) dialog().findViewById(R.id.listView)) > 0);
		dialog().dismiss();
		click(bar.getChildAt(1)); // note
		((EditText) devo.findViewById(R.id.noteContent)).setText("Light out of darkness");
		click(bar.getChildAt(1)); // closing the note saves it
		click(bar.getChildAt(1));
		click(((ViewGroup) devo.findViewById(R.id.notesToolbar)).getChildAt(0)); // notes list
		assertTrue(rows((ListView) dialog().findViewById(R.id.listView)) > 0);
		dialog().dismiss();
		click(bar.getChildAt(1)); // the note closes
		click(bar.getChildAt(2)); // share
		dialog().dismiss();
		click(bar.getChildAt(3)); // library
		assertTrue(rows((ExpandableListView) devo._translationFragment._drawer.findViewById(android.R.id.list)) > 0);
		devo.onBackPressed();
		((DevoDay) devo._devoScroller.getChildAt(0)).showXRef("Genesis 1:1");
		assertNotNull(dialog().findViewById(R.id.verseContent));
		dialog().dismiss();
		click(bar.getChildAt(4)); // settings
		DevoSettingsActivity devoSettings = Host.start(DevoSettingsActivity.class, shadowOf(devo).getNextStartedActivityForResult().intent);
		Host.tapSetting(devoSettings, "about");
		assertNotNull(dialog().findViewById(R.id.copyright));
	}

	/** The chapter page's answers: its height, where the inline resources go, the footnote letter under a press. */
	static String page(String script) {
		if (script.startsWith("getScrollHeight")) return "3000";
		if (script.startsWith("addResources")) return "[]";
		if (script.startsWith("getLink")) return "1_1_1:fnot";
		return script.startsWith("getWordRects") ? "" : "0";
	}

	static void click(View v) {
		v.performClick();
		idle();
	}

	/** Taps the row whose item has that title. */
	static void tap(ListView list, String title) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (title.equals(((ResourceItem) list.getAdapter().getItem(i)).title)) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + title);
	}
}
