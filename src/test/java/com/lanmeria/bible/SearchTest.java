/*
 * Checks the main screen's search panel: it opens the reader at John 3, slides the panel in,
 * searches through the panel's search box, and narrows the results with its filter buttons. Spoken
 * input is checked by registering a speech recognizer, then answering the speak button's activity
 * request with chosen words. results() reads the matches back from the panel list's adapter, so
 * the assertions see what the list would show. openSearch sets the main field, and hear() needs it
 * to pick up and answer that request, so openSearch has to run first.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.SearchResult;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The search panel of the main screen, over the bundled King James Bible (Genesis 1-2, Psalm 23,
 * John 3, Romans 8).
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
	/**
	 * The storage root passed to Host.openReader.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	/**
	 * Set by openSearch; hear() reads the pending request from this activity.
	 */
	MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/** Starts the app, opens the main screen at John 3 and slides the search panel in. */
	Search openSearch() throws Exception {
		main = Host.openReader(tmp.getRoot());
		// The reader is given time to settle before it is sent elsewhere.
		Host.run(main, 10);
		// John 3:1 in the current volume; the book filter takes its label from this reference.
		main.navigateTo(Reference.referenceWithBookChapterVerseVolume(50, 3, 1, AppSingleton.getReference().volume), 0, true);
		main.onClickSearch(null);
		Host.run(main, 5);
		// The panel that onClickSearch placed on the main screen.
		return main.mSearch;
	}

	ArrayList<SearchResult> results(Search search) {
		ListView list = (ListView) search.findViewById(R.id.listView);
		ArrayList<SearchResult> found = new ArrayList<SearchResult>();
		// Before any search the list may have no adapter, so an empty list comes back rather than
		// a null pointer exception.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			found.add((SearchResult) list.getAdapter().getItem(i));
		return found;
	}

	@Test
	public void searchWithEachFilterAndGoToAResult() throws Exception {
		Search search = openSearch();
		// The book filter is labelled with the book of the current reference.
		assertEquals("John", ((TextView) search.findViewById(R.id.filter_book)).getText().toString());
		EditText box = (EditText) search.findViewById(R.id.searchBox);
		box.setText("spirit");
		// Search is run by the keyboard's search action, not by a button.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(20, results(search).size()); // Genesis 1:2, John 3 (4), Romans 8 (15)

		// The filters narrow the results already found without resubmitting the box.
		search.findViewById(R.id.filter_ot).performClick();
		assertEquals("Genesis 1:2", results(search).get(0).toBookChapterVerseString());
		assertEquals(1, results(search).size());
		assertTrue(search.findViewById(R.id.filter_ot).isSelected());

		search.findViewById(R.id.filter_nt).performClick();
		// 20 matches minus the single one in Genesis leaves 19.
		assertEquals(19, results(search).size());
		// Results are in book order, so John (50) comes before Romans (52).
		assertEquals(50, results(search).get(0).book);

		search.findViewById(R.id.filter_book).performClick();
		ArrayList<SearchResult> inJohn = results(search);
		assertEquals(4, inJohn.size());
		assertEquals("John 3:5", inJohn.get(0).toBookChapterVerseString());
		assertTrue(inJohn.get(0).verseText.startsWith("Jesus answered"));

		// Tapping a result goes to that verse and closes the panel.
		ListView list = (ListView) search.findViewById(R.id.listView);
		// Position 3 is the fourth and last of John's matches, verse 34, as the checks below
		// confirm.
		list.performItemClick(null, 3, 0);
		Host.run(main, 5);
		assertEquals(50, AppSingleton.getReference().book);
		assertEquals(3, AppSingleton.getReference().chapter);
		assertEquals(34, AppSingleton.getReference().verse);
		// Going to a result takes the panel off the screen, so it has no parent.
		assertNull(search.getParent());
	}

	@Test
	public void spokenReferenceIsReached() throws Exception {
		// The device has a speech recognizer.
		ResolveInfo recognizer = new ResolveInfo();
		// The package manager must resolve ACTION_RECOGNIZE_SPEECH for the panel to show its speak
		// button.
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "speech.example";
		recognizer.activityInfo.name = "speech.example.Recognizer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		Search search = openSearch();
		View speak = search.findViewById(R.id.speak_button);
		assertEquals(View.VISIBLE, speak.getVisibility());

		// Words that name no place go nowhere.
		speak.performClick();
		hear("my shepherd");
		// The book is still John, so an answer that names no place leaves the reader where it was.
		assertEquals(50, AppSingleton.getReference().book);

		speak.performClick();
		hear("romans 8");
		// The navigation needs time to run before the location label is read.
		Host.run(main, 5);
		assertEquals(52, AppSingleton.getReference().book);
		assertEquals(8, AppSingleton.getReference().chapter);
		assertEquals("Romans 8", ((TextView) main.findViewById(R.id.location)).getText().toString());

		// A chapter and verse alone stay in the current book.
		main.navigateTo(Reference.referenceWithBookChapterVerseVolume(50, 3, 1, AppSingleton.getReference().volume), 0, true);
		// Going to a verse closed the panel, so it is opened again before the next spoken request.
		main.onClickSearch(null);
		Host.run(main, 5);
		speak.performClick();
		hear("3:16");
		Host.run(main, 5);
		// "3:16" takes its book from the current reference, John, and gives John 3:16.
		assertEquals("John 3:16", AppSingleton.getReference().toBookChapterVerseString());
	}

	/** The recognizer answers the request the speak button made. */
	void hear(String words) {
		// The speak button starts the recognizer for a result; the action is checked so the answer
		// goes to that request.
		ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.intent.getAction());
		// The recognizer's answer is a list holding this one candidate.
		Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(words)));
		// Delivers the answer to the main screen with RESULT_OK, as the recognizer returning
		// would.
		shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, answer);
	}
}
