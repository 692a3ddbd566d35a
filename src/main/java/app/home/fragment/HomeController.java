package app.home.fragment;

import java.util.ArrayList;

/**
 * The home feed's state: the loaded videos, which the pager of the attached HomePagerAdapter shows.
 */
public class HomeController {
    private final FeedState feedState = new FeedState();
    public HomePagerAdapter pagerAdapter;

    public FeedState getFeedState() {
        return feedState;
    }

    public void resetFeed() {
        feedState.videoList.clear();
        if (pagerAdapter != null) {
            pagerAdapter.notifyFeedChanged();
        }
    }

    /** Appends a copy of the list; the caller may clear its own list afterwards. */
    public void setVideoList(ArrayList<VideoItem> list, boolean showProgress) {
        int start = feedState.videoList.size();
        feedState.videoList.addAll(new ArrayList<>(list));
        if (pagerAdapter != null) {
            pagerAdapter.notifyItemsAdded(start, list.size());
        }
    }

    public static class FeedState {
        private final ArrayList<VideoItem> videoList = new ArrayList<>();

        public ArrayList<VideoItem> getVideoList() {
            return videoList;
        }
    }
}
