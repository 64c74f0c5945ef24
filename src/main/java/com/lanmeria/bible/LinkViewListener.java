/*
 * Callbacks for LinkView: it supplies the current item and receives navigation, completion status
 * and, as scrollComplete's argument, a verse number.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.Reference;
import com.lanmeria.bible.model.ResourceItem;

public interface LinkViewListener {

	public boolean needScrollNotices();
	public void scrollComplete(int y);
	public void modeNavigateTo(Reference ref);
	public void devoStatus(boolean status);
	public ResourceItem getItem();
	
}
