/*
 * Host callbacks reached by casting a view's context to this type, as Search does, so whatever
 * activity hosts those views must implement it or the cast throws.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;

/**
 * Calls the chapter views and the drawers make on the main reading screen (MainActivity).
 */
public interface ModeListener {
	/**
	 * Search passes xrefNum 0 and clearChapters true, both for a tapped SearchResult and for a
	 * spoken reference.
	 */
	public void navigateTo(Reference ref, int xrefNum, boolean clearChapters);
	public void navigateToFromDrawer(Reference ref);
	public void showSettings();
	public void stopSpeaking();
	public void showBrandingDrawerTab(boolean visible);
	public ChapterListener getCurrentChapter();
	public boolean closeDrawer();
	public boolean contentTabOpen();
	public void checkChapters();
	public void updatedContent();
	public void openBrandingDrawer(int tab, ResourceItem item);
	public boolean studyNotesTabOpen();
	public void syncStudyNotes(int verse);
	public boolean isDrawerOpen();
	public int getPageWidth();
	public void speakText(String text, String language);
	public void syncBible(int verse);
}
