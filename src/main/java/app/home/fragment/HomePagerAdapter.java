package app.home.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A view-less fragment that hosts the feed's pages: it gives the pager a FragmentStateAdapter of
 * one HomeVideoFragment per video, and takes the pages' requests to the home screen.
 */
public class HomePagerAdapter extends Fragment {
    private final ViewPager2 viewPager;
    private FragmentStateAdapter adapter;
    /** Each loaded item gets its own page id, so a reloaded video never shows its old page. */
    private final Map<VideoItem, Long> itemIds = new IdentityHashMap<>();
    private long lastSoundOpen = -1000;

    public HomePagerAdapter(ViewPager2 viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * The fragment manager restores a host with this when the activity is recreated. HomeFragment's
     * new view then replaces it, so it drives no pager; its restored pages ask HomeFragment's one.
     */
    public HomePagerAdapter() {
        this(null);
    }

    private ArrayList<VideoItem> items() {
        return ((MainMenuActivity) requireActivity()).homeController.getFeedState().getVideoList();
    }

    private long idOf(VideoItem item) {
        Long id = itemIds.get(item);
        if (id == null) {
            id = (long) itemIds.size();
            itemIds.put(item, id);
        }
        return id;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (viewPager == null) {
            return;
        }
        adapter = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                return HomeVideoFragment.newInstance(items().get(position), position);
            }

            @Override
            public int getItemCount() {
                return items().size();
            }

            @Override
            public long getItemId(int position) {
                return idOf(items().get(position));
            }

            @Override
            public boolean containsItem(long itemId) {
                for (VideoItem item : items()) {
                    if (idOf(item) == itemId) {
                        return true;
                    }
                }
                return false;
            }
        };
        viewPager.setAdapter(adapter);
        ((MainMenuActivity) requireActivity()).homeController.pagerAdapter = this;
    }

    public ViewPager2 getViewPager() {
        return viewPager != null ? viewPager : home().viewPager;
    }

    public void notifyItemsAdded(int start, int count) {
        if (adapter != null) {
            adapter.notifyItemRangeInserted(start, count);
        }
    }

    public void notifyFeedChanged() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /** The feed list has already lost the item; the pages follow, each to its video's new place. */
    public void removeItem(int position) {
        adapter.notifyItemRemoved(position);
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof HomeVideoFragment) {
                ((HomeVideoFragment) page).pagePosition = items().indexOf(((HomeVideoFragment) page).videoItem);
            }
        }
    }

    private HomeFragment home() {
        return (HomeFragment) getParentFragment();
    }

    public void shareVideo(VideoItem item, int position) {
        home().onVideoMenuClick(position, item);
    }

    public void onVideoLongPress(VideoItem item) {
        home().onVideoMenuClick(items().indexOf(item), item);
    }

    public void openProfile(VideoItem item, boolean fromSwipe) {
        startActivity(new Intent(getActivity(), ProfileActivity.class).putExtra("data", item));
    }

    public void onDescriptionLinkClick(String tag) {
        Toast.makeText(getActivity(), tag, Toast.LENGTH_SHORT).show();
    }

    /** False for a second tap within a second of the last one that opened the sound. */
    public boolean canOpenSound() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastSoundOpen < 1000) {
            return false;
        }
        lastSoundOpen = now;
        return true;
    }
}
