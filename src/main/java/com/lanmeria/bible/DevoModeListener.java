/*
 * Callbacks for resetting a toolbar and navigating to a reference chosen from a drawer.
 */
package com.lanmeria.bible;

import com.lanmeria.bible.model.Reference;

public interface DevoModeListener {
	public void resetToolbar();
	public void navigateToFromDrawer(Reference ref);
}
