/*
 * Holder pairing a vertical offset with a width and height.
 */
package com.lanmeria.bible.model;

public class ImageInfo {
	public int yOffset;
	public int width, height;

	public ImageInfo(int offset, int w, int h) {
		this.yOffset = offset;
		this.width = w;
		this.height = h;
	}
}
