/*
 * Checks that LanmeriaImageUtil.sizePageImage trims a page bitmap to end at its last row holding a
 * dark pixel, and keeps the blank rows above the text.
 */
package com.lanmeria.bible;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.graphics.Bitmap;
import android.graphics.Color;

@RunWith(RobolectricTestRunner.class)
public class LanmeriaImageUtilTest {
	/** A white page image of 10 rows with black text on rows from..to. */
	static Bitmap page(int from, int to) {
		Bitmap b = Bitmap.createBitmap(4, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.WHITE);
		for (int y = from; y <= to; y++)
			b.setPixel(1, y, Color.BLACK);
		return b;
	}

	@Test
	public void sizingDropsTheBlankRowsBelowTheText() {
		// Text on rows 2..5 keeps rows 0..5, so the height is 6; the blank rows 0 and 1 stay.
		assertEquals(6, LanmeriaImageUtil.sizePageImage(page(2, 5)).getHeight());
		assertEquals(10, LanmeriaImageUtil.sizePageImage(page(4, 9)).getHeight());
	}
}
