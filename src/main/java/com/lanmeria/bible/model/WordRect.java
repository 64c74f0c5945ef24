package com.lanmeria.bible.model;

import android.graphics.Rect;

/**
 * One word's rectangle on the page, in content pixels (android.graphics.Rect is final, so it is held).
 */
public class WordRect {
	public final Rect rect;

	public WordRect(int left, int top, int right, int bottom) {
		rect = new Rect(left, top, right, bottom);
	}
}
