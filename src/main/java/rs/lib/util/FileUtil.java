/*
 * Copies one file onto another and deletes a folder tree.
 */
package rs.lib.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

	public static void copy(File source, File target) throws IOException {
		// try-with-resources closes both streams even when a read or write throws.
		try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		}
	}

	/**
	 * Deletes the folder with all it holds.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				if (child.isDirectory()) deleteDir(child);
				else child.delete();
			}
		}
		// Children go first because delete fails on a non-empty folder; the result reports only
		// this folder's own delete.
		return dir.delete();
	}
}
