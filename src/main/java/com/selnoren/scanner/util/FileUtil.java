/*
 * Reading never throws to the caller, and writing silently skips when storage or the file is
 * unavailable. Every write stamps the current time, so the week check on the next read compares
 * against the moment of the last write.
 */
package com.selnoren.scanner.util;

import com.selnoren.scanner.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps the scanned-card counts in a file on external storage, so they outlive a reinstall. The
 * file holds one line "total,thisWeek,writtenAtMillis"; a count from an earlier week is read as 0.
 */
public class FileUtil {

	private static final String TAG = "FileUtil";

	private static File sumupFile() {
		return new File(Constants.SELNOREN_ROOT_DIR, Constants.USED_INFO);
	}

	/**
	 * Never null: a missing or unreadable file gives zero counts.
	 */
	public static ContactScanner.KokContactsSumup getKokContactSumupFromSdCard() {
		ContactScanner.KokContactsSumup sumup = new ContactScanner.KokContactsSumup(0, 0);
		File f = sumupFile();
		// Unmounted storage, or a path that is not a regular file, gives zero counts.
		if (!Env.isSdCardAvailable() || !f.isFile()) {
			return sumup;
		}
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader(f));
			String line = reader.readLine();
			// A null first line (an empty file) becomes zero parts. Anything other than exactly
			// three comma-separated fields keeps both counts at zero; for example, "12,3" reads as
			// 0,0.
			String[] parts = line == null ? new String[0] : line.trim().split(",");
			if (parts.length == 3) {
				sumup.TotalNumber = Integer.parseInt(parts[0]);
				// The total is parsed first and the stamp is checked before the weekly count. So
				// "12,3,abc" still gives total 12 and week 0 through the NumberFormatException
				// branch.
				if (TimeUtil.isTimeInThisWeek(Long.parseLong(parts[2]))) {
					sumup.NumberOfThisWeek = Integer.parseInt(parts[1]);
				}
			}
		} catch (IOException e) {
			L.e(TAG, "read " + f + ": " + e);
		} catch (NumberFormatException e) {
			L.e(TAG, "bad content in " + f);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
		return sumup;
	}

	public static void writeKokConatctSumupToSdCard(ContactScanner.KokContactsSumup sumup) {
		if (sumup == null || !Env.isSdCardAvailable()) {
			return;
		}
		File f = FileHelper.createFile(sumupFile().getPath());
		if (f == null) {
			return;
		}
		FileWriter writer = null;
		try {
			// Without the append flag, the single line is replaced on each write.
			writer = new FileWriter(f);
			writer.write(sumup.TotalNumber + "," + sumup.NumberOfThisWeek + ","
					+ System.currentTimeMillis() + "\n");
		} catch (IOException e) {
			L.e(TAG, "write " + f + ": " + e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
