/*
 * Single callback through which an implementer is handed a drawer width to apply.
 */
package com.lanmeria.bible;

public interface TabListener {
	void setDrawerWidth(int width);
}
