package com.zentaro.ui;

import android.graphics.RectF;

/**
 * A class that facilities text sizing utility
 */
public class TextSizeUtils {

	private interface SizeTester {
		/**
		 * 
		 * @param suggestedSize
		 *            Size of text to be tested
		 * @param availableSpace
		 *            available space in which text must fit
		 * @return an integer < 0 if after applying {@code suggestedSize} to
		 *         text, it takes less space than {@code availableSpace}, > 0
		 *         otherwise
		 */
		public int onTestSize(int suggestedSize, RectF availableSpace);
	}

	/**
	 * Searches sizes in [start, end); end itself is never tested. A result of 0 returns at once.
	 * Example start 10, end 20: first mid is 14. If end <= start, start is returned untested.
	 */
	public static int binarySearch(int start, int end, SizeTester sizeTester,
			RectF availableSpace) {
		int lastBest = start;
		int lo = start;
		int hi = end - 1;
		int mid = 0;
		while (lo <= hi) {
			mid = (lo + hi) >>> 1;
			int midValCmp = sizeTester.onTestSize(mid, availableSpace);
			if (midValCmp < 0) {
				lastBest = lo;
				lo = mid + 1;
			} else if (midValCmp > 0) {
				hi = mid - 1;
				lastBest = hi;
			} else {
				return mid;
			}
		}
		// make sure to return last best
		// this is what should always be returned
		return lastBest;

	}
}
