/*
 * Tells whether a package is installed by asking the package manager for its info.
 */
package rs.lib.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AndroidUtil {

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
