package com.selnoren.scanner.util;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers. Failures are logged and reported by the return value, never thrown.
 */
public class FileHelper {

	private static final String TAG = "FileHelper";

	/**
	 * Copies the stream into dst (replacing its content) and closes the stream.
	 */
	public static boolean copyFile(InputStream in, File dst) {
		OutputStream out = null;
		try {
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			L.e(TAG, "copyFile " + dst + ": " + e);
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Copies a file, or a folder with everything under it, to dst. Parent folders are created.
	 */
	public static boolean copy(File src, File dst) {
		if (src == null || !src.exists()) {
			return false;
		}
		if (src.isDirectory()) {
			if (!dst.isDirectory() && !dst.mkdirs()) {
				return false;
			}
			boolean ok = true;
			File[] files = src.listFiles();
			if (files != null) {
				for (File f : files) {
					ok &= copy(f, new File(dst, f.getName()));
				}
			}
			return ok;
		}
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		try {
			return copyFile(new FileInputStream(src), dst);
		} catch (IOException e) {
			L.e(TAG, "copy " + src + ": " + e);
			return false;
		}
	}

	/**
	 * Creates the file and its parent folders. Returns the file (also when it already existed),
	 * or null when it cannot be created.
	 */
	public static File createFile(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		try {
			File parent = f.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			if (!f.exists()) {
				f.createNewFile();
			}
		} catch (IOException e) {
			L.e(TAG, "createFile " + path + ": " + e);
			return null;
		}
		return f.exists() ? f : null;
	}

	/**
	 * Deletes a file or a folder with all its content.
	 */
	public static boolean deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return false;
		}
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				deleteDir(f);
			}
		}
		return dir.delete();
	}

	/**
	 * Writes the bitmap as a JPEG to dir/name. Returns the path, or null on failure.
	 */
	public static String saveFile(Bitmap bm, String dir, String name, int quality) {
		File f = createFile(new File(dir, name).getPath());
		if (bm == null || f == null) {
			return null;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			if (bm.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				return f.getAbsolutePath();
			}
		} catch (IOException e) {
			L.e(TAG, "saveFile " + f + ": " + e);
		} finally {
			close(out);
		}
		return null;
	}

	/**
	 * Writes data to dir/name, creating dir if needed. Returns false on failure.
	 */
	public static boolean writeDataToFile(String dir, String name, byte[] data) {
		File f = createFile(new File(dir, name).getPath());
		if (f == null || data == null) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(data);
			return true;
		} catch (IOException e) {
			L.e(TAG, "writeDataToFile " + f + ": " + e);
			return false;
		} finally {
			close(out);
		}
	}

	/** Closes c if it is there; a failure to close is ignored. */
	public static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
