/*
 * Robolectric tests for a single home-feed page. setUp launches MainMenuActivity and keeps the
 * first HomeVideoFragment and its view holder. Helpers send touches to the player view, advance
 * the main looper, and turn the pager. The tests cover the like toggle by button and double tap,
 * comments, the sound and profile screens, tag spans, long presses, network and decoder errors,
 * and how the player pauses, stops and restarts as pages change or views are rebuilt.
 */
package app.home.fragment;

import static app.stubs.Host.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.net.*;
import android.os.*;
import android.text.*;
import android.text.style.ClickableSpan;
import android.view.*;
import android.widget.*;

import com.belretro.tikitlite.R;
import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;
import com.belretro.tikitlite.indian.SoundLists.VideoSound_A;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;

import java.net.*;
import java.time.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.stubs.Host;

@RunWith(RobolectricTestRunner.class)
public class HomeVideoPageTest {
    private ActivityController<MainMenuActivity> controller;
    private MainMenuActivity activity;
    private HomeVideoFragment page;
    private HomeVideoFragment.VideoViewHolder views;

    @Before
    public void setUp() throws Exception {
        controller = Host.start();
        activity = controller.get();
        waitFor(() -> Host.currentPage(activity) != null);
        page = Host.currentPage(activity);
        views = page.viewHolder;
    }

    @After
    public void tearDown() {
        Host.stop();
    }

    /**
     * Every event lands at (100, 100), with the given time as both its down time and its event
     * time.
     */
    private void touch(int action, long time) {
        views.playerView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, 100, 100, 0));
    }

    /**
     * Two taps of 50 ms each, 150 ms apart: the second down comes 100 ms after the first up,
     * inside the platform's double-tap timeout, so the gesture is read as a double tap.
     */
    private void doubleTap() {
        long now = SystemClock.uptimeMillis();
        for (long time : new long[] {now, now + 150}) {
            touch(MotionEvent.ACTION_DOWN, time);
            touch(MotionEvent.ACTION_UP, time + 50);
        }
    }

    /**
     * Holds the press for the given time of looper time, so 600 ms counts as a long press and 50
     * ms as a tap; the trailing 400 ms lets delayed single-tap handling run before the caller
     * checks.
     */
    private void press(long millis) {
        long now = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, now);
        idle(millis);
        touch(MotionEvent.ACTION_UP, now + millis);
        idle(400);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertLike(int icon, String count) {
        // Robolectric records the resource id each drawable was created from, so the icon is
        // compared by id.
        assertEquals(icon, shadowOf(views.likeImage.getDrawable()).getCreatedFromResId());
        assertEquals(count, views.likeCountText.getText().toString());
    }

    private HomeVideoFragment turnTo(int position) {
        Host.home(activity).viewPager.setCurrentItem(position, false);
        waitFor(() -> Host.currentPage(activity) != null && Host.currentPage(activity).pagePosition == position);
        return Host.currentPage(activity);
    }

    @Test
    public void likeButtonAndDoubleTapToggleTheLike() {
        views.likeLayout.performClick();
        assertLike(R.drawable.ic_like_fill, "4");
        waitFor(() -> Host.server.liked("0", "v1") && Host.server.likeCount("v1") == 4);
        ViewGroup layout = page.requireView().findViewById(R.id.mainlayout);
        int children = layout.getChildCount();
        doubleTap();
        assertTrue(layout.getChildAt(children) instanceof ImageView);
        assertLike(R.drawable.ic_like, "3");
        waitFor(() -> !Host.server.liked("0", "v1") && Host.server.likeCount("v1") == 3);
    }

    @Test
    public void commentsListAndPost() {
        // The click swaps the comments screen into main_container; idle(0) runs that pending
        // transaction so its view exists.
        views.commentLayout.performClick();
        idle(0);
        View comments = activity.getSupportFragmentManager().findFragmentById(R.id.main_container).requireView();
        ListView list = comments.findViewById(R.id.comments_list);
        waitFor(() -> list.getCount() == 2);
        assertEquals("carol: Love this!", list.getItemAtPosition(0));
        ((TextView) comments.findViewById(R.id.comment_edit)).setText("Nice one");
        comments.findViewById(R.id.send_btn).performClick();
        waitFor(() -> list.getCount() == 3);
        // Posting must add a third row, store the text on the server after the two existing
        // comments, and raise the page's comment count to 3.
        assertEquals(List.of("Love this!", "Where is this?", "Nice one"), Host.server.comments("v1"));
        assertEquals("3", views.commentCountText.getText().toString());
    }

    @Test
    public void soundDiscNeedsLogin() {
        views.soundLayout.performClick();
        assertEquals("Please Login.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        AppPrefs.prefs.edit().putBoolean("is_login", true).commit();
        views.soundLayout.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoSound_A.class.getName(), intent.getComponent().getClassName());
        assertEquals("v1", ((VideoItem) intent.getSerializableExtra("data")).id);
    }

    @Test
    public void pictureAndNameOpenProfile() {
        views.usernameText.performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        views.userPic.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        TextView name = profile.findViewById(R.id.username), bio = profile.findViewById(R.id.bio);
        assertEquals("Bob Jones @bob: Rider and filmer", name.getText() + ": " + bio.getText());
        ImageView picture = profile.findViewById(R.id.user_pic);
        waitFor(() -> picture.getDrawable().getIntrinsicWidth() == 64);
    }

    @Test
    public void descriptionTagsAreWhiteAndTappable() {
        Spanned description = (Spanned) views.descriptionText.getText();
        ClickableSpan[] tags = description.getSpans(0, description.length(), ClickableSpan.class);
        TextPaint paint = new TextPaint();
        tags[0].updateDrawState(paint);
        assertEquals(activity.getColor(R.color.white), paint.getColor());
        tags[1].onClick(views.descriptionText);
        assertEquals("#bike", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressTriesAnAdThenOpensTheMenu() {
        HomeFragment home = Host.home(activity);
        press(600);
        assertTrue(home.adShown);
        assertNull(home.getChildFragmentManager().findFragmentByTag(""));
        press(600);
        assertTrue(home.getChildFragmentManager().findFragmentByTag("") instanceof VideoActionSheet);
    }

    @Test
    public void unreachableVideoShowsRetry() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        activity.homeController.getFeedState().getVideoList().get(1).videoUrl =
                Host.server.baseUrl().replaceAll("\\d+/$", closed.getLocalPort() + "/v2.mp4");
        HomeVideoFragment.VideoViewHolder second = turnTo(1).viewHolder;
        waitFor(() -> second.networkLayout.getVisibility() == View.VISIBLE);
        assertEquals("Unable to connect", ShadowToast.getTextOfLatestToast());
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        // With no active network, retry must keep the error layout; once the network is back,
        // retry hides it.
        shadowOf(manager).setActiveNetworkInfo(null);
        second.connectionRetryText.performClick();
        assertEquals(View.VISIBLE, second.networkLayout.getVisibility());
        shadowOf(manager).setActiveNetworkInfo(online);
        second.connectionRetryText.performClick();
        assertEquals(View.GONE, second.networkLayout.getVisibility());
    }

    @Test
    public void tapTogglesAndLeavingStopsAndComingBackRestarts() {
        // Starts once playback runs near the beginning; a tap pauses and another resumes. After 1
        // s of play, turning away must stop the player and leave it idle, and turning back must
        // return the same fragment playing again from under 500 ms.
        waitFor(() -> page.player.isPlaying() && page.player.getCurrentPosition() < 1000);
        press(50);
        assertFalse(page.player.getPlayWhenReady());
        press(50);
        assertTrue(page.player.getPlayWhenReady());
        waitFor(() -> page.player.getCurrentPosition() > 1000);
        turnTo(1);
        assertFalse(page.player.getPlayWhenReady());
        assertEquals(Player.STATE_IDLE, page.player.getPlaybackState());
        assertSame(page, turnTo(0));
        assertTrue(page.player.getCurrentPosition() < 500);
    }

    @Test
    public void pageViewsMadeAgainPlayAgain() {
        HomePagerAdapter host = Host.home(activity).pagerAdapter;
        host.getParentFragmentManager().beginTransaction().detach(host).commitNow();
        host.getParentFragmentManager().beginTransaction().attach(host).commitNow();
        waitFor(() -> page.isResumed() && page.player.isPlaying());
    }

    @Test
    public void recreatedActivityRestoresThePagesAndPlays() {
        // recreate builds a new activity, so the page is looked up again through controller.get().
        controller.recreate();
        waitFor(() -> Host.currentPage(controller.get()) != null && Host.currentPage(controller.get()).player.isPlaying());
    }

    @Test
    public void failingDecoderIsToastedWithoutRetry() {
        MediaFormat aac = new MediaFormat();
        aac.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("failing.aac").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(aac).build()).build());
        ShadowMediaCodec.addDecoder("failing.aac", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> {
            throw new IllegalStateException("decoder failed");
        }));
        MediaCodecUtil.clearDecoderInfoCache();
        try {
            HomeVideoFragment.VideoViewHolder second = turnTo(1).viewHolder;
            waitFor(() -> "decoder failed".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, second.networkLayout.getVisibility());
        } finally {
            MediaCodecUtil.clearDecoderInfoCache();
        }
    }
}
