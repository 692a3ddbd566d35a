/*
 * Keeps the application context statically for code that has none at hand; it is null until
 * setContext runs.
 */
package app.home.fragment;

import android.content.Context;

public class AppContextHolder {
    private static Context context;

    public static void setContext(Context appContext) {
        context = appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
