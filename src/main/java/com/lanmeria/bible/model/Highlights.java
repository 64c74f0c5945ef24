/*
 * Reads and writes verse highlights in the user database's highlights table, turning each row into
 * a Highlight through highlightFromCursor, so every select here must list its columns in the same
 * order. Deletion is soft: the remove methods set modified_flag to 1 and refresh modified, every
 * read except the lookup by id skips such rows, and removeDeleted purges them later. Writes go
 * through save, which can push the id onto the Sync queue. When syncing, add first trims, splits
 * or deletes other highlights in the same verse, so character ranges there do not overlap.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

public class Highlights {
	
	// getHighlights
	
	public static Highlight[] getHighlights(int volumeID, int book, int chapter) {
		// Returns the live highlights of one chapter ordered by verse, or an empty array when
		// nothing matches.
		ArrayList<Highlight> hls = new ArrayList<Highlight>();
		Cursor c;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		c = db.rawQuery("select id,color,version,book,chapter,verse,characterBegin,characterEnd,created,modified,modified_flag from highlights where modified_flag = 0 and version=? and book =? and chapter =? order by verse asc", 
				new String[] {volumeID+"", book+"", chapter+""});
		if(c!=null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				hls.add(Highlights.highlightFromCursor(c));
				c.moveToNext();
			}
			c.close();
		}	
		
		return hls.toArray(new Highlight[0]);
	}

	/**
	 * Same as the chapter query, narrowed to one verse and ordered by characterBegin. add uses it
	 * to find the ranges a new highlight may collide with.
	 */
	public static Highlight[] getHighlights(int volumeID, int book, int chapter, int verse) {
		ArrayList<Highlight> hls = new ArrayList<Highlight>();
		Cursor c;

		SQLiteDatabase db = AppSingleton.getUserDB();
		c = db.rawQuery("select id,color,version,book,chapter,verse,characterBegin,characterEnd,created,modified,modified_flag from highlights where modified_flag = 0 and version=? and book =? and chapter =? and verse=? order by characterBegin asc", 
				new String[] {volumeID+"", book+"", chapter+"", verse+""});
		if(c!=null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				hls.add(Highlights.highlightFromCursor(c));
				c.moveToNext();
			}
			c.close();
		}		
	
		return hls.toArray(new Highlight[0]);
	}

	/**
	 * Keeps only the first row returned for each book/chapter/verse, so the result lists the
	 * verses having this colour rather than every range. Rows arrive sorted, so comparing with the
	 * previously kept row is enough: two ranges in 3:16 and one in 3:17 give two entries.
	 */
	public static Highlight[] nodesOrderedByBCV(int volumeID, int colorIndex) {
		Cursor c;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
		c = db.rawQuery("select distinct id,color,version,book,chapter,verse,characterBegin,characterEnd,created,modified,modified_flag from highlights where modified_flag = 0 and version=? and color=? order by book, chapter, verse asc", 
				new String[] {volumeID+"", colorIndex+"",});
		
		ArrayList<Highlight> hls = new ArrayList<Highlight>();
		int book=0,chapter=0,verse=0;
		if(c!=null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				if(c.getInt(3)!=book || c.getInt(4)!=chapter || c.getInt(5)!=verse) {
					Highlight hl = Highlights.highlightFromCursor(c);
					hls.add(hl);
					book = hl.reference.book;
					chapter = hl.reference.chapter;
					verse = hl.reference.verse;
				}
				c.moveToNext();
			}
			c.close();
		}
		
		return hls.toArray(new Highlight[0]);
	}

	// getHighlight
	
	public static Highlight getHighlight(long identifier) {
		Cursor c;
		
		SQLiteDatabase db = AppSingleton.getUserDB();
    	Highlight hl = null;
		// Unlike the list queries, this does not filter on modified_flag, so a soft-deleted
		// highlight is still returned with deleted set. The result is null when the id is absent.
		c = db.rawQuery("select id,color,version,book,chapter,verse,characterBegin,characterEnd,created,modified,modified_flag from highlights where id=?", new String[] { identifier+"" });		
		if(c!=null) {
			c.moveToFirst();
			if(!c.isAfterLast()) {
				hl = Highlights.highlightFromCursor(c);
			}
			c.close();
		}

		return hl;
	}

//	 add

	public static Highlight highlightFromCursor(Cursor c) {
		Highlight h = new Highlight();
		h.identifier = c.getLong(0);
		h.color = c.getInt(1);
		Volume vol = Volumes.get(c.getInt(2));
		// Falls back to a bare Volume built from the id when Volumes has none, so a reference can
		// still be built.
		if(vol==null) vol = new Volume(c.getInt(2));
		h.reference = Reference.referenceWithBookChapterVerseVolume(c.getInt(3), c.getInt(4), c.getInt(5), vol);
		
		h.wordBegin = c.getInt(6);
		h.wordEnd = c.getInt(7);
		// A stored characterEnd of 0 becomes 9999, so it compares greater than ordinary offsets in
		// add's overlap tests.
		if(h.wordEnd==0)
			h.wordEnd=9999;
		// created and modified are stored as epoch milliseconds.
		h.created = new Date(c.getLong(8));
		h.modified = new Date(c.getLong(9));
		h.deleted = c.getInt(10);

		return h;
	}
	
	public static void add(Highlight hl) {
		// Defaults to syncing, which also turns on overlap resolution.
		add(hl, true);
	}
	
	public static void add(Highlight addHL, boolean addToSyncQueue) {
		Date now = new Date();
		if(addToSyncQueue) {
			// check for conflictions
			Highlight[] hls = getHighlights(addHL.reference.volume.identifier, addHL.reference.book, addHL.reference.chapter, addHL.reference.verse);
			for(int i=0; i < hls.length; i++) {
				Highlight existingHL = hls[i];
				if(existingHL.wordEnd==0)
					existingHL.wordEnd=9999;
				if(addHL.wordBegin <= existingHL.wordBegin && addHL.wordEnd >= existingHL.wordEnd) { // completely covers, then deletes.
					// E.g. a new 2..9 over an existing 3..8 soft-deletes the existing one.
					remove(existingHL);
				} else if(addHL.wordBegin <= existingHL.wordBegin && addHL.wordEnd >= existingHL.wordBegin) {  // overlaps left
					// adjust edges
					existingHL.wordBegin = addHL.wordEnd+1;
					save(existingHL, true);
				} else if(addHL.wordBegin <= existingHL.wordEnd && addHL.wordEnd >= existingHL.wordEnd) { // overlaps right
					// adjust edges
					existingHL.wordEnd = addHL.wordBegin-1;
					save(existingHL, true);
				} else if(addHL.wordBegin > existingHL.wordBegin && addHL.wordEnd < existingHL.wordEnd) {  // inside middle
					// oh well!  we need to split it up
					int temp = existingHL.wordEnd;
					// E.g. existing 1..10 and new 4..6: the old row is saved as 1..3. The same
					// object then gets a fresh id and timestamps and is saved as 7..10, which
					// creates a second row; each save enqueues its own id.
					existingHL.wordEnd = addHL.wordBegin-1;
					save(existingHL, true);
					existingHL.identifier = AppSingleton.getNextGUID();
					existingHL.created = now;
					existingHL.modified = now;
					existingHL.wordBegin = addHL.wordEnd+1;
					existingHL.wordEnd = temp;
					save(existingHL, true);
				}				
			}
		}
		// An identifier of 0 marks a new highlight, which gets a fresh id and timestamps. An
		// existing one gets a new modified time only when syncing, so passing false keeps the
		// stored time.
		if(addHL.identifier==0) {
			addHL.identifier = AppSingleton.getNextGUID();
			addHL.created = now;
			addHL.modified = now;
			addHL.deleted = 0;
		} else if(addToSyncQueue) {
			addHL.modified = now;
		}
		save(addHL, addToSyncQueue);
	}
	
	public static void save(Highlight hl, boolean addToSyncQueue) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		// Writes every column from the object, so reference, created and modified must be set, and
		// the bind order below must match this column list.
		SQLiteStatement stmt = db.compileStatement("insert or replace into highlights (id, color, version, book, chapter, verse, characterBegin, characterEnd, created, modified, modified_flag) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
		int i=1;
		stmt.bindLong(i++, hl.identifier);
		stmt.bindLong(i++, hl.color);
		stmt.bindLong(i++, hl.reference.volume.identifier);
		stmt.bindLong(i++, hl.reference.book);
		stmt.bindLong(i++, hl.reference.chapter);
		stmt.bindLong(i++, hl.reference.verse);
		stmt.bindLong(i++, hl.wordBegin);
		stmt.bindLong(i++, hl.wordEnd);
		stmt.bindLong(i++, hl.created.getTime());
		stmt.bindLong(i++, hl.modified.getTime());
		stmt.bindLong(i++, hl.deleted);
		stmt.execute();
		stmt.close();
		if(addToSyncQueue)
			Sync.enqueue(hl.identifier, Sync.ObjectTypeHighlight);
	}

//	 remove
	
	public static void remove(int volumeID, int colorID) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		// Ids are collected before the update, and only from live rows, so highlights of this
		// colour that were already deleted are not enqueued again. The update below still
		// refreshes their modified time.
		Cursor c = db.rawQuery("select id from highlights where version=? and color=? and modified_flag=0", new String[] {volumeID+"",colorID+""});
		if(c!=null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				Sync.enqueue(c.getLong(0), Sync.ObjectTypeHighlight);
				c.moveToNext();
			}
			c.close();
		}
		// The bulk update applies wholly or not at all; endTransaction in finally rolls back if
		// setTransactionSuccessful was not reached.
		db.beginTransaction();
		try {
			SQLiteStatement stmt = db.compileStatement("update highlights set modified_flag=1, modified=? where version=? and color=?;");
			int i=1;
			stmt.bindLong(i++, System.currentTimeMillis());
			stmt.bindLong(i++, volumeID);
			stmt.bindLong(i++, colorID);
			stmt.execute();
			stmt.close();
			db.setTransactionSuccessful();	
		} finally {
			db.endTransaction();
		}
	}

	public static void remove(Highlight hl) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		// Only the row changes; the deleted field of the passed object is left as it was.
		SQLiteStatement stmt = db.compileStatement("update highlights set modified_flag=1, modified=? where id=?;");
		int i=1;
		stmt.bindLong(i++, System.currentTimeMillis());
		stmt.bindLong(i++, hl.identifier);
		stmt.execute();
		stmt.close();
		Sync.enqueue(hl.identifier, Sync.ObjectTypeHighlight);
	}
	
	public static void remove(int volumeID, int book, int chapter, int verse) {
		SQLiteDatabase db = AppSingleton.getUserDB();
		SQLiteStatement stmt = db.compileStatement("update highlights set modified_flag=1, modified=? where version=? and book=? and chapter=? and verse=?;");
		int i=1;
		stmt.bindLong(i++, System.currentTimeMillis());
		stmt.bindLong(i++, volumeID);
		stmt.bindLong(i++, book);
		stmt.bindLong(i++, chapter);
		stmt.bindLong(i++, verse);
		stmt.execute();
		stmt.close();
		
		// Runs after the update and without a modified_flag filter, so every highlight stored for
		// the verse is enqueued, including ones deleted earlier.
		Cursor c = db.rawQuery("SELECT id FROM highlights WHERE version=? AND book=? AND chapter=? AND verse=?;", 
				new String[] { volumeID+"", book+"", chapter+"", verse+"" });
		if(c != null) {
			c.moveToFirst();
			while(!c.isAfterLast()) {
				Sync.enqueue(c.getLong(0), Sync.ObjectTypeHighlight);
				c.moveToNext();
			}	
			c.close();		
		}
	}

	/**
	 * Hard-deletes all soft-deleted rows. It is synchronized on the class, so it does not
	 * interleave with clear.
	 */
	public static synchronized void removeDeleted() {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	db.execSQL("DELETE FROM highlights WHERE modified_flag > 0");
    }
	
	public static synchronized void clear() {
    	SQLiteDatabase db = AppSingleton.getUserDB();
    	// Removes every highlight row and enqueues nothing for sync.
    	db.execSQL("DELETE FROM highlights");
    }
	

}
