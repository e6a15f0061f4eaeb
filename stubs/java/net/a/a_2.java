/*
 * Stand-in for the obfuscated decoder of the strings the app hides: it decodes nothing and always
 * fails, so the caller gets no value.
 */
package net.a;

import java.io.IOException;

public class a_2 {

	public static byte[] a(String s) throws IOException {
		throw new IOException("not decoded");
	}
}
