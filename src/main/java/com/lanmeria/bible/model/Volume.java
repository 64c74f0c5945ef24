/*
 * Wraps one volume's SQLite database file: it opens the file on demand, reads the info row into
 * the public metadata fields, and answers lookups for configuration values, colours, resource
 * items, folders and word searches. Methods that call openVolume, directly or through
 * simpleQueryForLong, rawQuery or execSQL, open the file themselves, while those that use the db
 * field directly need an earlier open. A volume with a null path counts as remote and has no
 * database. Resource queries return one row per item-and-type pair, so the list builders merge
 * rows that share an id into one ResourceItem with a growing types list.
 */
package com.lanmeria.bible.model;

import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.ArrayList;

public class Volume {
	/**
	 * Cache for booksEnglish, filled on its first call and returned as is afterwards.
	 */
	protected static SparseArray<String> _booksEnglish;

	/**
	 * Terms dropped from search input before any word query; the match is exact and
	 * case-sensitive, so "The" is kept.
	 */
	private static final ArrayList<String> stopWords = new ArrayList<String>(){{
		add("a"); add("an"); add("and"); add("are"); add("as"); add("at"); add("be");
		add("by"); add("for"); add("has"); add("he"); add("in"); add("it"); add("of");
		add("on"); add("that"); add("the"); add("to"); add("was");
	}};
	/**
	 * Also used to build storage paths, and negated as the parentID of rows in the user database.
	 */
	public int identifier;
	public String name;
	public String abbreviation;
	public String description;
	public String appStoreID;
	public String author;
	public String publisher;
	public String language;
	/**
	 * Path of the database file; null means remote, and openVolume sets it to null when opening
	 * fails.
	 */
	public String path;
	public String legal;
	public String summary;
	public int version = 1;
	public VolumeType volumeType = VolumeType.Bible;
    public boolean updateAvailable = false;
    public boolean streamable = false;
	public boolean downloadStarted = false;

	/**
	 * Null until openVolume succeeds; closeVolume resets it so a later query can reopen the file.
	 */
	private SQLiteDatabase db;
	/**
	 * Each pair caches one answer: the checked flag makes the count query run only once per
	 * instance, so later changes to the file are not seen.
	 */
	private boolean bResourcesAvailable = false;
	private boolean bResourcesChecked = false;
	private boolean bVersesAvailable = false;
	private boolean bVersesChecked = false;

	/**
	 * getValue returns the number given to each constant; openVolume maps the info table's type
	 * column to these constants with its own switch.
	 */
	public enum VolumeType {
		Bible (1),
		Commentary (2),
		StudyBible (3),
		Devo (4);

		private final int id;
		VolumeType(int id) { this.id = id; }
		public int getValue() { return id; }
	}


	/**
	 * A local volume counts itemFolders rows, and any row makes the answer true; a query failure
	 * such as a missing table is logged and leaves false. A remote volume is marked checked as
	 * false without querying.
	 */
	public boolean hasResources() {
		if(!bResourcesChecked) {
			if (!this.isRemote())
				try {
					if (simpleQueryForLong("select count(*) from itemFolders")>0)
						bResourcesAvailable = true;
				} catch (Exception e) {
					Log.d("ReaderApp", "Unable to detect if volume has resources");
				}
			bResourcesChecked = true;
		}
		return bResourcesAvailable;
	}

	/**
	 * Same caching scheme as hasResources, applied to the verses table.
	 */
	public boolean hasVerses() {
		if(!bVersesChecked) {
			if (!this.isRemote())
				try {
					if (simpleQueryForLong("select count(*) from verses")>0)
						bVersesAvailable = true;
				} catch (Exception e) {
					Log.d("ReaderApp", "Unable to detect if volume has verses");
				}
			bVersesChecked = true;
		}
		return bVersesAvailable;
	}

	/**
	 * Reads columns by position, so every SELECT passed here must list id, title, caption, book,
	 * chapter, verse, endVerse, fileName, textData, link, type in that order. The type column is
	 * used as an ordinal into ResourceItemType.values(), so a number outside that range throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private ResourceItem resourceItemFromCursor(Cursor cursor) {
		int index = 0;
		ResourceItem result = new ResourceItem();
		result.identifier = cursor.getInt(index++);
		result.title = cursor.getString(index++);
		result.caption = cursor.getString(index++);
		result.book = cursor.getInt(index++);
		result.chapter = cursor.getInt(index++);
		result.verse = cursor.getInt(index++);
		result.endVerse = cursor.getInt(index++);
		result.filename = cursor.getString(index++);
		result.textData = cursor.getString(index++);
		result.link = cursor.getString(index++);
		result.types = new ArrayList<ResourceItemType>();
		// Starts with exactly one type; callers that merge rows append the types of later rows to
		// this list.
		result.types.add(ResourceItemType.values()[cursor.getInt(index++)]);
		result.volumeIdentifier = identifier;
		return result;
	}

	/**
	 * Returns -1 when the item has no parent row; if several rows exist, only the first is used.
	 */
	public int getParentFolderID(int itemID) {
		int result = -1;
		Cursor cursor = db.rawQuery("select parentItemID from ResourceItemsFolders where ItemID = " + itemID + ";", null);
		if (cursor != null) {
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				result = cursor.getInt(0);
			}
			cursor.close();
		}
		return result;
	}

	/**
	 * Uses db directly, so openVolume must have run first. A missing key returns null; an unopened
	 * database ends in the caught exception and returns null.
	 */
	public String valueFor(String key) {
		String result = null;

		try {
			String sql = "select value from Configuration where key = ?;";
			Cursor cursor = db.rawQuery(sql, new String[]{key});
			if (cursor != null) {
				if (cursor.moveToFirst())
					result = cursor.getString(0);
				cursor.close();
			}
		} catch (Exception e) {
			Log.d("ReaderApp", "Error getting value for configuration key " + key);
		}
		return result;
	}

	/**
	 * Integer.MAX_VALUE marks a missing key. A value that is not a colour Color.parseColor accepts
	 * throws IllegalArgumentException to the caller.
	 */
	public int colorFor(String key) {
		int result = Integer.MAX_VALUE;
		String sColor = valueFor(key);
		if (sColor != null) {
			// move the trailing alpha of #RRGGBBAA to the front (#AARRGGBB)
			if (sColor.startsWith("#") && sColor.length()==9) 
				sColor = "#" + sColor.substring(7,9) + sColor.substring(1,7);
			// Example: "#11223380" has nine characters and becomes "#80112233" before parsing;
			// "#112233" is passed unchanged.
			result = Color.parseColor(sColor);
		}
		return result;
	}
	
	public boolean isBible() {
		return (volumeType == VolumeType.Bible);
	}
	
	public boolean isCommentary() {
		return (volumeType == VolumeType.Commentary);
	}

	public boolean isDevo() {
		return (volumeType == VolumeType.Devo);
	}

	public boolean isStudyVolume() {
		return (volumeType == VolumeType.StudyBible);
	}

	public boolean isStreamable() { return this.streamable; }

	public ArrayList<String> getCompleted() {
		ArrayList<String> completed = new ArrayList<String>();
		try {
			SQLiteDatabase db = AppSingleton.getUserDB();
			String sql = "select position from bmnotes where parentID = ? and label = '1'";
			String[] params = new String[1];
			params[0] = "" + (this.identifier * -1);
			Cursor cursor = db.rawQuery(sql, params);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				completed.add("devo://" + this.identifier + "/" + cursor.getInt(0));
				cursor.moveToNext();
			}
			cursor.close();
		} catch (Exception e) {
		}
		return completed;
	}
	
	/**
	 * search must be non-empty because its first character picks the mode: a leading quote gives
	 * phrase search, and anything else gives an all-words search. Both modes use db directly and
	 * keep their state in temporary tables on that connection, which are emptied at the start of
	 * each call.
	 */
	public ResourceItem[] searchResources(String search, ArrayList<ResourceItemType> allowedTypes) {
		String sql;
		Cursor cursor = null;
		ArrayList<ResourceItem> array = new ArrayList<ResourceItem>();
		SparseArray<ResourceItem> items = new SparseArray<ResourceItem>();
		
		if ((search.charAt(0) == '\'') || (search.charAt(0) == '\"')) {
			// quoted search: match the words as an exact phrase by consecutive positions
			try {
				// Phrase cleanup: "?" and "*" become the SQL wildcard "%", and quotes and commas
				// are removed so they cannot join or split words.
				search = search.replace(".", " ");
                search = search.replace(",", "");
                search = search.replace("\"", "");
				search = search.replace("(", " ");
                search = search.replace(")", " ");
				search = search.replace(";", " ");
                search = search.replace("-", " ");
                search = search.replace("?", "%");
				search = search.replace("*", "%");
				search = search.replace("'", "");
                search = search.replace("!", " ");
				String items2[] = search.split(" ");
				ArrayList<String> words = new ArrayList<String>();
				sql = "CREATE TEMP TABLE IF NOT EXISTS exactResults (itemID INTEGER)";
				db.execSQL(sql);
				sql = "DELETE FROM exactResults";
				db.execSQL(sql);
				for (int x=0; x<items2.length; x++) {
					String s = items2[x].trim();
					if ((s.length()>0) && (!stopWords.contains(s))) 
						words.add(s);
				}
				// Occurrences of the first kept word are the anchors. For an anchor (item,
				// position), kept word y must occur in the same item at position+y. Example: for
				// "'living water", an anchor in item 5 at position 10 is a hit only if "water" is
				// at position 11 in item 5.
				if (words.size()>0) {
					String currentWord = words.get(0);
					sql = "SELECT itemID, position FROM ResourceWords WHERE wordID IN " +
						"(SELECT wordID FROM ResourceWordList WHERE word " +
						((currentWord.indexOf("%")>=0) ? "LIKE" : "=") + " ?)";
					cursor = db.rawQuery(sql, new String[]{currentWord});
					while (cursor.moveToNext()) {
						boolean hit = true;
						for (int y=1; hit && (y<words.size()); y++) {
							Cursor cursor2;
							sql = null;
							currentWord = words.get(y);
							// A kept word that is only "%" is not queried but still takes up a
							// position, so it matches any single word.
							if(currentWord.compareTo("%")!=0) {
								sql = "SELECT itemID FROM ResourceWords WHERE position = ? and itemID = ? and wordID IN " +
									"(SELECT wordID FROM ResourceWordList WHERE word " + 
									((currentWord.indexOf("%")>=0) ? "LIKE" : "=") + " ?)";
								String[] params = new String[3];
								params[0] = "" + (cursor.getInt(1) + y);
								params[1] = "" + cursor.getInt(0);
								params[2] = currentWord;
								cursor2 = db.rawQuery(sql, params);
								if (cursor2.getCount()==0)
									hit = false;
								cursor2.close();
							}
						}
						if (hit)
							db.execSQL("INSERT into exactResults values (" + cursor.getInt(0) + ")");
					}
				}
				sql = "SELECT r.id, r.title, r.caption, r.book, r.chapter, " +
					"r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type " +
					"FROM ResourceItems r join ResourceItemTypes t on r.id = t.itemId WHERE r.id in (select * from exactResults) " +
					"ORDER BY t.type, r.title";
				// Closes the anchor cursor before the variable is reused for the result query.
				if (cursor != null) cursor.close();
				cursor = db.rawQuery(sql, null);			
			} catch (Exception e) {
				// Any failure in phrase mode falls back to a substring LIKE on title or textData,
				// using the already cleaned text, and the results are then ordered by book,
				// chapter and verse instead of type and title.
				if (cursor != null) cursor.close();
				sql = "SELECT r.id, r.title, r.caption, r.book, r.chapter, " +
					"r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type " +
					"FROM ResourceItems r join ResourceItemTypes t on r.id = t.itemId WHERE " +
					"(r.title LIKE ? OR " +
					"r.textData LIKE ?) " +
					"AND t.itemID = r.id ORDER BY r.book, r.chapter, r.verse";
				String pattern = "%" + search.replace("\"", "").replace("'", "") + "%";
				cursor = db.rawQuery(sql, new String[]{pattern, pattern});			
			}
		} else {
			// Unquoted mode turns all punctuation, including "?", into spaces, so the user cannot
			// enter wildcards here.
			search = search.replace(".", " ");
			search = search.replace(",", " ");
			search = search.replace("\"", " ");
			search = search.replace("(", " ");
			search = search.replace(")", " ");
			search = search.replace(";", " ");
			search = search.replace("-", " ");
			search = search.replace("?", " ");
			search = search.replace("'", " ");
            search = search.replace("!", " ");
			String items2[] = search.split(" ");
			sql = "CREATE TEMP TABLE IF NOT EXISTS itemResults (itemID INTEGER)";
			db.execSQL(sql);
            sql = "DELETE FROM itemResults";
            db.execSQL(sql);
            // The first kept word fills itemResults, and each later word deletes the items that
            // lack it, which leaves the intersection. Example: for "love neighbour", items with an
            // indexed word LIKE %love% are inserted, and then those with no word LIKE %neighbour%
            // are deleted. If every term is a stop word, the table stays empty and no items are
            // returned.
            boolean first = true;
            for (int x=0; x<items2.length; x++) {
				String s = items2[x].trim();
				if ((s.length()>0) && (!stopWords.contains(s))) {
					if (first)
						sql = "INSERT INTO itemResults ";
					else
						sql = "DELETE FROM itemResults WHERE itemID NOT IN (";
					sql += "SELECT itemID FROM ResourceWords " +
							"WHERE wordID IN (SELECT wordID FROM ResourceWordList " +
							"WHERE word LIKE ?)";
					if (first) {
                        first = false;
                    } else {
                        sql += ")";
                    }
					db.execSQL(sql, new Object[]{"%" + s + "%"});
				}
			}
			sql = "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse, "+
				"r.endVerse, r.fileName, r.textData, r.link, t.type " +
				"FROM ResourceItems r join ResourceItemTypes t on r.id = t.itemId " +
				"WHERE r.id in (select * from itemResults) ORDER BY t.type, r.title";
			cursor = db.rawQuery(sql, null);
		}
		// Rows are filtered by allowedTypes one at a time before merging, so a merged item holds
		// only the types that passed. A null allowedTypes keeps every row.
		if (cursor != null) {
			cursor.moveToFirst() ;
			while (!cursor.isAfterLast()) { 
				ResourceItem ri = resourceItemFromCursor(cursor);
				boolean bFiltered = true; 
				if (allowedTypes != null) 
					bFiltered = ri.isOfType(allowedTypes);
				if (bFiltered) { 
					ResourceItem ri2 = items.get(ri.identifier);
					if (ri2 != null)
						ri2.types.add(ri.types.get(0));
					else {
						array.add(ri);
						items.put(ri.identifier, ri);
					}
				}
				cursor.moveToNext(); 
			} 
		}
        cursor.close();
		return array.toArray(new ResourceItem[0]);
	}

	/**
	 * Returns null when no row exists; otherwise the first row gives the item and each later row
	 * adds its type.
	 */
	public ResourceItem getResource(int ID) { 
		ResourceItem ri = null;
		String sql = "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse," +
				" r.endVerse, r.fileName, r.textData, r.link, t.type " +
				"FROM ResourceItems r, ResourceItemTypes t " +
				"WHERE r.id = " + ID + " AND t.itemID = r.id";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			cursor.moveToFirst() ;
			while (!cursor.isAfterLast()) {
				ResourceItem ri2 = resourceItemFromCursor(cursor);
				if(ri == null)
					ri = ri2;
				else
					ri.types.add(ri2.types.get(0));
				cursor.moveToNext();
			}
            cursor.close();
		}
		return ri;
	}

	/**
	 * Rows are restricted to a single type, so they are not merged; results are ordered by verse,
	 * then id.
	 */
	public ResourceItem [] getResources(int book, int chapter, ResourceItemType type) {
		String sql;
		Cursor cursor;
		ArrayList<ResourceItem> array = new ArrayList<ResourceItem>();
			sql = "SELECT r.id, r.title, r.caption, r.book, r.chapter, " +
					"r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type " +
					"FROM ResourceItems r, ResourceItemTypes t " +
					"WHERE book = " + book + " AND chapter = " + chapter +
					" AND t.itemID = r.id AND t.type = " + type.intValue() + " " +
					"ORDER BY r.verse, r.id";
		cursor = db.rawQuery(sql, null);			
		if (cursor != null) {
			cursor.moveToFirst() ;
			while (!cursor.isAfterLast()) {
				array.add(resourceItemFromCursor(cursor));
				cursor.moveToNext(); 
			} 
			cursor.close();
		}
		return array.toArray(new ResourceItem[0]);
	}

	public ResourceItem [] getResourcesFromFolder(ResourceItem ri) {
		return getResourcesFromFolder(ri, "title");
	}

	public ResourceItem [] getResourcesFromFolderOrderById(ResourceItem ri) {
		return getResourcesFromFolder(ri, "r.id");
	}

	/**
	 * directive is placed as the ORDER BY clause. A folder flagged with
	 * ResourceItemTypeFolderSortBible overrides it with a scripture order. Rows whose type is 10
	 * or 11 are left out, and types are merged per id as in searchResources.
	 */
	private ResourceItem [] getResourcesFromFolder(ResourceItem ri, String directive) {
		ArrayList<ResourceItem> array = new ArrayList<ResourceItem>();
		SparseArray<ResourceItem> items = new SparseArray<ResourceItem>();
		String sql = "";
		if (ri.isOfType(ResourceItemType.ResourceItemTypeFolderSortBible))
			directive = "book, chapter, verse, title";
		sql += "SELECT r.id, r.title, r.caption, r.book, r.chapter, r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type FROM ResourceItems r join ResourceItemTypes t on r.id = t.itemId " +
				"WHERE t.type != 10 AND t.type != 11 AND r.id in (select itemId from ResourceItemsFolders WHERE parentItemID = " + ri.identifier + ") " +
				"order by " + directive;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
             cursor.moveToFirst();
             while (!cursor.isAfterLast()) {
                 // Only under the root folder (identifier 0) are items titled "Interactive"
                 // skipped.
                 if (ri.identifier != 0 || !"Interactive".equals(cursor.getString(1))) {
                     ResourceItem ri2 = resourceItemFromCursor(cursor);
                     ResourceItem ri3 = items.get(ri2.identifier);
                     if (ri3 != null) {
                         ri3.types.add(ri2.types.get(0));
                     } else {
                         array.add(ri2);
                         items.put(ri2.identifier, ri2);
                     }
                 }
                 cursor.moveToNext();
             }
             cursor.close();
         }
		return array.toArray(new ResourceItem [0]);
	}

	/**
	 * Opens the volume first, unlike the typed overload. Any exception is logged and the items
	 * collected so far are returned.
	 */
	public ResourceItem [] getResources(int book, int chapter) {
		openVolume();
		String sql;
		ArrayList<ResourceItem> array = new ArrayList<ResourceItem>();
		SparseArray<ResourceItem> items = new SparseArray<ResourceItem>();

		try {
			sql = "SELECT r.id, r.title, r.caption, r.book, r.chapter, " +
					"r.verse, r.endVerse, r.fileName, r.textData, r.link, t.type " +
					"FROM ResourceItems r, ResourceItemTypes t " +
					"WHERE book = " + book + " AND chapter = " + chapter +
					" AND t.itemID = r.id " +
					"ORDER BY r.verse, r.id";
			Cursor cursor = db.rawQuery(sql, null);
			if (cursor != null) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ResourceItem ri = resourceItemFromCursor(cursor);
					ResourceItem ri2 = items.get(ri.identifier);
					if (ri2 != null)
						ri2.types.add(ri.types.get(0));
					else {
						array.add(ri);
						items.put(ri.identifier, ri);
					}
					cursor.moveToNext();
				}
				cursor.close();
			}
		} catch (Exception e) {
			Log.d("ReaderApp","Error getting resources - " + e.getMessage());
		}
		return array.toArray(new ResourceItem[0]);
	}
	
	/**
	 * Keys are book numbers and are not contiguous; get returns null for any number that has no
	 * entry.
	 */
	public static SparseArray<String> booksEnglish() {
		if (_booksEnglish != null)
			return _booksEnglish;
		_booksEnglish = new SparseArray<String>();
		_booksEnglish.put(1, "Genesis");
		_booksEnglish.put(2, "Exodus");
		_booksEnglish.put(3, "Leviticus");
		_booksEnglish.put(4, "Numbers");
		_booksEnglish.put(5, "Deuteronomy");
		_booksEnglish.put(6, "Joshua");
		_booksEnglish.put(7, "Judges");
		_booksEnglish.put(8, "Ruth");
		_booksEnglish.put(9, "1 Samuel");
		_booksEnglish.put(10, "2 Samuel");
		_booksEnglish.put(11, "1 Kings");
		_booksEnglish.put(12, "2 Kings");
		_booksEnglish.put(13, "1 Chronicles");
		_booksEnglish.put(14, "2 Chronicles");
		_booksEnglish.put(15, "Ezra");
		_booksEnglish.put(16, "Nehemiah");
		_booksEnglish.put(19, "Esther");
		_booksEnglish.put(22, "Job");
		_booksEnglish.put(23, "Psalm");
		_booksEnglish.put(24, "Proverbs");
		_booksEnglish.put(25, "Ecclesiastes");
		_booksEnglish.put(26, "Song of Solomon");
		_booksEnglish.put(29, "Isaiah");
		_booksEnglish.put(30, "Jeremiah");
		_booksEnglish.put(31, "Lamentations");
		_booksEnglish.put(33, "Ezekiel");
		_booksEnglish.put(34, "Daniel");
		_booksEnglish.put(35, "Hosea");
		_booksEnglish.put(36, "Joel");
		_booksEnglish.put(37, "Amos");
		_booksEnglish.put(38, "Obadiah");
		_booksEnglish.put(39, "Jonah");
		_booksEnglish.put(40, "Micah");
		_booksEnglish.put(41, "Nahum");
		_booksEnglish.put(42, "Habakkuk");
		_booksEnglish.put(43, "Zephaniah");
		_booksEnglish.put(44, "Haggai");
		_booksEnglish.put(45, "Zechariah");
		_booksEnglish.put(46, "Malachi");
		_booksEnglish.put(47, "Matthew");
		_booksEnglish.put(48, "Mark");
		_booksEnglish.put(49, "Luke");
		_booksEnglish.put(50, "John");
		_booksEnglish.put(51, "Acts");
		_booksEnglish.put(52, "Romans");
		_booksEnglish.put(53, "1 Corinthians");
		_booksEnglish.put(54, "2 Corinthians");
		_booksEnglish.put(55, "Galatians");
		_booksEnglish.put(56, "Ephesians");
		_booksEnglish.put(57, "Philippians");
		_booksEnglish.put(58, "Colossians");
		_booksEnglish.put(59, "1 Thessalonians");
		_booksEnglish.put(60, "2 Thessalonians");
		_booksEnglish.put(61, "1 Timothy");
		_booksEnglish.put(62, "2 Timothy");
		_booksEnglish.put(63, "Titus");
		_booksEnglish.put(64, "Philemon");
		_booksEnglish.put(65, "Hebrews");
		_booksEnglish.put(66, "James");
		_booksEnglish.put(67, "1 Peter");
		_booksEnglish.put(68, "2 Peter");
		_booksEnglish.put(69, "1 John");
		_booksEnglish.put(70, "2 John");
		_booksEnglish.put(71, "3 John");
		_booksEnglish.put(72, "Jude");
		_booksEnglish.put(73, "Revelation");
		return _booksEnglish;
	}

	/**
	 * Lists rows of type 9 directly under itemId, skipping "Interactive" at the root as
	 * getResourcesFromFolder does. A null title becomes "", and each folder is given the single
	 * type ResourceItemTypeFolder whatever other types it has.
	 */
	public ResourceItem[] subFoldersOfFolder(int itemId) {
		String sql;
		ArrayList<ResourceItem> folders = new ArrayList<ResourceItem>();
        openVolume();
		sql = "select ri.id, ri.title from ResourceItemsFolders as rf " +
			"join ResourceItemTypes as rt on rf.itemId = rt.itemId " +
			"join ResourceItems as ri on rf.itemId = ri.id " +
			"where rt.type = 9 and rf.parentItemID = " + itemId;
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null) {
			cursor.moveToFirst() ;
			while (!cursor.isAfterLast()) {
                if (itemId != 0 || !"Interactive".equals(cursor.getString(1))) {
                    ResourceItem rf = new ResourceItem();
                    rf.identifier = cursor.getInt(0);
                    if (cursor.isNull(1))
                        rf.title = "";
                    else {
                        rf.title = cursor.getString(1);
                    }
                    rf.types = new ArrayList<ResourceItemType>();
                    rf.types.add(ResourceItemType.ResourceItemTypeFolder);
                    folders.add(rf);
                }
				cursor.moveToNext();
			}
            cursor.close();
		}
		return folders.toArray(new ResourceItem[0]);
	}
	
	/**
	 * With no path the volume stays remote, and openVolume will never open a database for it.
	 */
	public Volume(int ident) {
		identifier = ident;
		db = null;
		path = null;
	}
	
	public Volume(int ident, String pathString) {
		identifier = ident;
		db = null;
		path = pathString;
	}

	/**
	 * relativePath is a Configuration key whose value is appended to the storage folder; a missing
	 * key appends the text "null".
	 */
	public String pathFor(String relativePath) {
		return AppSingleton.prefsStringGet("storagePath") + identifier + "/" + valueFor(relativePath);
	}

	public BitmapDrawable getImage(Resources res, String name) {
		BitmapDrawable bd = null;
		File f = null;
		float scale = AppSingleton.getDisplayScale();
		int density = DisplayMetrics.DENSITY_DEFAULT;
		if (scale > 1) {
			f = new File(getDataPath() + name + "@2x.png");
			density = DisplayMetrics.DENSITY_DEFAULT * 2;
			if (!f.exists()) f = null;
		}
		if (f == null) {
			f = new File(getDataPath() + name + ".png");
			density = DisplayMetrics.DENSITY_DEFAULT;
		}
		if (f.exists()) {
			bd = new BitmapDrawable (res, f.getPath());
			bd.setTargetDensity(density);
		}
		return bd;
	}

	/**
	 * Local volumes get a file URL inside their storage folder; remote ones get a service URL
	 * built by AppSingleton.serviceUrl.
	 */
	public String getBaseURL() {
		if (path!=null)
			return "file://" + AppSingleton.prefsStringGet("storagePath") + identifier + "/urlbase/";
		return AppSingleton.serviceUrl("http://www.volumes.example/5/" + identifier + "/urlbase/");
		
	}
	
	public String getAppUIPath() {
		return AppSingleton.prefsStringGet("storagePath") + identifier + "/appui/android/";
	}
	
	public String getDataPath() {
		return AppSingleton.prefsStringGet("storagePath") + identifier + "/data/";
	}
	
	/**
	 * Does nothing when the file is already open or the volume is remote. The info row is read
	 * only when name is still null, so metadata set beforehand is kept. Type mapping: 0, 1 and
	 * unknown values give Bible, 2 gives Commentary (StudyBible for identifiers 1013 and 1014), 3
	 * gives StudyBible, and 4 gives Devo.
	 */
	public void openVolume() {
		if ((db==null) && (path!=null)) { 
			try {
				db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				// rawQuery calls openVolume again, but db is already set at this point, so that
				// inner call returns at once.
				Cursor cursor = rawQuery("PRAGMA journal_mode = OFF;");
				if (cursor != null)
					cursor.close();
				if (name==null) {
					String infoSelect = "select identifier, name, abbreviation, language, version, type from info";
					cursor = rawQuery(infoSelect, new String[]{});
					cursor.moveToFirst();
					name = cursor.getString(1);
					abbreviation = cursor.getString(2);
					language = cursor.getString(3);
					version = Integer.valueOf(cursor.getString(4));
					switch (Integer.valueOf(cursor.getString(5)))
					{
						case 0:
						case 1:
						default: volumeType = VolumeType.Bible; break;
						case 2: 
							if ((identifier == 1013) || (identifier == 1014))
								volumeType = VolumeType.StudyBible; 
							else
								volumeType = VolumeType.Commentary;
							break;
						case 3: volumeType = VolumeType.StudyBible; break;
                        case 4: volumeType = VolumeType.Devo; break;
					}
					cursor.close();
				}
				
			} catch (Exception e) {
				// On any failure the handle is closed and the path is cleared, so the volume
				// reports as remote from then on and is never retried.
				if (db!=null) db.close();
				Log.d("ReaderApp", "Unable to open volume " + path);
				db = null;
				path = null;
			}
		}
	}
	
	public void closeVolume() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	/**
	 * Returns 0 when the volume is remote, fails to open, or the query yields no row
	 * (SQLiteDoneException). Other SQLite exceptions reach the caller; hasResources and hasVerses
	 * catch them.
	 */
	public long simpleQueryForLong(String query) {
		long result = 0;
		openVolume();
		if (db!=null) {
			try {
				SQLiteStatement statement = db.compileStatement(query);
				result = statement.simpleQueryForLong();
				statement.close();
			} catch (SQLiteDoneException e) {
			}
		}
		return result;
	}

	/**
	 * Returns null when the volume is remote or the query throws; the exception is only printed.
	 */
	public Cursor rawQuery(String query, String [] parameters) {
        openVolume();
		Cursor cursor = null;
		try {
            if (db != null)
                cursor =  db.rawQuery(query, parameters);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;
	}

	public Cursor rawQuery(String query) {
		return rawQuery(query, new String[]{});
	}

    /**
     * Silently does nothing for a remote volume; exceptions from execSQL reach the caller.
     */
    public void execSQL(String query) {
        openVolume();
        if (db != null)
            db.execSQL(query);
        return;
    }

	/**
	 * The language from the info table is overridden for identifier 80 (zh_CN) and identifier 22
	 * (zh_TW).
	 */
	public String getLanguage() {
		String lang = language;
		if (identifier == 80)
			lang = "zh_CN";
		else if (identifier == 22)
			lang = "zh_TW";
		return lang;
	}

	public boolean isRemote() {
		return (path == null);
	}

	public boolean isLocal() {
		return (path != null);
	}

    public int getBookBefore(int book) {
        return 0;
    }
    public int getBookAfter(int book) {
        return 0;
    }
    public int getChaptersInBook(int book) {
        return 0;
    }
    public int getFirstBook() {
        return 0;
    }
    public int getLastBook() {
        return 0;
    }
    public boolean isFirstBook(int book) {
        return false;
    }
    public boolean isLastBook(int book) {
        return false;
    }

}
