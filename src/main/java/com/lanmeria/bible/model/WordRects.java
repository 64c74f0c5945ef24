package com.lanmeria.bible.model;

import android.graphics.Rect;
import android.util.SparseArray;

import java.util.ArrayList;

/**
 * Word rectangles of the verses of one page, keyed by verse number (the tag), in content pixels.
 */
public class WordRects {
	private SparseArray<WordRect[]> _rects = new SparseArray<WordRect[]>();

	public boolean hasRectsForTag(int tag) {
		return _rects.get(tag) != null;
	}

	public void setRects(WordRect[] rects, int tag) {
		_rects.put(tag, rects);
	}

	/**
	 * Parses the page's getWordRects(verse) answer, "left,top,width,height|..." in DIPs relative to
	 * the viewport, into content pixels: real pixels plus the page's x offset and scroll.
	 */
	public static WordRect[] arrayFromString(String s, int xOffset, int scrollY) {
		if (s.length() == 0)
			return new WordRect[0];
		String records[] = s.split("\\|");
		WordRect rects[] = new WordRect[records.length];
		for (int i = 0; i < records.length; i++) {
			String v[] = records[i].split(",");
			int left = Integer.parseInt(v[0].trim()), top = Integer.parseInt(v[1].trim());
			int right = left + Integer.parseInt(v[2].trim()), bottom = top + Integer.parseInt(v[3].trim());
			rects[i] = new WordRect(AppSingleton.getRealPixels(left) + xOffset, AppSingleton.getRealPixels(top) + scrollY,
					AppSingleton.getRealPixels(right) + xOffset, AppSingleton.getRealPixels(bottom) + scrollY);
		}
		return rects;
	}

	/**
	 * Rectangles covering words wordBegin..wordEnd (9999 = to the end) of a verse, one per line;
	 * empty when the verse has none. selection (word selection under way) gives the same rectangles.
	 */
	public Rect[] getHighlightRectsForTag(int tag, boolean selection, int wordBegin, int wordEnd) {
		ArrayList<Rect> lines = new ArrayList<Rect>();
		WordRect words[] = _rects.get(tag);
		if (words != null) {
			Rect line = null;
			for (int i = Math.max(wordBegin, 0); i <= Math.min(wordEnd, words.length - 1); i++) {
				Rect r = words[i].rect;
				if (line != null && r.top < line.bottom && r.bottom > line.top)
					line.union(r); // overlaps the line vertically: same line
				else {
					line = new Rect(r);
					lines.add(line);
				}
			}
		}
		return lines.toArray(new Rect[0]);
	}

	/** Index of the word of a verse under content point (x, y), or -1. */
	public int getWordNumberForTag(int tag, int x, int y) {
		WordRect words[] = _rects.get(tag);
		for (int i = 0; words != null && i < words.length; i++)
			if (words[i].rect.contains(x, y))
				return i;
		return -1;
	}
}
