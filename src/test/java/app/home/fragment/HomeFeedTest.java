/*
 * Robolectric tests that drive the home feed through MainMenuActivity and its HomeFragment, with
 * Host supplying the server and a polling wait. Each test that needs the feed calls start, which
 * launches the activity and waits until the feed holds exactly v1 and v2. Helpers then read ids
 * from the controller's feed state, move the pager, drag the refresh layout, and check tab
 * colours. The tests cover page binding, paging until no video is left, the following tab's login
 * gate, refresh, the upload row, the ad cadence, error messages and count formatting.
 */
package app.home.fragment;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belretro.tikitlite.indian.Accounts.Login_A;
import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;
import com.belretro.tikitlite.indian.Services.Upload_Service;
import com.belretro.tikitlite.indian.simpleClasses.TicTic;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.stubs.Host;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The home feed's jobs, through MainMenuActivity against the API stand-in (stubs/host). */
@RunWith(RobolectricTestRunner.class)
public class HomeFeedTest {
    /**
     * Set by start; formatCount needs no activity, and there it stays null.
     */
    private MainMenuActivity activity;
    private HomeFragment home;

    @After
    public void tearDown() {
        Host.stop();
    }

    /** Launches the app; the first answer (v1) and the ask made standing on its last page (v2) arrive. */
    private void start() throws Exception {
        activity = Host.start().get();
        home = Host.home(activity);
        // The wait is on the exact list, not its size, so a duplicated, reordered or missing video
        // keeps the wait going until it times out.
        Host.waitFor(() -> feed().equals(List.of("v1", "v2")));
    }

    private List<String> feed() {
        List<String> ids = new ArrayList<>();
        // Ids come from the controller's feed state rather than from views, so the checks see the
        // list even for pages that are not attached.
        for (VideoItem item : activity.homeController.getFeedState().getVideoList()) ids.add(item.id);
        return ids;
    }

    /** Waits for the pager to stand on the given video, and checks no page shows a video the feed lost. */
    private HomeVideoFragment.VideoViewHolder page(String videoId) {
        // Both the null case and the id are checked, because during a page change the current page
        // can be missing or can still be the old one.
        Host.waitFor(() -> Host.currentPage(activity) != null && Host.currentPage(activity).videoItem.id.equals(videoId));
        // Every fragment still attached to the pager adapter must hold a video that is in the
        // feed, so a page left over from a replaced feed fails here; each fragment is cast to
        // HomeVideoFragment.
        for (Fragment f : home.pagerAdapter.getChildFragmentManager().getFragments()) {
            assertTrue(feed().contains(((HomeVideoFragment) f).videoItem.id));
        }
        return Host.currentPage(activity).viewHolder;
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private void select(int position) {
        // The wait for enough videos comes first, because the pager clamps setCurrentItem to its
        // last existing page; passing false skips the smooth scroll, so the selection takes effect
        // at once.
        Host.waitFor(() -> feed().size() > position);
        home.viewPager.setCurrentItem(position, false);
    }

    /**
     * Drags the feed down by hand. Robolectric never draws the spinner's animation, so the test
     * ends it, as the last frame on a device does; its end starts the refresh.
     */
    private void pull() throws Exception {
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Each event comes 50 ms after the one before and 200 px lower, so y runs 10, 210,
            // 410, 610; the next assertion checks that this drag was long enough to start
            // refreshing.
            home.swipeRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, actions[i], 100, 10 + 200 * i, 0));
        }
        assertTrue(home.swipeRefresh.isRefreshing());
        // Advances 200 ms of main-looper time so that the work posted by the release runs before
        // the spinner's end is forced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // onAnimationEnd is protected on View, so it is reached by reflection and called on every
        // ImageView child of the refresh layout, which is where the spinner sits.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < home.swipeRefresh.getChildCount(); i++) {
            if (home.swipeRefresh.getChildAt(i) instanceof ImageView) end.invoke(home.swipeRefresh.getChildAt(i));
        }
    }

    /**
     * The selected tab's colour is expected to be Color.WHITE and the other tab's 0xFF9E9E9E,
     * compared as the ARGB ints that getCurrentTextColor returns.
     */
    private void assertTabs(String feedType, int following, int related) {
        assertEquals(feedType, home.feedType);
        assertEquals(following, home.followingButton.getCurrentTextColor());
        assertEquals(related, home.relatedButton.getCurrentTextColor());
    }

    @Test
    public void relatedFeedOnStartShowsEachPage() throws Exception {
        start();
        HomeVideoFragment.VideoViewHolder v = page("v1");
        assertEquals("bob", text(v.usernameText));
        assertEquals("Summer Vibes", text(v.soundNameText));
        assertEquals("Sunset ride #travel #bike", text(v.descriptionText));
        assertEquals(View.VISIBLE, v.descriptionText.getVisibility());
        assertEquals("3", text(v.likeCountText));
        assertEquals("2", text(v.commentCountText));
        assertEquals(View.VISIBLE, v.verifiedBadge.getVisibility());
        // Picasso's success callback hands the loaded picture on to the sound disc.
        Host.waitFor(() -> v.soundImage.getDrawable() == v.userPic.getDrawable());
        assertTrue(v.userPic.getDrawable() instanceof BitmapDrawable);
        HomeVideoFragment first = Host.currentPage(activity);
        String url = Host.server.baseUrl() + "media/v1.mp4";
        // The page's player must use the application's cache, and the media URL must later show up
        // among the cache keys, which shows the bytes went through it.
        assertSame(TicTic.simpleCache, first.videoCache);
        assertEquals(url, first.player.getCurrentMediaItem().playbackProperties.uri.toString());
        Host.waitFor(() -> TicTic.simpleCache.getKeys().contains(url));

        select(1);
        HomeVideoFragment.VideoViewHolder w = page("v2");
        assertEquals("carol", text(w.usernameText));
        assertEquals("original sound - Carol White", text(w.soundNameText));
        assertEquals("0", text(w.commentCountText));
        assertEquals(View.GONE, w.verifiedBadge.getVisibility());
        // v3 is passed on the way to v4; each select waits until the feed is long enough.
        select(2);
        select(3);
        assertEquals(View.GONE, page("v4").descriptionText.getVisibility());
    }

    @Test
    public void lastPageAsksForTheNextVideoUntilNoneIsLeft() throws Exception {
        start();
        String[] names = {"bob", "carol", "dan", "alice", "bob"};
        for (int i = 1; i < names.length; i++) {
            select(i);
            assertEquals(names[i], text(page("v" + (i + 1)).usernameText));
        }
        // Standing on v5, the last video: the stand-in answers an empty list and the tab label flips.
        Host.waitFor(() -> home.feedType.equals("following"));
        assertTabs("following", Color.WHITE, 0xFF9E9E9E);
        // The empty answer adds nothing, so the feed stays at the five videos.
        assertEquals(List.of("v1", "v2", "v3", "v4", "v5"), feed());
    }

    @Test
    public void followingTabNeedsLoginAndHoldsFollowedUploadersOnly() throws Exception {
        start();
        home.followingButton.performClick();
        assertEquals(Login_A.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("related", home.feedType);

        // Marks user u1 as signed in, so the second click switches to the following feed instead
        // of asking to sign in.
        AppPrefs.prefs.edit().putBoolean("is_login", true).putString("u_id", "u1").commit();
        home.followingButton.performClick();
        // u1 follows u4 only, so v3 alone; the ask made on its page comes back empty and flips the label.
        assertEquals("dan", text(page("v3").usernameText));
        Host.waitFor(() -> home.feedType.equals("related"));
        assertEquals(List.of("v3"), feed());

        home.relatedButton.performClick();
        // The related feed goes on where this device left it (v1, v2 served): v3, then v4 of u1.
        Host.waitFor(() -> feed().equals(List.of("v3", "v4")));
        assertTabs("related", 0xFF9E9E9E, Color.WHITE);
        select(1);
        assertEquals("alice", text(page("v4").usernameText));
    }

    @Test
    public void pullToRefreshReloadsFromTheStandIn() throws Exception {
        start();
        page("v1");
        pull();
        Host.waitFor(() -> feed().equals(List.of("v3", "v4")) && !home.swipeRefresh.isRefreshing());
        assertEquals("dan", text(page("v3").usernameText));
    }

    @Test
    public void uploadRowShowsOnlyWhileTheUploadServiceRuns() throws Exception {
        start();
        String thumb = Path.of("target/stub-media/u1.png").toAbsolutePath().toString();
        AppPrefs.prefs.edit().putString("uploading_video_thumb", thumb).commit();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, Upload_Service.class);
        ActivityManager manager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

        shadowOf(manager).setServices(List.of(running));
        // startCommand sends the uploadVideo broadcast; destroy sends it again later, after the
        // service list has been emptied.
        ServiceController<Upload_Service> service = Robolectric.buildService(Upload_Service.class).create().startCommand(0, 1);
        Host.waitFor(() -> home.uploadLayout.getVisibility() == View.VISIBLE);
        assertEquals(thumb, shadowOf(((BitmapDrawable) home.uploadThumb.getDrawable()).getBitmap()).getCreatedFromPath());

        shadowOf(manager).setServices(List.of());
        service.destroy();
        Host.waitFor(() -> home.uploadLayout.getVisibility() == View.GONE);
    }

    @Test
    public void everyNinthPageChangeAsksForAnAdAndHearsNoFill() throws Exception {
        start();
        // The first page's selection is the first change; then every ninth change asks for an ad.
        for (boolean google : new boolean[]{true, false}) {
            AppPrefs.prefs.edit().putBoolean("google_ads", google).commit();
            home.adShown = false;
            for (int change = google ? 2 : 1; change <= 9; change++) {
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(home.adShown);
                select(1 - home.viewPager.getCurrentItem());
            }
            Host.waitFor(() -> home.adShown);
        }
    }

    @Test
    public void feedAnswerOtherThan200ShowsItsMsg() throws Exception {
        start();
        home.feedType = "trending";
        pull();
        Host.waitFor(() -> "Unknown feed type".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void formatCount() {
        assertEquals("999", CountFormatter.formatCount("999"));
        assertEquals("1.5K", CountFormatter.formatCount("1500"));
        assertEquals("1M", CountFormatter.formatCount("1000000"));
        assertEquals("many", CountFormatter.formatCount("many"));
    }
}
