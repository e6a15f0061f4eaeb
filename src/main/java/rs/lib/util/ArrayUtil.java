/*
 * Linear search of an array using RsUtil.equal; a null array holds nothing.
 */
package rs.lib.util;

public class ArrayUtil {

	public static boolean contains(Object[] array, Object value) {
		if (array == null) return false;
		for (Object o : array) {
			if (RsUtil.equal(o, value)) return true;
		}
		return false;
	}
}
