package com.selnoren.scanner.util;

/**
 * Scanned-card counting for the free-use limit.
 */
public class ContactScanner {

	/**
	 * Number of cards scanned in total and in the current week.
	 */
	public static class KokContactsSumup {
		public int TotalNumber;
		public int NumberOfThisWeek;

		public KokContactsSumup() {
		}

		public KokContactsSumup(int total, int thisWeek) {
			TotalNumber = total;
			NumberOfThisWeek = thisWeek;
		}

		/**
		 * One more card scanned: both counts go up by one.
		 */
		public void increment() {
			TotalNumber++;
			NumberOfThisWeek++;
		}
	}
}
