package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;

/** Reading a chapter of the bundled KJV (volume 1) in MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.class)
public class ReadingTest {
	static File card;
	MainActivity main;

	@Before
	public void start() throws Exception {
		Host.mountSdCard(card());
		Intent next = Host.launch();
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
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

	/** A touch on the gesture overlay, as the finger gives it. */
	void touch(int action, long down, float x, float y) {
		View overlay = main.findViewById(R.id.gestureOverlay);
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/** Taps word k of verse v of the current chapter. */
	void tap(int v, int k) throws Exception {
		int[] p = Page.wordPoint(v, k);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, p[0], p[1]);
		touch(MotionEvent.ACTION_UP, down, p[0], p[1]);
		Host.run(main, 4);
	}

	/** Presses and holds word k of verse v. */
	void press(int v, int k) throws Exception {
		int[] p = Page.wordPoint(v, k);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, p[0], p[1]);
		Host.run(main, 10);
		touch(MotionEvent.ACTION_UP, down, p[0], p[1]);
		Host.run(main, 1);
	}

	/** Taps the "+" arrow beside the selection: the action dialog opens. */
	ActionDialog tapPlusArrow() throws Exception {
		StudyModeChapter smc = current();
		View arrow = smc._plusArrow;
		int x = arrow.getLeft() + 5 + arrow.getWidth() / 2, y = arrow.getTop() + smc._plusArrowLastY + arrow.getHeight() / 2;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y + 5);
		touch(MotionEvent.ACTION_UP, down, x, y + 5);
		Host.run(main, 4);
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
}
