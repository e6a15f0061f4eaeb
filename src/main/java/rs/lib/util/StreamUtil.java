package rs.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtil {

	/**
	 * The whole stream as UTF-8 text, or null when it can't be read.
	 */
	public static String readString(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		try {
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// The bytes are decoded once at the end, so a multibyte character split across two
			// reads stays whole.
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}
}
