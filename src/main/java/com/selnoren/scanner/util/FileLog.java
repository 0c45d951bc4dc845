package com.selnoren.scanner.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Appends time-stamped log lines to one file.
 */
public class FileLog {

	private final File mFile;

	public FileLog(File file) {
		mFile = file;
	}

	public synchronized void write(String tag, String msg) {
		FileWriter w = null;
		try {
			w = new FileWriter(mFile, true);
			w.write(TimeUtil.getCurrentDate() + " " + tag + ": " + msg + "\n");
		} catch (IOException e) {
			// logging must never break the caller
		} finally {
			if (w != null) {
				try {
					w.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
