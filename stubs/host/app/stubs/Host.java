// The app's host for the start and the tests: Robolectric, doing what a device would do (BUILD-NOTES.md),
// with the app's API setting pointed at the stand-in server started on this machine.
package app.stubs;

import android.os.Environment;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import app.home.fragment.AppPrefs;
import app.home.fragment.HomeFragment;
import app.home.fragment.HomeVideoFragment;

import static org.robolectric.Shadows.shadowOf;

public final class Host {
    public static ApiServer server;

    /** Starts the API stand-in, points the app at it and launches MainMenuActivity. */
    public static ActivityController<MainMenuActivity> start() throws IOException {
        server = ApiServer.start();
        AppPrefs.prefs.edit().putString("api_base", server.baseUrl()).commit();
        // On a device the public folders lie in the external storage directory; Robolectric keeps them apart.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        Robolectric.setupContentProvider(PicassoProvider.class, "com.belretro.tikitlite.com.squareup.picasso");
        return Robolectric.buildActivity(MainMenuActivity.class).setup();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static HomeFragment home(MainMenuActivity activity) {
        return (HomeFragment) activity.getSupportFragmentManager().findFragmentById(com.belretro.tikitlite.R.id.main_container);
    }

    /** The resumed feed page the pager stands on, or null. */
    public static HomeVideoFragment currentPage(MainMenuActivity activity) {
        HomeFragment home = home(activity);
        if (home == null || home.pagerAdapter == null || !home.pagerAdapter.isAdded()) {
            return null;
        }
        for (Fragment f : home.pagerAdapter.getChildFragmentManager().getFragments()) {
            if (f instanceof HomeVideoFragment && f.isResumed() && ((HomeVideoFragment) f).viewHolder != null
                    && ((HomeVideoFragment) f).pagePosition == home.viewPager.getCurrentItem()) {
                return (HomeVideoFragment) f;
            }
        }
        return null;
    }

    public static void stop() {
        if (server != null) {
            server.stop();
        }
    }
}
