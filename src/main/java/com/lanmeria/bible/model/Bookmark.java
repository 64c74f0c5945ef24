/*
 * Keeps bookmarks and the reading history in the user database table bmnotes, where history rows
 * sit under parent 2 and are ordered by position, with 0 the newest. updateHistory runs in the
 * background: it looks the reference up with findHistoryItem, then either moves the existing row
 * to position 0 through StorageNodes or builds a new one with addHistoryItem. A bookmark is a
 * StorageNode whose type is set to the bookmark object type.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import java.util.Date;

public class Bookmark extends StorageNode
{
	public Reference	reference;
	public String uri;

//------------------------------------------------------------------------------------------------
// A function for finding an existing history item, if there is one.
//------------------------------------------------------------------------------------------------
	public static Bookmark findHistoryItem(Reference reference)
	{
		Bookmark bm = null;
		SQLiteDatabase db = AppSingleton.getUserDB();
		try
		{
			// Parent 2 is the history folder (Folder.FOLDERID_HISTORY), and the row is matched on
			// book, chapter and verse only. The numbers are passed as strings to fill the query's
			// ? slots.
			Cursor cur = db.rawQuery("select id, position from bmnotes where parentID = 2 and book = ? and chapter = ? and verse = ?", new String[] { "" + reference.book, "" + reference.chapter, "" + reference.verse });
			if (cur != null)
			{
				cur.moveToFirst();
				// With no matching row, moveToFirst leaves the cursor after the last row, so bm
				// stays null and the caller adds a new item. Any exception is logged and also
				// gives null.
				if (cur.isAfterLast() == false)
				{
					bm = new Bookmark();
					bm.parentIdentifier = Folder.FOLDERID_HISTORY;
					bm.identifier	= cur.getLong(0);
					bm.position 	= cur.getInt(1);
				}
				cur.close();
			}
		}
		catch (Exception e)	{ Log.d("Lanmeria", "Error finding history bookmark!" + e.getMessage()); }
		return bm;
	}

	/**
	 * Does the database lookup and write off the UI thread, so updateHistory returns at once and
	 * its caller never sees a result.
	 */
	private static class HistoryTask extends AsyncTask<Void, Void, String>
	{
		Reference ref;

		public HistoryTask(Reference ref) {
			this.ref = ref;
		}

		@Override
		protected String doInBackground(Void... params) {
			Bookmark b = Bookmark.findHistoryItem(ref);
			if (b != null)
				StorageNodes.move(b,0);
			else
				Bookmark.addHistoryItem(ref);
			return null;
		}
	}
//------------------------------------------------------------------------------------------------
// If the reference is already in history, then bump that one up to the top, --- otherwise, add a brand new one.
// ---- ---- If there are too many history items, then remove the oldest.
//------------------------------------------------------------------------------------------------
	public static void updateHistory(Reference ref)	{
		// A null reference is ignored and no task is started.
		if(ref != null)
		{
			HistoryTask task = new HistoryTask(ref);
			// On Honeycomb and later the task runs on the app's own executor; older versions use
			// the default execute.
			if(AppSingleton.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB)
				task.executeOnExecutor(AppSingleton.getExecutor());
			else
				task.execute();
		}
	}
	public static void addHistoryItem(Reference ref)
	{
		try
		{
			Date dt = new Date();
			Bookmark bm	= new Bookmark();
			bm.parentIdentifier 	= Folder.FOLDERID_HISTORY;
			bm.reference 		= ref;
			// The title is built from the reference's text form, and the description holds the
			// verse text fetched from the reference's Bible.
			bm.title			= bm.reference.toBookChapterVerseString();
			bm.description 		= bm.reference.getBible().getVerse(bm.reference.book, bm.reference.chapter, bm.reference.verse);
			bm.uri				= bm.reference.toURI();
			bm.position			= 0;
			bm.identifier		= AppSingleton.getNextGUID();
			bm.deleted			= 0;
			bm.created			= dt;
			bm.modified			= dt;
			SQLiteDatabase db = AppSingleton.getUserDB();
			// The shift must come before the delete so that the row pushed past 50 is the one
			// removed. Example: with 51 rows at positions 0 to 50, they become 1 to 51, row 51 is
			// deleted, and the new row at 0 brings the total back to 51.
			db.execSQL("update bmnotes set position = position + 1 where parentID = 2");
			db.execSQL("delete from bmnotes where position > 50 and parentID = 2");
			// The row is added only after the shift, so its position 0 does not clash with the
			// previous newest item.
			StorageNodes.add( bm, false );
		}
		catch (Exception e)	{ Log.d("Lanmeria", "Error adding history item - " + e.getMessage()); }

	}
	public static void printHistory()
	{
		// Logs each history bookmark in the order StorageNodes returns them, numbered from 0.
		StorageNode[] rgNodes = StorageNodes.nodesWithParent(Folder.FOLDERID_HISTORY, StorageNodes.ObjectTypeBookmark, false);
		int i = 0;
		for (StorageNode node : rgNodes)
		{
			Bookmark bm = (Bookmark)node;
			Log.d("Lanmeria", i++ + ": " + bm.title);
		}
	}
//------------------------------------------------------------------------------------------------
// Constructor - identifies this node as a bookmark.
//------------------------------------------------------------------------------------------------
	public Bookmark()
	{
		type = StorageNodes.ObjectTypeBookmark;
	}
}
