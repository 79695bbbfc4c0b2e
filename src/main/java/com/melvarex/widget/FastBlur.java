package com.melvarex.widget;

import android.graphics.Bitmap;

/**
 * Box blur run twice (once across, once down) with running sums, so its cost does not grow with
 * the radius. Plain pixel work: safe to call off the UI thread.
 */
public class FastBlur {

	public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
		Bitmap bitmap = canReuseInBitmap && sentBitmap.isMutable() ? sentBitmap : sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
		if (radius < 1) {
			return bitmap;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int[] pix = new int[w * h];
		bitmap.getPixels(pix, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		blurLines(pix, tmp, w, h, 1, w, radius);
		blurLines(tmp, pix, h, w, w, 1, radius);
		bitmap.setPixels(pix, 0, w, 0, 0, w, h);
		return bitmap;
	}

	/**
	 * Averages each pixel of lineCount lines of length len with its neighbours within radius,
	 * clamping at the edges. step is the distance between pixels of a line, lineStep between lines.
	 */
	private static void blurLines(int[] src, int[] dst, int len, int lineCount, int step, int lineStep, int radius) {
		int div = radius * 2 + 1;
		for (int line = 0; line < lineCount; line++) {
			int base = line * lineStep;
			int a = 0, r = 0, g = 0, b = 0;
			for (int i = -radius; i <= radius; i++) {
				int p = src[base + Math.min(Math.max(i, 0), len - 1) * step];
				a += p >>> 24;
				r += (p >> 16) & 0xff;
				g += (p >> 8) & 0xff;
				b += p & 0xff;
			}
			for (int x = 0; x < len; x++) {
				dst[base + x * step] = ((a / div) << 24) | ((r / div) << 16) | ((g / div) << 8) | (b / div);
				int pOut = src[base + Math.max(x - radius, 0) * step];
				int pIn = src[base + Math.min(x + radius + 1, len - 1) * step];
				a += (pIn >>> 24) - (pOut >>> 24);
				r += ((pIn >> 16) & 0xff) - ((pOut >> 16) & 0xff);
				g += ((pIn >> 8) & 0xff) - ((pOut >> 8) & 0xff);
				b += (pIn & 0xff) - (pOut & 0xff);
			}
		}
	}
}
