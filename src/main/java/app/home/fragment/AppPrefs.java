/*
 * Static app-wide settings. init must run before prefs or videoDir are read, because ApiClient and
 * the fragments read prefs directly.
 */
package app.home.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class AppPrefs {
    public static SharedPreferences prefs;
    /** The public Downloads folder saved videos go to, ending in "/". */
    public static String videoDir;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the Downloads folder if it is missing, so files can be written under videoDir.
        dir.mkdirs();
        videoDir = dir.getAbsolutePath() + "/";
    }
}
