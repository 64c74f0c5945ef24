package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimerTask;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Volumes;

/**
 * Reading the bundled KJV (volume 1) in MainActivity: the chapter pages, touches on the gesture overlay,
 * the action dialog on a selection and what it offers. The page's script answers through Page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ReadingTest {
	static File card;
	MainActivity main;

	@Before
	public void start() throws Exception {
		main = Host.openReader(card());
		Host.run(main, 10);
	}

	/** One SD card for the tests of this run: the volumes are installed once, each test has its own app data. */
	static File card() throws Exception {
		if (card == null) {
			card = Files.createTempDirectory("sdcard").toFile();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					delete(card);
				}
			});
		}
		return card;
	}

	static void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) delete(children[i]);
		f.delete();
	}

	StudyModeChapter current() {
		return (StudyModeChapter) main.getCurrentChapter();
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void readsTheChapter() throws Exception {
		StudyModeChapter smc = current();
		assertEquals("Genesis 1", text(R.id.location));
		assertEquals("King James Version", text(R.id.translationLabel));
		assertTrue(smc.isLoaded());
		assertTrue(Host.pageText(smc._wv).startsWith("Genesis 1\n1 In the beginning God created the heaven and the earth. 2 And"));
	}

	@Test
	public void closedReaderStopsItsTimerAndListeningToCalls() throws Exception {
		ActivityController<MainActivity> reader = Host.openReaderController(card());
		reader.pause().stop().destroy();
		TelephonyManager tm = (TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE);
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(tm).getEventFlags());
		try {
			reader.get().screenTimer.schedule(new TimerTask() { public void run() {} }, 0);
			fail("the screen timer still runs");
		} catch (IllegalStateException cancelled) {
		}
	}

	/** A touch on the gesture overlay, as the finger gives it. */
	void touch(int action, long down, float x, float y) {
		View overlay = main.findViewById(R.id.gestureOverlay);
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Taps the overlay at (x, y) and waits past the double-tap time. */
	void tapAt(int x, int y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		touch(MotionEvent.ACTION_UP, down, x, y);
		Host.run(main, 4);
	}

	/** Taps word k of verse v of the current chapter. */
	void tap(int v, int k) throws Exception {
		int[] p = Page.wordPoint(v, k);
		tapAt(p[0], p[1]);
	}

	/** Presses and holds word k of verse v. */
	void press(int v, int k) throws Exception {
		int[] p = Page.wordPoint(v, k);
		pressAt(p[0], p[1]);
	}

	/** Presses and holds at (x, y) past the long-press time. */
	void pressAt(int x, int y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		Host.run(main, 10);
		touch(MotionEvent.ACTION_UP, down, x, y);
		Host.run(main, 4);
	}

	/** A finger moving over the overlay through the points (x, y, x, y, ...), ms apart, lifted at the last. */
	void swipe(int ms, int... xy) throws Exception {
		long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xy.length; i += 2)
			main.findViewById(R.id.gestureOverlay).dispatchTouchEvent(MotionEvent.obtain(down, down + ms * i / 2,
					i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, xy[i], xy[i + 1], 0));
		main.findViewById(R.id.gestureOverlay).dispatchTouchEvent(MotionEvent.obtain(down, down + ms * (xy.length / 2 - 1),
				MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
	}

	/** The references of the chapter pages side by side. */
	List<String> pages() {
		List<String> pages = new ArrayList<String>();
		for (int i = 0; i < main._chapters.getChildCount(); i++)
			pages.add(((StudyModeChapter) main._chapters.getChildAt(i)).getReference().toBookChapterString());
		return pages;
	}

	/** Taps the "+" arrow beside the selection: the action dialog opens. */
	ActionDialog tapPlusArrow() throws Exception {
		StudyModeChapter smc = current();
		View arrow = smc._plusArrow;
		// the arrow is moved by its animation; the chapter takes 5 px off a tap's y
		tapAt(arrow.getLeft() + 5 + arrow.getWidth() / 2, arrow.getTop() + smc._plusArrowLastY + arrow.getHeight() / 2 + 5);
		return (ActionDialog) ShadowDialog.getLatestDialog();
	}

	/** The verses that show as selected: the tags of the selection boxes. */
	Set<String> selected() {
		Set<String> tags = new TreeSet<String>();
		ViewGroup g = current()._selectionView;
		for (int i = 0; i < g.getChildCount(); i++)
			if (!"0".equals(g.getChildAt(i).getTag())) tags.add((String) g.getChildAt(i).getTag());
		return tags;
	}

	@Test
	public void selectsVersesAndWords() throws Exception {
		tap(3, 1);
		tap(5, 0);
		assertEquals(new TreeSet<String>(Arrays.asList("3", "5")), selected());
		tap(3, 4);
		assertEquals(Collections.singleton("5"), selected());
		// press and hold: one word of verse 7, with the carets at its ends
		press(7, 2);
		assertTrue(current()._selectionCaretsVisible);
		assertEquals(Collections.singleton("7"), selected());
		assertEquals(2, current()._selectionWordBegin);
		assertEquals(2, current()._selectionWordEnd);
		// a tap elsewhere clears it
		tap(10, 0);
		assertEquals(Collections.emptySet(), selected());
	}

	@Test
	public void pressAndCaretDragAboveTheVersesSelectNothing() throws Exception {
		pressAt(100, 10); // above verse 1 the page has no verse
		assertFalse(current()._selectionCaretsVisible);
		press(7, 2);
		View caret = current()._selectionRightCaret;
		int[] p = Page.wordPoint(7, 2);
		int x = p[0] + Page.WIDTH / 2 + caret.getMeasuredWidth() / 2, y = p[1] + Page.HEIGHT / 2 + caret.getMeasuredHeight() / 2;
		swipe(100, x, y, x, 10);
		Host.run(main, 2);
		assertEquals(Collections.singleton("7"), selected());
	}

	@Test
	public void actionDialogNamesTheSelection() throws Exception {
		tap(3, 0);
		tap(4, 0);
		tap(6, 0);
		ActionDialog dialog = tapPlusArrow();
		assertEquals("Genesis 1:3-4, 6", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
	}

	/** The user database's rows for a query, each row's columns joined by ":". */
	static List<String> rows(String sql) {
		List<String> rows = new ArrayList<String>();
		Cursor c = AppSingleton.getUserDB().rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? ":" : "").append(c.getString(i));
			rows.add(sb.toString());
		}
		c.close();
		return rows;
	}

	/** The live highlight rows: verse, colour, first and last word. */
	static List<String> highlights() {
		return rows("select verse, color, characterBegin, characterEnd from highlights where modified_flag = 0 order by verse, characterBegin");
	}

	/** How many highlight pictures the chapter shows over verse v. */
	int marks(int v) {
		int n = 0;
		ViewGroup g = current()._highlightView;
		for (int i = 0; i < g.getChildCount(); i++)
			if (("" + v).equals(g.getChildAt(i).getTag())) n++;
		return n;
	}

	@Test
	public void highlightsVersesAndUnderlinesWords() throws Exception {
		tap(3, 0);
		tap(4, 0);
		tapPlusArrow().findViewById(R.id.yellow_button).performClick();
		press(5, 2);
		tapPlusArrow().findViewById(R.id.underline_button).performClick();
		assertEquals(Arrays.asList("3:2:0:0", "4:2:0:0", "5:5:2:2"), highlights());
		assertEquals(1, marks(3));
		assertEquals(1, marks(5));
		assertEquals(Collections.emptySet(), selected());
	}

	@Test
	public void highlightingWithinAHighlightSplitsIt() throws Exception {
		tap(3, 0);
		tapPlusArrow().findViewById(R.id.blue_button).performClick();
		press(3, 4);
		tapPlusArrow().findViewById(R.id.green_button).performClick();
		assertEquals(Arrays.asList("3:1:0:3", "3:4:4:4", "3:1:5:9999"), highlights());
		// clearing a word inside a highlight splits it; clearing a verse removes the rest
		press(3, 6);
		tapPlusArrow().findViewById(R.id.off_button).performClick();
		assertEquals(Arrays.asList("3:1:0:3", "3:4:4:4", "3:1:5:5", "3:1:7:9999"), highlights());
		tap(3, 0);
		tapPlusArrow().findViewById(R.id.off_button).performClick();
		assertEquals(Collections.emptyList(), highlights());
		assertEquals(0, marks(3));
	}

	@Test
	public void copiesTheVersesWithTheirNumbers() throws Exception {
		tap(4, 0);
		tap(3, 0);
		tapPlusArrow().findViewById(R.id.copy).performClick();
		ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Genesis 1:3-4 KJV\nAnd God said, Let there be light: and there was light. [4] And God saw the light, "
				+ "that it was good: and God divided the light from the darkness.\n", cm.getText().toString());
		assertEquals(Collections.emptySet(), selected());
	}

	@Test
	public void sharesByEmailAndSms() throws Exception {
		tap(1, 0);
		tapPlusArrow().findViewById(R.id.email).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Share as Email", chooser.getStringExtra(Intent.EXTRA_TITLE));
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Genesis 1:1 KJV\nIn the beginning God created the heaven and the earth.\n", mail.getStringExtra(Intent.EXTRA_TEXT));
		tap(1, 0);
		tapPlusArrow().findViewById(R.id.sms).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertEquals("Genesis 1:1 KJV\nIn the beginning God created the heaven and the earth.", sms.getStringExtra("sms_body"));
		// without a mobile network there is no SMS row
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		tap(1, 0);
		assertEquals(View.GONE, tapPlusArrow().findViewById(R.id.sms_row_1).getVisibility());
	}

	@Test
	public void bookmarksTheSelection() throws Exception {
		AppSingleton.prefsLongSet("folderid", Folder.FOLDERID_ROOT);
		tap(3, 0);
		tapPlusArrow().findViewById(R.id.bookmark).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Genesis 1:3", ((EditText) dialog.findViewById(R.id.bookmarkTitle)).getText().toString());
		assertEquals("Folders", ((Folder) ((Spinner) dialog.findViewById(R.id.parentFolders)).getSelectedItem()).title);
		((EditText) dialog.findViewById(R.id.bookmarkTitle)).setText("Light");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(main, 1);
		assertEquals(Arrays.asList("1:Light:And God said, Let there be light: and there was light.:1:1:3"),
				rows("select parentID, label, desc, book, chapter, verse from bmnotes where bmtype = 2 and parentID <> 2"));
	}

	@Test
	public void pagesToTheNextAndPreviousChapter() throws Exception {
		assertEquals(Arrays.asList("Genesis 1", "Genesis 2"), pages());
		// a slow drag over half the page: the next chapter
		swipe(300, 280, 200, 200, 200, 100, 200, 40, 200, 40, 200);
		Host.run(main, 10);
		assertEquals("Genesis 2", text(R.id.location));
		assertEquals(Arrays.asList("Genesis 1", "Genesis 2", "Psalm 1"), pages());
		// a short drag springs back; a quick fling to the right goes back
		swipe(300, 100, 200, 140, 200, 160, 200, 160, 200);
		Host.run(main, 10);
		assertEquals("Genesis 2", text(R.id.location));
		swipe(20, 40, 200, 100, 200, 160, 200);
		Host.run(main, 10);
		assertEquals("Genesis 1", text(R.id.location));
		assertTrue(current().isLoaded());
	}

	@Test
	public void scrollsFlingsAndAutoScrolls() throws Exception {
		WebView wv = current()._wv;
		swipe(300, 100, 300, 100, 260, 100, 200, 100, 200);
		Host.run(main, 3);
		assertEquals(100, wv.getScrollY());
		// a short upward flick starts the auto-scroll, a touch stops it
		swipe(50, 100, 300, 100, 280, 100, 260);
		Host.run(main, 10);
		int y = wv.getScrollY();
		assertTrue(y > 100);
		Host.run(main, 10);
		assertTrue(wv.getScrollY() > y);
		tap(20, 0);
		y = wv.getScrollY();
		Host.run(main, 10);
		assertEquals(y, wv.getScrollY());
		// without auto-scroll, a flick throws the page
		AppSingleton.prefsBoolSet("allow_autoscroll", false);
		swipe(50, 100, 300, 100, 280, 100, 260);
		Host.run(main, 20);
		assertTrue(wv.getScrollY() > y + 100);
	}

	/** Taps the cell of the navigation grid that shows the given text. */
	void tapCell(GridView grid, String label) throws Exception {
		for (int i = 0; i < grid.getChildCount(); i++) {
			TextView cell = (TextView) grid.getChildAt(i);
			if (cell.getText().toString().equals(label)) {
				grid.performItemClick(cell, grid.getFirstVisiblePosition() + i, 0);
				Host.run(main, 2);
				return;
			}
		}
		throw new AssertionError("no cell " + label);
	}

	/** Taps the location in the title bar: the navigation grid opens. */
	ThreeTapFragment openNavigation() throws Exception {
		main.findViewById(R.id.navButton).performClick();
		Host.run(main, 3);
		return (ThreeTapFragment) main.getSupportFragmentManager().findFragmentById(R.id.threeTapFrame);
	}

	@Test
	public void navigatesByBookChapterAndVerse() throws Exception {
		ThreeTapFragment nav = openNavigation();
		tapCell(nav.mGridView, "Joh");
		assertEquals("John", nav.searchBox.getText().toString());
		tapCell(nav.mGridView, "3");
		assertEquals("John 3", nav.searchBox.getText().toString());
		tapCell(nav.mGridView, "16");
		Host.run(main, 10);
		assertEquals("John 3", text(R.id.location));
		assertEquals(16, AppSingleton.getReference().verse);
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.threeTapFrame));
		assertTrue(Host.pageText(current()._wv).contains("16 For God so loved the world"));
	}

	@Test
	public void navigatesByTypedReference() throws Exception {
		ThreeTapFragment nav = openNavigation();
		nav.searchBox.setText("Rom 8:28");
		nav.goButton.performClick();
		Host.run(main, 10);
		assertEquals("Romans 8", text(R.id.location));
		assertEquals(28, AppSingleton.getReference().verse);
		// the last chapter of the Bible has no next page
		assertEquals(Arrays.asList("Romans 7", "Romans 8"), pages());
		nav = openNavigation();
		nav.searchBox.setText("John 3:16000000000");
		nav.goButton.performClick();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Sorry :( 'John 3:16000000000' is not recoginized"));
		assertEquals("Romans 8", text(R.id.location));
	}

	@Test
	public void historyGoesBack() throws Exception {
		assertTrue(main.findViewById(R.id.back_button).isSelected());
		ThreeTapFragment nav = openNavigation();
		nav.searchBox.setText("Psalm 23");
		nav.goButton.performClick();
		Host.run(main, 10);
		nav = openNavigation();
		nav.searchBox.setText("John 3:5");
		nav.goButton.performClick();
		Host.run(main, 10);
		assertFalse(main.findViewById(R.id.back_button).isSelected());
		main.findViewById(R.id.back_button).performClick();
		Host.run(main, 10);
		assertEquals("Psalm 23", text(R.id.location));
		main.findViewById(R.id.back_button).performClick();
		Host.run(main, 10);
		assertEquals("Genesis 1", text(R.id.location));
		assertTrue(main.findViewById(R.id.back_button).isSelected());
	}

	/** The rows of the list the latest dialog shows, each "reference: text". */
	static List<String> listRows() {
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) row.findViewById(R.id.reference)).getText() + ": " + ((TextView) row.findViewById(R.id.textView)).getText());
		}
		return rows;
	}

	@Test
	public void crossReferencesListAndGo() throws Exception {
		// a plain tap on a cross-referenced word tells how to open it
		tap(1, 4);
		assertTrue(messageText().startsWith("Press and Hold to Get Cross References and Footnotes"));
		press(1, 4);
		assertEquals(Arrays.asList("Romans 8:19: For the earnest expectation of the creature waiteth for the manifestation of the sons of God."), listRows());
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.run(main, 10);
		assertEquals("Romans 8", text(R.id.location));
		// back in history, the list opens again
		main.findViewById(R.id.back_button).performClick();
		Host.run(main, 10);
		assertEquals("Genesis 1", text(R.id.location));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(1, listRows().size());
	}

	/** The text of the latest MessageDialog. */
	String messageText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.msgText)).getText().toString();
	}

	@Test
	public void showsFootnotes() throws Exception {
		int[] p = Page.wordPoint(5, 21);
		pressAt(p[0] + Page.STEP / 2, p[1]);
		assertEquals("Heb. And the evening was, and the morning was the first day.", messageText());
	}

	/** The margin note icons the chapter shows. */
	List<View> noteIcons() {
		List<View> icons = new ArrayList<View>();
		ViewGroup g = current()._highlightView;
		for (int i = 0; i < g.getChildCount(); i++)
			if (String.valueOf(g.getChildAt(i).getTag()).startsWith("MN")) icons.add(g.getChildAt(i));
		return icons;
	}

	/** Taps the first margin note icon: the note opens. */
	MarginNoteDialog tapNoteIcon() throws Exception {
		View icon = noteIcons().get(0);
		// on a phone the chapter looks for the icon 20 DIPs left of a tap
		tapAt(AppSingleton.getRealPixels(20) + icon.getLeft() + icon.getWidth() / 2, icon.getTop() + icon.getHeight() / 2 + 5);
		return (MarginNoteDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void writesEditsAndDeletesMarginNotes() throws Exception {
		tap(3, 0);
		tapPlusArrow().findViewById(R.id.margin_note).performClick();
		MarginNoteDialog dialog = (MarginNoteDialog) ShadowDialog.getLatestDialog();
		assertEquals("Genesis 1:3", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		((EditText) dialog.findViewById(R.id.body)).setText("Light first");
		dialog.findViewById(R.id.doneButton).performClick();
		assertEquals(Arrays.asList("1:1:3:Light first"), rows("select book, chapter, verse_start, note from margin_notes where modified_flag = 0"));
		assertEquals(1, noteIcons().size());
		// the icon opens the note to edit it
		dialog = tapNoteIcon();
		assertEquals("Light first", ((EditText) dialog.findViewById(R.id.body)).getText().toString());
		((EditText) dialog.findViewById(R.id.body)).setText("Light before the sun");
		dialog.findViewById(R.id.doneButton).performClick();
		assertEquals(Arrays.asList("1:1:3:Light before the sun"), rows("select book, chapter, verse_start, note from margin_notes where modified_flag = 0"));
		// and to delete it
		tapNoteIcon().findViewById(R.id.deleteButton).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this margin note?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.run(main, 1);
		assertEquals(Collections.emptyList(), rows("select id from margin_notes where modified_flag = 0"));
		assertEquals(0, noteIcons().size());
	}

	@Test
	public void readsAloudVerseByVerse() throws Exception {
		// reading mode from the translations drawer
		main.findViewById(R.id.translationDrawerButton).performClick();
		Host.run(main, 3);
		main.findViewById(R.id.btn_tts).performClick();
		main.onBackPressed();
		Host.run(main, 3);
		assertEquals(View.VISIBLE, main.findViewById(R.id.readChapter).getVisibility());
		SeekBar bar = (SeekBar) main.findViewById(R.id.sBarSpeechRate);
		assertEquals(30, bar.getMax());
		// dragging the slider picks the verse to start from
		SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
		drag.onStartTrackingTouch(bar);
		bar.setProgress(29);
		drag.onProgressChanged(bar, 29, true);
		assertEquals("verse 30", text(R.id.verseDisplay));
		drag.onStopTrackingTouch(bar);
		main.findViewById(R.id.playRead).performClick();
		Host.run(main, 5);
		// verses 30 and 31, then the next page, Genesis 2, read to its end, where (the page after it not
		// being ready yet) reading stops
		List<String> spoken = shadowOf(main.mTts).getSpokenTextList();
		assertEquals(2 + 25, spoken.size());
		assertEquals("and to every beast of the earth, and to every fowl of the air, and to every thing that creepeth "
				+ "upon the earth, wherein there is life, i have given every green herb for meat: and it was so.", spoken.get(0));
		assertEquals("thus the heavens and the earth were finished, and all the host of them.", spoken.get(2));
		assertEquals("Genesis 2", text(R.id.location));
		assertFalse(main.isSpeaking());
	}

	@Test
	public void placesInlineStudyResources() throws Exception {
		AppSingleton.setStudyVolume(Volumes.getLocal(1001));
		main.navigateTo(null, 0, true);
		Host.run(main, 10);
		View article = current()._highlightView.findViewById(11), question = current()._highlightView.findViewById(41);
		assertEquals("0", article.getTag());
		assertEquals("The Days of Creation", ((TextView) article.findViewById(R.id.title)).getText().toString());
		assertEquals("Q", question.getTag());
		assertEquals("Who made the heavens and the earth?", ((TextView) question.findViewById(R.id.question)).getText().toString());
		View image = current()._highlightView.findViewById(51);
		assertEquals("Light and darkness on the first day (placeholder art)", ((TextView) image.findViewById(R.id.caption)).getText().toString());
		assertEquals("", ((TextView) image.findViewById(R.id.copyright)).getText().toString());
		// on a phone they stand before verse 3, one below the other
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) article.getLayoutParams();
		assertEquals(Page.LINE * 3, lp.topMargin);
		assertTrue(((FrameLayout.LayoutParams) question.getLayoutParams()).topMargin > lp.topMargin);
		// a tap on the question opens it in the study drawer's questions tab
		tapAt(question.getLeft() + question.getWidth() / 2, question.getTop() + question.getHeight() / 2 + 5);
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.drawerFrame) instanceof BrandingFragment);
		assertEquals(3, AppSingleton.prefsIntGet("branding_tab"));
		assertEquals(41, AppSingleton.prefsIntGet("branding_resource"));
	}
}
