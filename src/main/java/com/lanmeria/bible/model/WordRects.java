package com.lanmeria.bible.model;

import android.graphics.Rect;
import android.util.SparseArray;

/**
 * Word rectangles of the verses of one page, keyed by verse number (the tag).
 */
public class WordRects {
	private SparseArray<WordRect[]> _rects = new SparseArray<WordRect[]>();

	public boolean hasRectsForTag(int tag) {
		return _rects.get(tag) != null;
	}

	public void setRects(WordRect[] rects, int tag) {
		_rects.put(tag, rects);
	}

	public static WordRect[] arrayFromString(String s, int xOffset, int scrollY) {
		return new WordRect[0];
	}

	public Rect[] getHighlightRectsForTag(int tag, boolean selection, int wordBegin, int wordEnd) {
		return new Rect[0];
	}

	public int getWordNumberForTag(int tag, int x, int y) {
		return -1;
	}
}
