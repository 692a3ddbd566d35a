package app.home.fragment;

import androidx.fragment.app.Fragment;

/**
 * A full screen over the feed. While one is on top, a feed page that resumes does not play.
 */
public class ScreenFragment extends Fragment {
}
