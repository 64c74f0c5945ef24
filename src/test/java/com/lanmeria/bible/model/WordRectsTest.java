/*
 * Checks how WordRects turns word boxes given in DIPs into pixel rectangles at xhdpi, shifted by
 * the page offset and scroll. It merges the words of one line into a single highlight and finds
 * which word of a tag lies under a point.
 */
package com.lanmeria.bible.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class WordRectsTest {
	@Test
	public void wordRectanglesForAWordRangeAndAPoint() {
		AppSingleton.init(RuntimeEnvironment.getApplication()); // 2 pixels a DIP
		WordRects wr = new WordRects();
		// three words: two on the first line, one on the next; page x offset 5 px, scrolled 100 px
		wr.setRects(WordRects.arrayFromString("10,20,30,10|45,20,20,10|10,40,25,10", 5, 100), 3);
		wr.setRects(WordRects.arrayFromString("", 5, 100), 4);

		Rect lines[] = wr.getHighlightRectsForTag(3, false, 0, 9999);
		assertEquals(2, lines.length);
		// Each coordinate is doubled, then the offset or scroll is added: word 0 starts at
		// 10*2+5=25, 20*2+100=140; word 1 ends at (45+20)*2+5=135, so one rectangle spans both.
		assertEquals(new Rect(25, 140, 135, 160), lines[0]);
		assertEquals(new Rect(25, 180, 75, 200), lines[1]);
		lines = wr.getHighlightRectsForTag(3, true, 1, 1);
		assertEquals(1, lines.length);
		assertEquals(new Rect(95, 140, 135, 160), lines[0]);
		assertEquals(0, wr.getHighlightRectsForTag(4, false, 0, 9999).length);
		assertEquals(0, wr.getHighlightRectsForTag(5, false, 0, 9999).length);

		assertEquals(1, wr.getWordNumberForTag(3, 100, 150));
		assertEquals(2, wr.getWordNumberForTag(3, 30, 190));
		// Word 0 ends at x 85 and word 1 starts at 95.
		assertEquals(-1, wr.getWordNumberForTag(3, 90, 150)); // between the words
		assertEquals(-1, wr.getWordNumberForTag(5, 30, 190));
	}
}
