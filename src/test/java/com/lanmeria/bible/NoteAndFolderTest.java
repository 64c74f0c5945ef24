/*
 * Drives MainActivity under Robolectric, against a local server, to check the My Content drawer.
 * Each test opens a new reader on its own temporary folder, opens the drawer through the
 * "content_tab" preference, then acts on views. Results are checked both on screen and in storage
 * through StorageNodes. The note test creates, saves, reopens and extends a single note. The
 * folder test saves three root folders and drags rows with synthetic touch events, reading the
 * stored order back through folderTitles.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmeria.bible.model.AppSingleton;
import com.lanmeria.bible.model.Folder;
import com.lanmeria.bible.model.Note;
import com.lanmeria.bible.model.StorageNode;
import com.lanmeria.bible.model.StorageNodes;


import localserver.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The My Content drawer of the main screen: the note editor, and dragging folders into order.
 */
@RunWith(RobolectricTestRunner.class)
public class NoteAndFolderTest {
	/**
	 * JUnit gives each test a fresh root folder for the reader and removes it after the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	LocalServer server;
	ActivityController<MainActivity> controller;
	MainActivity main;
	MyContentFragment content;

	@Before
	public void setUp() throws Exception {
		// The server is started before the reader opens, and @After stops it even when a test
		// fails.
		server = Host.startServer();
		controller = Host.openReaderController(tmp.getRoot());
		main = controller.get();
		Host.run(main, 10);
	}

	@After
	public void tearDown() {
		Host.stopServer(server);
	}

	/** Opens the drawer on the given tab: 0 notes, 4 folders. */
	void openTab(int tab) throws InterruptedException {
		// The preference must be set before onClickContents so the drawer opens on that tab. The
		// fragment field is read only after the run, so it refers to what the click opened.
		AppSingleton.prefsIntSet("content_tab", tab);
		main.onClickContents(null);
		Host.run(main, 10);
		content = main._mycontentFragment;
	}

	/**
	 * Is null once the editor has closed, which the check after the done button relies on.
	 */
	NoteEditFragment editor() {
		return (NoteEditFragment) main.getSupportFragmentManager().findFragmentById(R.id.noteContent);
	}

	@Test
	public void noteIsSavedAndEdited() throws Exception {
		openTab(0);
		content.getView().findViewById(R.id.btn_plus).performClick();
		Host.run(main, 5);
		EditText body = (EditText) editor().getView().findViewById(R.id.body);
		body.setText("Psalm 23\nThe Lord is my shepherd");
		editor().getView().findViewById(R.id.doneButton).performClick();
		Host.run(main, 5);
		assertNull(editor());
		// Exactly one stored node of this type must exist after saving.
		StorageNode notes[] = StorageNodes.nodesOrderedByDateWithType(3);
		assertEquals(1, notes.length);
		assertEquals("Psalm 23", notes[0].title); // the first line
		// The description is the body after its first line.
		assertEquals("The Lord is my shepherd", ((Note) notes[0]).description);
		ListView list = content.getListView();
		assertEquals(1, list.getAdapter().getCount());

		// Tapping the note opens it again; the host's pause saves the edit.
		View row = list.getAdapter().getView(0, null, list);
		list.performItemClick(row, 0, 0);
		Host.run(main, 5);
		assertEquals("Psalm 23", ((TextView) editor().getView().findViewById(R.id.title)).getText().toString());
		body = (EditText) editor().getView().findViewById(R.id.body);
		assertEquals("Psalm 23\nThe Lord is my shepherd", body.getText().toString());
		body.append(", I shall not want.");
		// Pausing the controller saves the edited body. The note reloaded by the same identifier
		// holds the appended words, and no second note is created.
		controller.pause();
		Note note = (Note) StorageNodes.nodeWithIdentifier(notes[0].identifier);
		assertEquals("Psalm 23\nThe Lord is my shepherd, I shall not want.", note.text);
		assertEquals(1, StorageNodes.nodesOrderedByDateWithType(3).length);
	}

	@Test
	public void folderIsDraggedToANewPlace() throws Exception {
		// Saved in this order under the root. The stored list then shows them after History.
		for (String title : new String[] { "Prayer", "Study", "Sermons" }) {
			Folder folder = new Folder();
			folder.parentIdentifier = Folder.FOLDERID_ROOT;
			folder.title = title;
			folder.save();
		}
		openTab(4);
		assertEquals("History Prayer Study Sermons", folderTitles());
		content.getView().findViewById(R.id.btn_edit).performClick();
		Host.run(main, 5);
		// The cast holds only once edit mode has been entered by the button and the run.
		DragNDropListView list = (DragNDropListView) content.getListView();

		// Pressed elsewhere than on its handle, a row does not move.
		drag(list, 3, list.getChildAt(3).findViewById(R.id.title), 1);
		assertEquals("History Prayer Study Sermons", folderTitles());

		// By its handle, "Sermons" goes up to the second place.
		drag(list, 3, list.getChildAt(3).findViewById(R.id.move), 1);
		assertEquals("History Sermons Prayer Study", folderTitles());
		assertEquals("Sermons", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
	}

	/** Presses the given view of row from, moves the finger to the middle of row to and lets go. */
	void drag(ListView list, int from, View pressed, int to) throws InterruptedException {
		// x is the pressed view's horizontal centre in list coordinates: half its width plus each
		// left offset up the parent chain. For example, a 40 px handle at left 200, in a row at
		// left 0, gives x = 220.
		int x = pressed.getWidth() / 2;
		for (View v = pressed; v != list; v = (View) v.getParent())
			x += v.getLeft();
		View fromRow = list.getChildAt(from), toRow = list.getChildAt(to);
		// Both ends are row middles, and the first move goes halfway so the list sees a gradual
		// drag.
		int y = fromRow.getTop() + fromRow.getHeight() / 2, toY = toRow.getTop() + toRow.getHeight() / 2;
		// All four events share one down time and are spaced 100 ms apart.
		long time = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_MOVE, x, (y + toY) / 2, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 200, MotionEvent.ACTION_MOVE, x, toY, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(time, time + 300, MotionEvent.ACTION_UP, x, toY, 0));
		Host.run(main, 5);
	}

	/** The root folder's folders as stored, in their order. */
	String folderTitles() {
		// Titles are joined by single spaces with no leading space, so an empty root gives "".
		String titles = "";
		for (StorageNode node : StorageNodes.nodeSectionsWithParent(Folder.FOLDERID_ROOT))
			titles += (titles.length() > 0 ? " " : "") + node.title;
		return titles;
	}
}
