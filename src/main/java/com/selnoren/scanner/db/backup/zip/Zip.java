package com.selnoren.scanner.db.backup.zip;

import com.selnoren.scanner.util.L;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zips the card pictures for a backup and puts them back on restore. Each entry is named after the
 * file's absolute path (without the leading '/'), so unzipping into "/" restores every picture to
 * the place it was taken from.
 */
public class Zip {

	private static final String TAG = "Zip";

	/**
	 * Writes the given files into zipFile; files that don't exist (or aren't plain files) are
	 * skipped. Returns false if the archive could not be written.
	 */
	public static boolean zip(File[] files, File zipFile) {
		ZipOutputStream out = null;
		byte[] buf = new byte[8192];
		try {
			File parent = zipFile.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)));
			for (File f : files) {
				if (f == null || !f.isFile()) {
					continue;
				}
				String name = f.getAbsolutePath();
				while (name.startsWith("/")) {
					name = name.substring(1);
				}
				out.putNextEntry(new ZipEntry(name));
				InputStream in = new BufferedInputStream(new FileInputStream(f));
				try {
					copy(in, out, buf);
				} finally {
					in.close();
				}
				out.closeEntry();
			}
			out.close();
			return true;
		} catch (IOException e) {
			L.e(TAG, "zip " + zipFile + ": " + e);
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Extracts zipFile under destDir, creating folders as needed. Entries that would land outside
	 * destDir are skipped. Returns false if the archive could not be read.
	 */
	public static boolean unzip(File zipFile, File destDir) {
		ZipInputStream in = null;
		byte[] buf = new byte[8192];
		try {
			String root = destDir.getCanonicalPath();
			String rootPrefix = root.endsWith(File.separator) ? root : root + File.separator;
			in = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(destDir, entry.getName());
				String path = target.getCanonicalPath();
				if (!path.startsWith(rootPrefix)) {
					L.e(TAG, "skip entry outside " + root + ": " + entry.getName());
					continue;
				}
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				File parent = target.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				OutputStream out = new BufferedOutputStream(new FileOutputStream(target));
				try {
					copy(in, out, buf);
				} finally {
					out.close();
				}
			}
			return true;
		} catch (IOException e) {
			L.e(TAG, "unzip " + zipFile + ": " + e);
			return false;
		} finally {
			close(in);
		}
	}

	private static void copy(InputStream in, OutputStream out, byte[] buf) throws IOException {
		int n;
		while ((n = in.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}
}
