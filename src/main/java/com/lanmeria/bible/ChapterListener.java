package com.lanmeria.bible;

import com.lanmeria.bible.model.MarginNote;
import com.lanmeria.bible.model.Reference;

/**
 * Callbacks for the chapter view: speech control, verse selection and highlights, margin notes and
 * bookmarks.
 */
public interface ChapterListener {

	/*
	 * Speech interface
	 * Speaking isn't really part of the document - it should get its own
	 * delegate protocol
	 */
	public void pauseSpeaking();

	public void stopSpeaking();

	public void speakText(int startVerse, boolean useRightPane);

	public void setVerseSpeaking(int verse);

	public int getVerseSpeaking();

	public void setHighlight(int highlightID);

	public void clearSelections();

	public void clearSelectedHighlights();

	public String getSelectedBookChapterVerseLabel();
	
	//returns the selected verses for copying, sharing, etc
	public String getSelectedVerses(boolean shortBookNames,boolean bibleVersion,boolean numberedVerses,boolean newLine);

	public Reference getLastSelectedReference();

	public int getMaxChapterVerse();

	public void drawMarginNote(MarginNote note);

	public boolean isLoaded();

	public void createBookmark();

	public void deleteMarginNote(long noteGuid);

	/*
	 * asks whether there are selections available
	 */
	public boolean selectionsAvailable();

	public String coalescedSelections();

	public void redrawHighlightForVerse(int verse);

	public boolean isEndChapter();

}
