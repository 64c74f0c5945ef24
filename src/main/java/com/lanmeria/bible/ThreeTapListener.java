package com.lanmeria.bible;

import com.lanmeria.bible.model.Reference;

// Used for 3 tap notifying the application of book chapter verse selection
public interface ThreeTapListener {
	public void navigateTo(Reference ref);
}
