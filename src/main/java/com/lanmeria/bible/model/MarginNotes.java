/*
 * Reads and writes margin notes in the user database's margin_notes table, mapping rows through
 * marginNoteFromCursor. That method reads columns by position, so it depends on the shared select
 * list. A note spans verse_start..verse_end, held in the reference's verse and endVerse. Deletion
 * is soft, setting modified_flag to 1 with a fresh modified time; the list and verse lookups hide
 * such rows, and removeDeleted purges them. Writes and removals push the note id onto the Sync
 * queue as a margin-note object.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

public class MarginNotes {
	
	private static MarginNote marginNoteFromCursor(Cursor c) {
		// The column index advances with i, so the order must match the select lists exactly: id,
		// volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag.
		int i = 0;
		MarginNote note = new MarginNote();
		note.identifier = c.getLong(i++);
		int volume = c.getInt(i++);
		int book = c.getInt(i++);
		int chapter = c.getInt(i++);
		int verse_start = c.getInt(i++);
		int verse_end = c.getInt(i++);
		
		Volume vol = Volumes.get(volume);
		// Falls back to a bare Volume built from the id when none is loaded, so a reference can
		// still be built.
		if(vol==null)
			vol = new Volume(volume);
		note.reference = Reference.referenceWithBookChapterVerseVolume(book, chapter, verse_start, vol);
		note.reference.endVerse = verse_end;
		
		note.text = c.getString(i++);
		note.created = new Date(c.getLong(i++));
		note.modified = new Date(c.getLong(i++));
		note.deleted = c.getInt(i++);
		return note;
	}

	public static MarginNote[] list(int volume, int book, int chapter) {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	// The int arguments are placed directly in the SQL text instead of being bound.
    	Cursor c = db.rawQuery("select id, volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag from margin_notes where modified_flag = 0 and volume="+volume+" and book="+book+" and chapter="+chapter+" order by verse_start asc", null);
    	ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
		if(c!=null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				notes.add(MarginNotes.marginNoteFromCursor(c));
				c.moveToNext();
			}
			c.close();
		}
    	return notes.toArray(new MarginNote[0]);
	}

	public static MarginNote[] list() {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	// Returns every live note across all volumes, ordered by volume and then by position.
    	Cursor c = db.rawQuery("select id, volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag from margin_notes where modified_flag = 0 order by volume, book, chapter, verse_start asc", null);
    	ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
		if(c!=null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				notes.add(MarginNotes.marginNoteFromCursor(c));
				c.moveToNext();
			}
			c.close();
		}
    	return notes.toArray(new MarginNote[0]);
	}
	
	public static MarginNote[] nodesOrderedByBCV(int volume) {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	// Returns the same rows as list(), restricted to one volume. Unlike
    	// Highlights.nodesOrderedByBCV, it merges no rows per verse.
    	Cursor c = db.rawQuery("select id, volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag from margin_notes where modified_flag = 0 and volume="+volume+" order by book, chapter, verse_start asc", null);
    	ArrayList<MarginNote> notes = new ArrayList<MarginNote>();
		if(c!=null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				notes.add(MarginNotes.marginNoteFromCursor(c));
				c.moveToNext();
			}
			c.close();
		}
    	return notes.toArray(new MarginNote[0]);
	}
	
	public static MarginNote get(int volume, int book, int chapter, int verse) {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	MarginNote mn = null;
    	// Matches on the starting verse only, so a note spanning 5..7 is found for verse 5 but not
    	// for 6. If several rows match, the first one returned wins.
    	Cursor c = db.rawQuery("select id, volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag from margin_notes where volume=? and book=? and chapter=? and verse_start=? and modified_flag = 0", 
    			new String[] { volume+"", book+"", chapter+"", verse+"" });
		if(c!=null) {
			c.moveToFirst();
			if(!c.isAfterLast()) {
    			mn = MarginNotes.marginNoteFromCursor(c);
			}
			c.close();
		}
    	return mn;
	}

	public static MarginNote get(long identifier) {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	MarginNote mn = null;
    	// Does not filter on modified_flag, so soft-deleted notes are returned too.
    	Cursor c = db.rawQuery("select id, volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag from margin_notes where id=?", 
    			new String[] { identifier+"" });
		if(c!=null) {
			c.moveToFirst();
			if(!c.isAfterLast()) {
    			mn = MarginNotes.marginNoteFromCursor(c);
			}
			c.close();
		}
    	return mn;
	}
	
	public static void add(MarginNote mn) {
		add(mn, true);
	}
	
	public static void add(MarginNote mn, boolean addToSyncQueue) {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	
		Date now = new Date();
		// Identifier 0 marks a new note, which gets a fresh id and timestamps. Without syncing, an
		// existing note keeps its modified time. Unlike highlights, no overlap with other notes is
		// resolved.
		if(mn.identifier==0) {
			mn.identifier = AppSingleton.getNextGUID();
			mn.created = now;
			mn.modified = now;
			mn.deleted = 0;
		} else if(addToSyncQueue) {
			mn.modified = now;
		}
		SQLiteStatement stmt = db.compileStatement("insert or replace into margin_notes (id, volume, book, chapter, verse_start, verse_end, note, created, modified, modified_flag) values (?,?,?,?,?,?,?,?,?,?);");
		int i = 1;
		stmt.bindLong(i++, mn.identifier);
		stmt.bindLong(i++, mn.reference.volume.identifier);
		stmt.bindLong(i++, mn.reference.book);
		stmt.bindLong(i++, mn.reference.chapter);
		// The reference's verse is stored as verse_start.
		stmt.bindLong(i++, mn.reference.verse);
		stmt.bindLong(i++, mn.reference.endVerse);
		stmt.bindString(i++, mn.text);
		stmt.bindLong(i++, mn.created.getTime());
		stmt.bindLong(i++, mn.modified.getTime());
		stmt.bindLong(i++, mn.deleted);
		stmt.execute();
		stmt.close();
		
		if(addToSyncQueue) {
			Sync.enqueue(mn.identifier, Sync.ObjectTypeMarginNote);
		}
	}
	
	public static void remove(MarginNote mn) {
    	SQLiteDatabase db = AppSingleton.getUserDB();
		// Marks the passed object deleted in memory as well as in the row.
		mn.deleted = 1;
		
		SQLiteStatement stmt = db.compileStatement("UPDATE margin_notes SET modified_flag = 1, modified = ? where id = ?");
		int i = 1;
		stmt.bindLong(i++, System.currentTimeMillis());
		stmt.bindLong(i++, mn.identifier);
		stmt.execute();
		stmt.close();
		
		Sync.enqueue(mn.identifier, Sync.ObjectTypeMarginNote);
	}
	
	public static synchronized void removeDeleted() {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	// Hard-deletes soft-deleted notes without enqueuing them.
    	db.execSQL("DELETE FROM margin_notes WHERE modified_flag > 0");
    }

	public static synchronized void clear() {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	db.execSQL("DELETE FROM margin_notes");
    }

}
