/*
 * Smoke test that launches MainMenuActivity, waits until the home pager shows a video page, and
 * checks that page's user name, description, like count and comment count against the first video
 * the server returns. Host is stopped after each test, so every launch begins anew.
 */
package app.home.fragment;

import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.stubs.Host;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @After
    public void tearDown() {
        Host.stop();
    }

    @Test
    public void homeFeedShowsTheFirstVideoFromTheServer() throws Exception {
        MainMenuActivity activity = Host.start().get();
        // The page appears only after the feed request answers, so the test polls for it rather
        // than reading it right after launch.
        Host.waitFor(() -> Host.currentPage(activity) != null);

        HomeVideoFragment.VideoViewHolder page = Host.currentPage(activity).viewHolder;
        assertEquals("bob", page.usernameText.getText().toString());
        assertEquals("Sunset ride #travel #bike", page.descriptionText.getText().toString());
        assertEquals("3", page.likeCountText.getText().toString());
        assertEquals("2", page.commentCountText.getText().toString());
    }
}
