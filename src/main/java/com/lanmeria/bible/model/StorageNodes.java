/*
 * Static data access for the bmnotes table in the user database, which holds a tree of folders,
 * bookmarks and notes. Every node query selects the same fourteen columns in a fixed order, so
 * nodeFromCursor can turn each row into a Folder, Bookmark or Note by column index. Writes go
 * through add, which gives new nodes an id, an end-of-list position and timestamps, then hands the
 * id to Sync.enqueue unless the node is exempt. Positions count up from 0 within each parent and
 * type, and move, remove and nodeSectionsWithParent shift or renumber siblings to keep them
 * contiguous. Deleting is two-step: remove sets modified_flag to 1 so queries filtering on
 * modified_flag = 0 hide the row, and removeDeleted later erases those rows.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Date;

public class StorageNodes {
	// NODE TYPE CONSTANTS
	public static final int ObjectTypeFolder 	= 1;
	public static final int ObjectTypeBookmark 	= 2;
	public static final int ObjectTypeNote 		= 3;
	
	// OBJECT CONSTRUCTOR/QUERY
	
		private static StorageNode nodeFromCursor(Cursor cursor) {
			// These indexes follow the select list used by every node query (id, parentID, label,
			// desc, location, note, position, bmtype, book, chapter, verse, created, modified,
			// modified_flag). Reordering the columns in any query without changing these indexes
			// would map the wrong data.
			int colid 					= 0;
			int colParentid 			= 1;
			int colTitle 				= 2;
			int colDescription 			= 3;
			int colUri 					= 4; // bookmark only
			int colNote 				= 5; // note only
			int colPosition 			= 6;
			int colType 				= 7;
			int colBook 				= 8;
			int colChapter 				= 9;
			int colVerse 				= 10;
			int colCreated 				= 11;
			int colModified 			= 12;
			int colDeleted 				= 13; 
			
			StorageNode node = null;
			
			// bmtype picks the subclass, and each branch fills only the fields that type uses.
			int bmtype = (cursor.getInt(colType));
			
			// Folder is type 1
			if (bmtype == ObjectTypeFolder) {
				node					= new Folder();
				node.type 				= bmtype;
				node.identifier 		= cursor.getLong(colid);
				node.parentIdentifier 	= cursor.getLong(colParentid);
				// A NULL label is shown with a placeholder title instead of null.
				if (cursor.isNull(colTitle)) 	node.title = "(folder)";
				else node.title		 			= cursor.getString(colTitle);
				node.position 			= cursor.getInt(colPosition);
				// created and modified are stored as milliseconds since the epoch, the same values
				// add writes with getTime().
				node.created 			= new Date(cursor.getLong(colCreated));
				node.modified			= new Date(cursor.getLong(colModified));
				// deleted mirrors modified_flag, where 1 marks a soft-deleted row.
				node.deleted			= cursor.getInt(colDeleted);
			} 
			
			// Bookmark is type 2
			else if (bmtype == ObjectTypeBookmark) {
				node					= new Bookmark();
				node.type 				= bmtype;
				Reference ref; 
				
				// no stored location: build it from book, chapter and verse
				if (cursor.isNull(colUri)) {
					// If building the reference or its URI throws, the bookmark falls back to book
					// 1, chapter 1, verse 1 and is titled "Invalid Bookmark" rather than failing
					// the whole read.
					try {
						ref = Reference.referenceWithBookChapterVerseVolume(cursor.getInt(colBook), cursor.getInt(colChapter), cursor.getInt(colVerse), null);
						((Bookmark) node).uri = ref.toURI();
						if (cursor.isNull(colTitle)) node.title = "(bookmark)";
						else node.title = cursor.getString(colTitle);
					} catch (Exception e) {
						((Bookmark) node).uri = "bible://1/1/1";
						ref = Reference.referenceWithBookChapterVerseVolume(1, 1, 1, null);
						node.title = "Invalid Bookmark";
					}
					
				} else {
					((Bookmark) node).uri	= cursor.getString(colUri);
					// The stored location text is kept as is, while the reference is still rebuilt
					// from the book, chapter and verse columns rather than from that text.
					ref = Reference.referenceWithBookChapterVerseVolume(cursor.getInt(colBook), cursor.getInt(colChapter), cursor.getInt(colVerse), null);
					
					if (cursor.isNull(colTitle)) node.title = "(bookmark)";
					else node.title = cursor.getString(colTitle);
				}
				((Bookmark) node).reference	= ref;
				node.identifier 		= cursor.getLong(colid);
				node.parentIdentifier 	= cursor.getLong(colParentid);
				node.created 			= new Date(cursor.getLong(colCreated));
				node.modified			= new Date(cursor.getLong(colModified));
				node.deleted			= cursor.getInt(colDeleted);
				// A NULL desc becomes an empty string, so a later add can bind it back with
				// bindString, which rejects null.
				if (cursor.isNull(colDescription)) node.description = "";
				else node.description	= cursor.getString(colDescription);
				node.position 			= cursor.getInt(colPosition);
			} 
			
			// Note is type 3
			else if (bmtype == ObjectTypeNote) {
				node					= new Note();
				node.type 				= bmtype;
				
				node.identifier 		= cursor.getLong(colid);
				node.parentIdentifier 	= cursor.getLong(colParentid);
				
				if (cursor.isNull(colTitle)) node.title = "(note)";
				else node.title = cursor.getString(colTitle);
				if (cursor.isNull(colDescription)) node.description = "";
				else node.description = cursor.getString(colDescription);
				// Same for the note body: NULL text becomes "" so add can bind it.
				if (cursor.isNull(colNote)) ((Note) node).text = "";
				else ((Note) node).text = cursor.getString(colNote);
				node.position 			= cursor.getInt(colPosition);
				
				node.created 			= new Date(cursor.getLong(colCreated));
				node.modified			= new Date(cursor.getLong(colModified));
				node.deleted			= cursor.getInt(colDeleted);
			} 
			return node;
		}
		/**
		 * Returns null when no row has this id. There is no modified_flag filter, so a
		 * soft-deleted node is still returned, with deleted set to 1.
		 */
		public static StorageNode nodeWithIdentifier(long identifier) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			StorageNode storage_node = null;
			
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where id=?", new String[] { identifier + "" });
			
			//We should just have one since it's unique
			if (cursor != null) {
				// On an empty result moveToFirst leaves the cursor after the last row, so the
				// isAfterLast check is what yields null.
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					storage_node = nodeFromCursor(cursor);
				}
				cursor.close();
			}
			
			return storage_node;
		}
		/**
		 * There is no bmtype or modified_flag filter, so the match can be any node type, including
		 * a soft-deleted one.
		 */
		public static StorageNode nodeWithParentAndPosition(int parentID, int position) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			StorageNode storage_node = null;
			
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where parentID=? and position=?", new String[] { parentID + "", position + "" });
			
			// only the first match is used
			if (cursor != null) {
				cursor.moveToFirst();
				if (!cursor.isAfterLast()) {
					storage_node = nodeFromCursor(cursor);
				}
				cursor.close();
			}
			
			return storage_node;
		}
		
	// FOR ADDING/UPDATING
		public static void add(StorageNode node) {
			// Always marks the change dirty, so it is queued for sync unless add exempts it.
			StorageNodes.add(node, true);
		}
		/**
		 * Returns the highest position among live siblings of this type, or -1 when there are
		 * none. Example: positions 0, 1, 2 give 2, so a new node gets 3. In an empty folder max()
		 * is NULL and getInt reads 0, but count is 0, so -1 is returned and the first node gets 0.
		 * One node at position 0 has count 1, so 0 is kept and the next node gets 1.
		 */
		private static int lastPositionInFolder(long parentID, int type) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			
			int r = -1;
			Cursor cursor = db.rawQuery("select max(position), count(*) from bmnotes where parentID = ? and bmtype = ? and modified_flag = 0", new String[] { parentID + "", type + ""});
			if (cursor != null) {
				cursor.moveToFirst();
				
				if (!cursor.isAfterLast()) {
					r = cursor.getInt(0);
					if (r == 0 && cursor.getInt(1) == 0) r = -1;
				}
				cursor.close();
			}
			return r;
		}
		/**
		 * Inserts or updates one node: "insert or replace" is keyed on id, so the same statement
		 * serves both. The dirty flag controls the modified stamp for existing nodes and whether
		 * the id is queued for sync.
		 */
		public static void add(StorageNode node, boolean dirty) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			
			SQLiteStatement insertStmt = null;
			Date now = new Date();
			
			// An identifier of 0 marks a node never stored; it gets a new id, is set live, and
			// both timestamps are set to now.
			if (node.identifier == 0) {
				node.identifier = AppSingleton.getNextGUID();
				node.deleted = 0;
				// A negative parent leaves position as the caller set it; otherwise the node goes
				// after its last live sibling of the same type.
				if (node.parentIdentifier >= 0) node.position = lastPositionInFolder(node.parentIdentifier, node.type) + 1;
				node.created = now;
				node.modified = now;
			} else if (dirty) {
				node.modified = now;
			}
			if (node.type == ObjectTypeFolder) {
				Folder folder = (Folder) node;
				// Replace removes the old row and inserts a new one, so columns not listed here
				// (desc, location, note, book, chapter, verse) end up with their defaults, not
				// their earlier values.
				insertStmt = db.compileStatement("insert or replace into bmnotes (id, parentID, label, position, bmtype, created, modified, modified_flag) values (?,?,?,?,?,?,?,?);");
				
				insertStmt.bindLong(1, folder.identifier);
				insertStmt.bindLong(2, folder.parentIdentifier);
				insertStmt.bindString(3, folder.title);
				insertStmt.bindLong(4, folder.position);
				insertStmt.bindLong(5, ObjectTypeFolder);
				insertStmt.bindLong(6, folder.created.getTime());
				insertStmt.bindLong(7, folder.modified.getTime());
				insertStmt.bindLong(8, folder.deleted);
				// Changes to the root and history folders are never queued for sync.
				if (node.identifier == Folder.FOLDERID_HISTORY || node.identifier == Folder.FOLDERID_ROOT) dirty = false;
				
			} else if (node.type == ObjectTypeBookmark) {
				Bookmark bookmark = (Bookmark) node;
				insertStmt = db.compileStatement("insert or replace into bmnotes (id, parentID, label, desc, location, position, bmtype, book, chapter, verse, created, modified, modified_flag) values (?,?,?,?,?,?,?,?,?,?,?,?,?);");
	
				insertStmt.bindLong(1, bookmark.identifier);
				insertStmt.bindLong(2, bookmark.parentIdentifier);
				insertStmt.bindString(3, bookmark.title);
				insertStmt.bindString(4, bookmark.description);
				insertStmt.bindString(5, bookmark.uri);
				insertStmt.bindLong(6, bookmark.position);
				insertStmt.bindLong(7, ObjectTypeBookmark);
				// bookmark.reference must be set; its book, chapter and verse fill the columns
				// that nodeFromCursor reads back.
				insertStmt.bindLong(8, bookmark.reference.book);
				insertStmt.bindLong(9, bookmark.reference.chapter);
				insertStmt.bindLong(10, bookmark.reference.verse);
				insertStmt.bindLong(11, bookmark.created.getTime());
				insertStmt.bindLong(12, bookmark.modified.getTime());
				insertStmt.bindLong(13, bookmark.deleted);
			
				// Bookmarks stored in the history folder are written locally but not queued for
				// sync.
				if (node.parentIdentifier == Folder.FOLDERID_HISTORY) dirty = false;
				
			} else { // type == Note
				Note noteNode = (Note) node;
				// Notes leave location, book, chapter and verse to their defaults.
				insertStmt = db.compileStatement("insert or replace into bmnotes (id, parentID, label, desc, note, position, bmtype, created, modified, modified_flag) values (?,?,?,?,?,?,?,?,?,?);");
				
				insertStmt.bindLong(1, noteNode.identifier);
				insertStmt.bindLong(2, noteNode.parentIdentifier);
				insertStmt.bindString(3, noteNode.title);
				insertStmt.bindString(4, noteNode.description);
				insertStmt.bindString(5, noteNode.text);
				insertStmt.bindLong(6, noteNode.position);
				insertStmt.bindLong(7, ObjectTypeNote);
				
				insertStmt.bindLong(8, noteNode.created.getTime());
				insertStmt.bindLong(9, noteNode.modified.getTime());
				insertStmt.bindLong(10, noteNode.deleted);
			}
			
			insertStmt.execute();
			insertStmt.close();
			// Sync is told only the id and type, after the row has been written.
			if (dirty) {
				Sync.enqueue(node.identifier, node.type);
			}
		}
		
		/**
		 * Defaults to descending position order.
		 */
		public static StorageNode[] nodesWithParent(long parentID, int type) {
			return StorageNodes.nodesWithParent(parentID, type, true);
		}
		
		public static StorageNode[] nodesOrderedByDateWithType(int type) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			ArrayList<StorageNode> bookmarkArray = new ArrayList<StorageNode>();
			
			// Leaves out soft-deleted rows and rows whose parent id is 2 or not positive; newest
			// created first.
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where bmtype=? and modified_flag=0 and parentID <> 2 and parentID > 0 order by created desc", new String[] { type + "" });
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StorageNode node = nodeFromCursor(cursor);
					bookmarkArray.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			return bookmarkArray.toArray(new StorageNode[0]);
		}
		
		/**
		 * Moves a node within its parent and type, shifting the siblings in between. Example, old
		 * 1 to new 3: rows at 2 and 3 drop to 1 and 2, then the node is set to 3. From 3 to 1:
		 * rows at 1 and 2 rise to 2 and 3. n.position must hold the node's current stored
		 * position, because it is used as the old position.
		 */
		public static void move(StorageNode n, int newPosition) {
			Date date = new Date();
			int oldPosition = n.position;
			SQLiteStatement stmt;
			
			if (oldPosition != newPosition) {
				if (oldPosition < newPosition) {
					stmt = AppSingleton.getUserDB().compileStatement("update bmnotes set position = position - 1, modified = ? where position > ? and position <= ? and bmtype = ? and parentID = ?");
				} else {
					stmt = AppSingleton.getUserDB().compileStatement("update bmnotes set position = position + 1, modified = ? where position < ? and position >= ? and bmtype = ? and parentID = ?");
				}
				
				stmt.bindLong(1, date.getTime());
				stmt.bindLong(2, oldPosition);
				stmt.bindLong(3, newPosition);
				stmt.bindLong(4, n.type);
				stmt.bindLong(5, n.parentIdentifier);
				
				stmt.execute();
				stmt.close();
			
				// Runs after the shift, so the node's own position is set last and not changed by
				// the range update.
				stmt = AppSingleton.getUserDB().compileStatement("update bmnotes set position = ?, modified = ? where id = ?");
				
				stmt.bindLong(1, newPosition);
				stmt.bindLong(2, date.getTime());
				stmt.bindLong(3, n.identifier);
				
				stmt.execute();
				stmt.close();
				
				// Every sibling of the same type is queued, since any of their positions may have
				// changed; the history folder is skipped.
				if (n.parentIdentifier != Folder.FOLDERID_HISTORY) {
					StorageNode []nodes = StorageNodes.nodesWithParent(n.parentIdentifier, n.type);
					for (StorageNode node : nodes) {
						Sync.enqueue(node.identifier, node.type);
					}
				}
				// The in-memory node is updated only after both statements have run.
				n.position = newPosition; 
			}
		}
		
		public static StorageNode[] nodesOrderedByBCVWithType(int type) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			ArrayList<StorageNode> bookmarkArray = new ArrayList<StorageNode>();
			
			// Same filters as nodesOrderedByDateWithType, ordered by book, chapter and verse
			// instead of date.
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where bmtype=? and modified_flag=0 and parentID <> 2 and parentID > 0 order by book, chapter, verse", new String[] { type + "" });
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StorageNode node = nodeFromCursor(cursor);
					bookmarkArray.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			return bookmarkArray.toArray(new StorageNode[0]);
		}
		
		public static Note[] notesWithParent(long parentID) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			ArrayList<Note> noteArray = new ArrayList<Note>();
			
			// skip notes without any text
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where parentID=? and bmtype=3 and modified_flag = 0 and length(note) > 0 and note is not null order by position asc", new String[] { parentID + "" });
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StorageNode node = nodeFromCursor(cursor);
					noteArray.add((Note) node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			return noteArray.toArray(new Note[0]);
		}
		
		public static StorageNode[] nodesWithParent(long parentID, int type, boolean desc) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			ArrayList<StorageNode> bookmarkArray = new ArrayList<StorageNode>();
			
			// desc only chooses the sort direction; it is concatenated as either "desc" or "asc",
			// never as caller text.
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where parentID=? and bmtype=? and modified_flag = 0 order by position " + (desc ? "desc" : "asc"), new String[] { parentID + "", type + "" });
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// dont show history folder in nodesWithParent list
					if ((type == ObjectTypeFolder) && (cursor.getLong(0) <= Folder.FOLDERID_HISTORY)) {
						// skip adding this guy
					} else {
						bookmarkArray.add(nodeFromCursor(cursor));
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			return bookmarkArray.toArray(new StorageNode[0]);
		}
		
		/**
		 * Queues all live siblings of the same type, including the node itself, which is still
		 * live at that point. It then closes the gap in positions and soft-deletes the node. The
		 * row stays in the table until removeDeleted runs.
		 */
		public static void remove(StorageNode node) {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			
			if (node.parentIdentifier != Folder.FOLDERID_HISTORY) {
				StorageNode []nodes = StorageNodes.nodesWithParent(node.parentIdentifier, node.type);
				for (StorageNode n : nodes) {
					Sync.enqueue(n.identifier, n.type);
				}
			}
			// Only siblings with a greater position shift, so the removed node keeps its own
			// position in its row.
			removePosition(node.parentIdentifier, node.position, node.type);
			
			SQLiteStatement stmt = db.compileStatement("update bmnotes set modified_flag=1, modified=? where id=?;");
			stmt.bindLong(1, new Date().getTime());
			stmt.bindLong(2, node.identifier);
			stmt.execute();
			stmt.close();
		}
		/**
		 * Pulls later live siblings back by one. Example: removing position 1 from 0..3 moves 2
		 * and 3 to 1 and 2.
		 */
		private static void removePosition(long parentID, int position, int type) {
			SQLiteStatement stmt;
			//UPDATE TABLE SET POSITIONS
			stmt = AppSingleton.getUserDB().compileStatement("update bmnotes set position = position - 1, modified = ? where position > ? and parentID = ? and bmtype = ? and modified_flag = 0");
			
			stmt.bindLong(1, new Date().getTime());
			stmt.bindLong(2, position);
			stmt.bindLong(3, parentID);
			stmt.bindLong(4, type);
			
			stmt.execute();
			stmt.close();
		}
		
		/**
		 * Erases every soft-deleted row for good; it does nothing when the user database is null.
		 */
		public static synchronized void removeDeleted() {
			SQLiteDatabase db = null;
			db = AppSingleton.getUserDB();
			if (null != db) {
				db.execSQL("DELETE FROM bmnotes WHERE modified_flag = 1");
			}
		}
		
		public static StorageNode[] nodesWithParent(long parentID) {
			ArrayList<StorageNode> bookmarkArray = new ArrayList<StorageNode>();
			SQLiteDatabase db = AppSingleton.getUserDB();
			
			// Returns live nodes of every type under this parent, except ids 1 and 2, ordered by
			// position.
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where parentID=? and modified_flag=0 and id > 2 order by position asc", new String[] { parentID + "" });
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					StorageNode node = nodeFromCursor(cursor);
					bookmarkArray.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			return bookmarkArray.toArray(new StorageNode[0]);
		}
		
		/**
		 * Builds one display list: folders first, then a "Bookmarks" header and the bookmarks,
		 * then a "Notes" header and the notes. Each header is added only when its section has at
		 * least one row. Headers are unsaved Bookmark objects with identifier and position -1.
		 * Each section is renumbered 0..n-1 in query order, with ties broken by the latest
		 * modified time. Nodes whose stored position differed are saved afterward.
		 */
		public static StorageNode[] nodeSectionsWithParent(long parentID) {
			ArrayList<StorageNode> bookmarkArray = new ArrayList<StorageNode>();
			ArrayList<StorageNode> saveArray = new ArrayList<StorageNode>();
			boolean bookmarkHeader = false;
			boolean noteHeader = false;
			SQLiteDatabase db = AppSingleton.getUserDB();
			// Folders exclude id 1 here, while the bookmark and note queries below have no id
			// filter.
			Cursor cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where parentID=? and modified_flag=0 and id > 1 and bmtype = 1 order by position asc, modified desc", new String[] { parentID + "" });
			StorageNode node;
			Bookmark placeHolder;
			int position = -1;
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					node = nodeFromCursor(cursor);
					// Example: stored positions 0, 2, 2 become 0, 1, 2, and the last two nodes go
					// to saveArray.
					position++;
					if (node.position != position) {
						node.position = position;
						saveArray.add(node);
					}
					bookmarkArray.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where parentID=? and modified_flag=0  and bmtype = 2 order by position asc, modified desc", new String[] { parentID + "" });
			// Each section counts from 0 on its own, matching how positions are kept per parent
			// and type.
			position = -1;
			
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (!bookmarkHeader) {
						placeHolder = new Bookmark();
						placeHolder.title = "Bookmarks"; 
						placeHolder.identifier = -1;
						placeHolder.position = -1;
						bookmarkArray.add(placeHolder);
						bookmarkHeader = true;
					}
					node = nodeFromCursor(cursor);
					position++;
					if (node.position != position) {
						node.position = position;
						saveArray.add(node);
					}
					bookmarkArray.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			
			cursor = db.rawQuery("select id, parentID, label, desc, location, note, position, bmtype, book, chapter, verse, created, modified, modified_flag from bmnotes where parentID=? and modified_flag=0  and bmtype = 3 order by position asc, modified desc", new String[] { parentID + "" });
			position = -1;
			
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					if (!noteHeader) {
						placeHolder = new Bookmark();
						placeHolder.title = "Notes"; 
						placeHolder.identifier = -1;
						placeHolder.position = -1;
						bookmarkArray.add(placeHolder);
						noteHeader = true;
					}
					node = nodeFromCursor(cursor);
					position++;
					if (node.position != position) {
						node.position = position;
						saveArray.add(node);
					}
					bookmarkArray.add(node);
					cursor.moveToNext();
				}
				cursor.close();
			}
			if (saveArray.size() > 0) {
				// All saves share one transaction. If any save throws, the exception is swallowed
				// and endTransaction rolls back every save. The list is still returned with the
				// renumbered positions held in memory.
				try {
					db.beginTransaction();
					for (StorageNode saveNode : saveArray) {
						saveNode.save();
					}
					db.setTransactionSuccessful();
				} catch (Exception e) {
					
				} finally {
					db.endTransaction();
				}
			}
			return bookmarkArray.toArray(new StorageNode[0]);
		}
		
		/**
		 * Unlike remove, deletes rows outright whatever their modified_flag, queues nothing for
		 * sync and does not renumber positions.
		 */
		public static synchronized void clear() {
			// keeps only the built-in nodes with ids up to 10
			AppSingleton.getUserDB().execSQL("DELETE FROM bmnotes where id > 10");
		}
}
