/*
 * Wraps a devotional volume file. Its devotion count is read once at construction by opening and
 * closing the volume. Per-day completion flags are stored as Note rows in the user database, under
 * the negated volume identifier and with position equal to the day number. Day text, dates, titles
 * and cross-reference verses are read from the volume with raw queries, and most lookup failures
 * give null or false instead of throwing.
 */
package com.lanmeria.bible.model;

import android.database.Cursor;
import android.util.Log;

import java.io.File;

public class Devo extends Volume
{
	/**
	 * Number of rows in the devotions table, or 0 if the count query throws.
	 */
	int _days = 0;
	
	public Devo( int indexNumber, File file )
	{
		super( indexNumber, file.getPath());
		initDevo("", "");
	}
	
	public Devo( int indexNumber, File file, String href, String caption )
	{
		super( indexNumber, file.getPath() );
		initDevo(href, caption);
	}	
	
	private void initDevo(String href, String caption)
	{
		// The volume is opened only to count devotions. _days stays 0 if the query fails.
		openVolume();
		
		try
		{
			Cursor cur = rawQuery("select count(*) from devotions", new String[] { } );
			cur.moveToFirst();
			if (cur.isAfterLast() == false)
				_days = cur.getInt(0);
			cur.close();
		}
		catch (Exception e) {}
		
		closeVolume();
	}
	
	public void resetCompleted()
	{
		// Sets label to '0' on every row stored under the negated volume identifier, the parent
		// that the completion notes use.
		AppSingleton.getUserDB().execSQL("update bmnotes set label = '0' where parentID = ?", new String[] { "" + -identifier });		
	}

	public String dateForDay(int day)
	{
		String date = null;
		try
		{
			// day is 1-based, so day 1 gives OFFSET 0 and returns the first item in folder 1. A
			// day past the end leaves date null.
			Cursor cur = rawQuery("SELECT i.caption FROM ResourceItems i, ResourceItemsFolders f WHERE i.id = f.itemID AND f.parentItemID = 1 LIMIT 1 OFFSET ?", new String[] { "" + (day - 1) });
			cur.moveToFirst();
			if (cur.isAfterLast() == false)
				date = cur.getString(0);
			cur.close();
		}
		catch (Exception e) { }
		return date;
	}

	public String titleForDay(int day)
	{
		String title = null;
		try
		{
			Cursor cur = rawQuery("SELECT i.title FROM ResourceItems i, ResourceItemsFolders f WHERE i.id = f.itemID AND f.parentItemID = 1 LIMIT 1 OFFSET ?", new String[] { "" + (day - 1) });
			cur.moveToFirst();
			if (cur.isAfterLast() == false)
				title = cur.getString(0);
			cur.close();
		}
		catch (Exception e) {  }		
		return title;
	}

	public boolean isDevoCompleted(int day)
	{
		boolean complete = false;
		try
		{
			// The note for a day is found by parent -identifier and position day. A title of "1"
			// means completed, while a missing note or any other title means not completed.
			Note nodeDevo	= (Note)StorageNodes.nodeWithParentAndPosition(-identifier, day);
			if (nodeDevo != null && nodeDevo.title.compareTo("1") == 0)
				complete	= true;
		}
		catch (Exception e)	{ Log.d("Lanmeria", "Unable to get devo complete info! (" + e.getMessage() + ")"); }	
		return complete;
	}
	
	public String getBibleVerses(String ref)
	{
		String verses = null;
		
		try
		{
			Cursor cur = rawQuery("SELECT info from verses where reference = ?", new String[] { ref });
			cur.moveToFirst();
			if (cur.isAfterLast() == false)
				verses = cur.getString(0);
			cur.close();
		}
		catch (Exception e) { Log.d("Lanmeria", "Error get xref verses for devo - " + e.getMessage()); }
		
		return verses;
	}
	
	/**
	 * Returns the new state. The first toggle of a day creates its note already marked "1", so it
	 * returns true. A failure while saving returns false.
	 */
	public boolean toggleDevoCompleted(int day)
	{
		boolean complete = false;
		try
		{
			Note nodeDevo	= (Note)StorageNodes.nodeWithParentAndPosition(-identifier, day);
			if (nodeDevo == null)
			{
				nodeDevo	= new Note();
				nodeDevo.parentIdentifier 	= -identifier;
				nodeDevo.position 			= day;
				nodeDevo.title 				= "1";
				nodeDevo.description 		= "";
				nodeDevo.text				= "";
				nodeDevo.save();
				complete	= true;
			}
			else
			{
				if (nodeDevo.title.compareTo("1") == 0)
					nodeDevo.title = "0";
				else
				{
					nodeDevo.title = "1";
					complete	= true;
				}
				nodeDevo.save();
			}
		}
		catch (Exception e)	{ Log.d("Lanmeria", "Unable to toggle devo completed! (" + e.getMessage() + ")"); }
		return complete;
	}
	
	
	public String getDay( int day )
	{
		String html = "Devo not found :(";
		if (! isRemote())
		{
			// The day number is written straight into the SQL, so it matches devotionID exactly.
			// If no row is found, the placeholder text is returned.
			Cursor cur = rawQuery("select text from devotions where devotionID = " + day, new String[] { } );
			if (cur != null)
			{
				if (cur.moveToFirst())
					html = cur.getString(0);
				cur.close();
			}
		}
		return html;
	}
}
