/*
 * A Fragment whose getLifecycleActivity returns the host activity, or null while the fragment is
 * not attached.
 */
package app.home.fragment;

import android.app.Activity;

import androidx.fragment.app.Fragment;

public class BaseVideoFragment extends Fragment {

    public Activity getLifecycleActivity() {
        return getActivity();
    }
}
