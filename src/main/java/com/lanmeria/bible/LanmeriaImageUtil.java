package com.lanmeria.bible;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

public class LanmeriaImageUtil {
	
	static public Bitmap sizePageImage(Bitmap bitmap) {
		
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		final int bytes = 4;
		final int byteskip = bytes * width;
		
	    byte[] buffer = new byte[width * height * bytes];
	    ByteBuffer bb = ByteBuffer.wrap(buffer);
	    bitmap.copyPixelsToBuffer(bb);

		int count = 0;
		
		// Scan rows from the bottom up, counting the rows whose pixels all have equal channel bytes
		// (blank) and stopping at the first row with a pixel whose channel bytes differ
		for (int h = height - 1; h >= 0; h--) {
			boolean stop = false;
			int byteOffset = byteskip * h;
			for (int ii = 0; ii < width; ii++) {
				if (	buffer[byteOffset + 0] != buffer[byteOffset + 1] ||
						buffer[byteOffset + 1] != buffer[byteOffset + 2] ||
						buffer[byteOffset + 2] != buffer[byteOffset + 3]) {
					stop = true;
					break;
				}
				byteOffset += bytes;
			}
			if (stop) {
				break;
			}
			count++;
		}
		
		Bitmap result = null;
		
		Log.d("Lanmeria", "image height is " + height + " and count is " + count);
		
		if (count < height) {
			result = Bitmap.createBitmap(bitmap, 0, 0, width, height - count);
		}
		return result;
	}
}
