/*
 * Each test opens the reader over a temporary SD card, picks "Morning Light" in the translations
 * drawer and builds DevoActivity from the intent that tap records. The helpers work as a set: day
 * waits for the current day's page to load, gesture sends touches to the gesture overlay, and
 * tapLink makes the page answer getLink with a chosen href before tapping. All day checks go
 * through AppSingleton.getReference().day and through the text of the loaded page. Toolbar buttons
 * are reached by their index in the bottom toolbar.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Devo;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.StorageNodes;
import com.lanmeria.bible.model.Volumes;

/** The bundled devotional 2001 in its own screen, opened from the reader's translations drawer. */
@RunWith(RobolectricTestRunner.class)
public class DevoTest {
	@Rule public TemporaryFolder sdcard = new TemporaryFolder();
	LocalServer server;
	DevoActivity devo;
	/** The phone toolbar's buttons: calendar, note, share, library, settings. */
	LinearLayout toolbar;

	@Before
	public void setUp() throws Exception {
		server = Host.startServer();
		MainActivity reader = Host.openReader(sdcard.getRoot());
		Host.idle(5);
		reader.findViewById(R.id.translationDrawerButton).performClick();
		Host.idle(5);
		Host.tapRow((ListView) reader.findViewById(android.R.id.list), "Morning Light");
		// Tapping the row only records the started intent, so the activity is built from that
		// intent.
		devo = Robolectric.buildActivity(DevoActivity.class, shadowOf(reader).getNextStartedActivity()).setup().get();
		toolbar = (LinearLayout) devo.findViewById(R.id.bottomToolbar);
		// Waiting here means each test begins with day 1's page loaded.
		day();
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/** The page of the current day, once it has loaded. */
	DevoDay day() throws Exception {
		// Up to 50 rounds, each running one step of the activity's queued work. The day pages are
		// listed again in every round.
		for (int i = 0; i < 50; i++) {
			ViewGroup days = (ViewGroup) devo.findViewById(R.id.devoModeDays);
			for (int d = 0; d < days.getChildCount(); d++) {
				DevoDay day = (DevoDay) days.getChildAt(d);
				// A page counts only if it shows the current day and has loaded, so neighbouring
				// day pages are skipped.
				if (day.getReference().day == AppSingleton.getReference().day && day.isLoaded()) return day;
			}
			Host.run(devo, 1);
		}
		throw new AssertionError("the day did not load");
	}

	String page() throws Exception {
		return Host.pageWords(day().findViewById(R.id.devoText));
	}

	/**
	 * Each x is one touch at y 200, sent 20 ms after the one before: the first is a down, the last
	 * an up and those between are moves. Two equal values make a tap. Falling x, as in 300, 250,
	 * 150, 50, moved to the next day in the tests, and rising x moved back.
	 */
	void gesture(float... xs) {
		View overlay = devo.findViewById(R.id.gestureOverlay);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 200, 0));
		}
	}

	/** Taps a link of the day, the page answering that the tap fell on the given link. */
	void tapLink(String href) throws Exception {
		Host.answerPage((WebView) day().findViewById(R.id.devoText), "getLink", href);
		// The tap's x depends on the href's length, but which link was hit is decided by the
		// prepared getLink answer.
		gesture(100 + href.length(), 100 + href.length());
		Host.idle(5);
	}

	Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void calendarOpensADayWhoseNoteIsKeptAndSwipesTurnTheDays() throws Exception {
		assertTrue(page().startsWith("In the Beginning Genesis 1:1 Every new year begins"));

		toolbar.getChildAt(0).performClick();
		Host.idle(2);
		ListView calendar = (ListView) dialog().findViewById(R.id.listView);
		assertEquals("Calendar", ((TextView) dialog().findViewById(R.id.label)).getText());
		assertEquals(7, calendar.getChildCount());
		// "The Shepherd" is day 4, which the note frame then shows as January 4.
		Host.tapRow(calendar, "The Shepherd");
		assertEquals(4, AppSingleton.getReference().day);
		assertTrue(page().startsWith("The Shepherd Psalm 23:1-3"));

		toolbar.getChildAt(1).performClick();
		Host.idle(5);
		assertTrue(Host.texts(devo.findViewById(R.id.noteFrame)).contains("January 4"));
		((EditText) devo.findViewById(R.id.noteContent)).setText("Rest is trust");
		toolbar.getChildAt(1).performClick();
		Host.idle(5);
		// The note is found under parent -2001, the negated volume id, at position 4, the day
		// number.
		assertEquals("Rest is trust", ((Note) StorageNodes.nodeWithParentAndPosition(-2001, 4)).text);

		// Swiping left goes from day 4 to day 5, and the swipe that follows goes back to day 4.
		gesture(300, 250, 150, 50);
		Host.idle(5);
		assertEquals(5, AppSingleton.getReference().day);
		assertTrue(page().startsWith("Through the Valley"));
		gesture(50, 100, 200, 300);
		Host.idle(5);
		assertEquals(4, AppSingleton.getReference().day);
	}

	@Test
	public void markedDayIsCompleteInTheCalendarAndShareOffersAnEmail() throws Exception {
		// A "complete:" link marks day 1 done in the volume and tells the page through a
		// markComplete(1) URL.
		tapLink("complete:http");
		assertTrue(((Devo) Volumes.getLocal(2001)).isDevoCompleted(1));
		assertTrue(shadowOf((WebView) day().findViewById(R.id.devoText)).getLastLoadedUrl().endsWith("markComplete(1))"));
		toolbar.getChildAt(0).performClick();
		Host.idle(2);
		ListView calendar = (ListView) dialog().findViewById(R.id.listView);
		int completed = ((TextView) calendar.getChildAt(0).findViewById(R.id.dateLabel)).getCurrentTextColor();
		// A completed day's date label is white, and the label of a day not yet done has a
		// different colour.
		assertEquals(0xFFFFFFFF, completed);
		assertFalse(completed == ((TextView) calendar.getChildAt(1).findViewById(R.id.dateLabel)).getCurrentTextColor());
		dialog().dismiss();

		toolbar.getChildAt(2).performClick();
		Host.idle(2);
		// The share dialog's first content child holds the three buttons, and the third is the
		// e-mail button.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(3, buttons.getChildCount());
		buttons.getChildAt(2).performClick();
		// The started intent carries the e-mail intent in EXTRA_INTENT, so the subject and text
		// are read from that inner intent.
		Intent email = (Intent) shadowOf(devo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("January 1 - In the Beginning", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body begins with two empty lines, followed by the day's title.
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).startsWith("\n\nIn the Beginning"));
	}

	@Test
	public void verseLinksShowTheirVersesAndTheLibraryLeadsBackToTheBible() throws Exception {
		tapLink("bible://Genesis 1:1_1:xref");
		assertEquals("Genesis 1:1", ((TextView) dialog().findViewById(R.id.verseReference)).getText());
		assertEquals("[1] In the beginning God created the heaven and the earth.", ((TextView) dialog().findViewById(R.id.verseContent)).getText());
		dialog().dismiss();
		// a chapter-style cross reference lists the installed Bible's verses
		tapLink("50_3_2:xref");
		// Only the first 42 characters are compared: the start of the first listed verse.
		assertEquals("Romans 8:32 He that spared not his own Son", Host.texts(dialog().findViewById(R.id.listView)).substring(0, 42));

		toolbar.getChildAt(3).performClick();
		Host.idle(5);
		ListView library = (ListView) devo.findViewById(R.id.libraryFrame).findViewById(android.R.id.list);
		// Going through Local Content to the King James Version leaves the devotional for
		// MainActivity, at volume 1 and Genesis 1:1.
		Host.tapRow(library, "Local Content");
		Host.tapRow(library, "King James Version");
		assertEquals(MainActivity.class.getName(), shadowOf(devo).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, AppSingleton.getReference().volume.identifier);
		assertEquals("Genesis 1:1", AppSingleton.getReference().toBookChapterVerseString());
	}
}
