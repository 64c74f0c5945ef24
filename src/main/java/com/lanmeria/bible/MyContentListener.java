package com.lanmeria.bible;

/**
 * Calls the note editor makes on the My Content drawer (MyContentFragment).
 */
public interface MyContentListener {
	public void resetAdapter(boolean restorePosition);
	public void hideKeyboard();
	public boolean closeDrawer();
	public boolean isContentDrawerOpen();
}
