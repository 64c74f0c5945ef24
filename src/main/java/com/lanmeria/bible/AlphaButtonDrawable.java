package com.lanmeria.bible;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * The pressed state of an image button that has no pressed image: the same bitmap, half
 * transparent.
 */
public class AlphaButtonDrawable extends BitmapDrawable {

	public AlphaButtonDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
		setAlpha(128);
	}
}
