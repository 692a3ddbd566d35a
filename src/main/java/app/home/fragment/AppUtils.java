/*
 * Small static helpers: whether a package is installed, and a count of seconds widened to a float.
 */
package app.home.fragment;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {
    /** "Home" while the home feed shows. */
    public static String currentScreen = "";

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * becomes false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static float getTotalVideoLength(long seconds) {
        return (float) seconds;
    }
}
