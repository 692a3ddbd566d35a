package app.home.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.belretro.tikitlite.R;
import com.belretro.tikitlite.indian.Gif.GifEditorActivity;
import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.stubs.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow applies to every test here, so no media scan ever reaches a real scanner.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareActionsTest.ShadowScanner.class)
public class ShareActionsTest {
    private MainMenuActivity activity;

    /** The device's media scanner: completes each scan with the path. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes, MediaScannerConnection.OnScanCompletedListener callback) {
            // The callback runs synchronously inside scanFile and reports only the first path, so
            // code waiting on the scan goes on during the same call.
            callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])));
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = Host.start().get();
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        // Every test taps views on the current page, so setup waits until the pager has a resumed
        // page with its view holder bound.
        Host.waitFor(() -> Host.currentPage(activity) != null);
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * A sheet being dismissed, or one without a view, is skipped, so a closed sheet counts as no
     * sheet.
     */
    private static VideoActionSheet sheet(HomeFragment home) {
        for (Fragment fragment : home.getChildFragmentManager().getFragments()) {
            if (fragment instanceof VideoActionSheet && fragment.getView() != null && !fragment.isRemoving()) {
                return (VideoActionSheet) fragment;
            }
        }
        return null;
    }

    /** Taps share twice (ad attempt, then the sheet) and taps the action's row. */
    private void act(String action) {
        HomeFragment home = Host.home(activity);
        Host.currentPage(activity).requireView().findViewById(R.id.shared_layout).performClick();
        // The first tap only sets adShown and opens no sheet, so the second tap is needed to reach
        // the rows.
        Host.waitFor(() -> home.adShown);
        Host.currentPage(activity).requireView().findViewById(R.id.shared_layout).performClick();
        Host.waitFor(() -> sheet(home) != null);
        sheet(home).requireView().findViewWithTag(action).performClick();
    }

    /** Waits for ffmpeg: up to two minutes. */
    private static void waitLong(BooleanSupplier condition) {
        // With i running from 0 to 11 there are twelve tries of Host.waitFor's 10-second limit,
        // about 120 s in all, and only the last timeout is rethrown.
        for (int i = 0; ; i++) {
            try {
                Host.waitFor(condition);
                return;
            } catch (AssertionError e) {
                if (i == 11) throw e;
            }
        }
    }

    private static boolean toast(String text) {
        return ShadowToast.showedToast(text);
    }

    @Test
    public void shareTapsAlternateAdAndSheetWithoutDeleteOnOthersVideo() {
        HomeFragment home = Host.home(activity);
        View share = Host.currentPage(activity).requireView().findViewById(R.id.shared_layout);
        share.performClick();
        Host.waitFor(() -> home.adShown);
        // The ad tap must not open the sheet as well.
        assertNull(sheet(home));
        share.performClick();
        Host.waitFor(() -> sheet(home) != null);
        ViewGroup rows = (ViewGroup) sheet(home).requireView();
        List<Object> tags = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) tags.add(rows.getChildAt(i).getTag());
        // The expected rows have no "delete"; the delete test sets u_id to u2 before it taps that
        // row.
        assertEquals(List.of("save", "gifedit", "whatsApp", "Facebook", "Messanger", "Instagram", "report"), tags);
    }

    @Test
    public void saveWritesVideoWithProgressAndRecordsItOnce() {
        act("save");
        waitLong(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Saved to "));
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertFalse(download.isShowing());
        assertTrue(download.getProgress() > 0);
        // For a toast of "Saved to /x/Movies" this gives "/x/Movies/v1.mp4", which must be a
        // non-empty file and the path VideoStorage recorded for v1.
        String path = ShadowToast.getTextOfLatestToast().toString().substring("Saved to ".length()) + "/v1.mp4";
        assertTrue(new File(path).length() > 0);
        assertEquals(path, new VideoStorage(activity).getPath("v1"));
        act("save");
        // This is asserted with no wait, so the second save must toast during the click and open
        // no new progress dialog.
        assertTrue(toast("Video Downloaded"));
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void saveFailureShowsFailToDownload() {
        // Appending a folder that does not exist makes the write fail, so the test expects a
        // failure toast, a closed dialog and no recorded path.
        AppPrefs.videoDir = AppPrefs.videoDir + "missing/";
        act("save");
        waitLong(() -> toast("Fail to Download"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(new VideoStorage(activity).exists("v1"));
    }

    @Test
    public void gifEditOpensSavedFileDownloadingFirstWhenMissing() {
        String path = AppPrefs.videoDir + "v1.mp4";
        act("gifedit");
        waitLong(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent it returns, so the read after the second tap
        // sees the second start.
        Intent first = shadowOf(activity).getNextStartedActivity();
        assertEquals(GifEditorActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(path, first.getStringExtra("videoPath"));
        assertTrue(new File(path).length() > 0);
        act("gifedit");
        // The file already exists, so this start is expected at once, with no wait.
        assertEquals(path, shadowOf(activity).getNextStartedActivity().getStringExtra("videoPath"));
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void shareSendsFileToInstalledAppDownloadingFirst() {
        act("whatsApp");
        // With no app installed, the tap ends in a toast and no activity is started.
        waitLong(() -> toast("App Not Available."));
        assertNull(shadowOf(activity).getNextStartedActivity());
        install("com.whatsapp");
        install("com.facebook.lite");
        install("com.facebook.orca");
        String[][] targets = {{"whatsApp", "com.whatsapp"}, {"Facebook", "com.facebook.lite"},
                {"Messanger", "com.facebook.orca"}, {"Instagram", "com.instagram.android"}, {"Facebook", "com.facebook.katana"}};
        for (String[] target : targets) {
            if (target[1].equals("com.facebook.katana")) install(target[1]);
            act(target[0]);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            // Instagram is never installed here, yet its send is expected wrapped in a chooser
            // whose inner intent carries the package.
            if (target[0].equals("Instagram")) {
                assertEquals(Intent.ACTION_CHOOSER, sent.getAction());
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(target[1], sent.getPackage());
            assertEquals(Uri.parse("content://com.belretro.tikitlite.fileprovider/videos/v1.mp4"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void deleteRemovesOwnVideoAndShowsNext() {
        // The server deletes a video only for its uploader, so the stored user id is set to u2
        // before tapping delete.
        AppPrefs.prefs.edit().putString("u_id", "u2").commit();
        act("delete");
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        Host.waitFor(() -> !Host.server.hasVideo("v1") && !progress.isShowing());
        // After the deletion the pager must move on to v2, whose page shows carol, and v2 must
        // lead the feed list.
        Host.waitFor(() -> Host.currentPage(activity) != null && Host.currentPage(activity).videoItem.id.equals("v2"));
        assertEquals("carol", Host.currentPage(activity).viewHolder.usernameText.getText().toString());
        assertEquals("v2", activity.homeController.getFeedState().getVideoList().get(0).id);
    }
}
