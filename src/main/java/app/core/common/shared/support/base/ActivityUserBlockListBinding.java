/*
 * Holds the block-list screen's list and back button, each looked up once by id under a root view;
 * a field is null if no view under the root has that id.
 */
package app.core.common.shared.support.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.belretro.tikitlite.R;

/**
 * The views of activity_user_block_list.
 */
public class ActivityUserBlockListBinding {
    public final RecyclerView recyclerView;
    public final View backButton;

    public ActivityUserBlockListBinding(View root) {
        recyclerView = root.findViewById(R.id.recyclerView);
        backButton = root.findViewById(R.id.backButton);
    }
}
