// The start: launches the app on its host (Robolectric) against the API stand-in on a free port of this
// machine, and prints what the home screen shows. Run: mvn -q test -Dtest=Start
package app.stubs;

import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.home.fragment.HomeVideoFragment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        MainMenuActivity activity = Host.start().get();
        try {
            System.out.println("API stand-in at " + Host.server.baseUrl());
            Host.waitFor(() -> Host.currentPage(activity) != null);
            HomeVideoFragment.VideoViewHolder page = Host.currentPage(activity).viewHolder;
            System.out.println("Home screen, first page:");
            System.out.println("  username:    " + page.usernameText.getText());
            System.out.println("  description: " + page.descriptionText.getText());
            System.out.println("  likes:       " + page.likeCountText.getText());
            System.out.println("  comments:    " + page.commentCountText.getText());
        } finally {
            Host.stop();
        }
    }
}
