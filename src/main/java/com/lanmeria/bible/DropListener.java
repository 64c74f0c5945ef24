/*
 * Callback for a dragged list item moving from one position to another.
 */
package com.lanmeria.bible;

import android.widget.ListView;

public interface DropListener {
	void onDrop(ListView listView, int from, int to);
}
