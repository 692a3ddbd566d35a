package app.home.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

/**
 * Lays the window out for the full-screen feed: content under a transparent status bar.
 */
public class ToolbarHelper {

    public ToolbarHelper(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
}
