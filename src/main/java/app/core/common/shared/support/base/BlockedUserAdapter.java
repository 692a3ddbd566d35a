/*
 * Feeds a RecyclerView from a list of BlockedUser. Each row is inflated from item_blocked_user and
 * filled with the name and a Picasso-loaded picture, and its Unblock tap goes to an
 * OnUnblockListener. The adapter reads the very list it was given, so whoever removes a user must
 * also notify the adapter.
 */
package app.core.common.shared.support.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belretro.tikitlite.R;
import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A row per blocked user: picture, name and an Unblock button.
 */
public class BlockedUserAdapter extends RecyclerView.Adapter<BlockedUserAdapter.Holder> {
    private final Activity activity;
    /**
     * Kept as given, not copied: a change to the caller's list shows once the adapter is notified.
     */
    private final List<BlockUserResponse.BlockedUser> users;
    private final OnUnblockListener listener;

    public BlockedUserAdapter(Activity activity, List<BlockUserResponse.BlockedUser> users, OnUnblockListener listener) {
        this.activity = activity;
        this.users = users;
        this.listener = listener;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(activity).inflate(R.layout.item_blocked_user, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        BlockUserResponse.BlockedUser user = users.get(position);
        holder.name.setText(user.getUsername());
        // The placeholder shows until the picture has loaded.
        Picasso.get().load(user.getProfilePic()).placeholder(R.drawable.profile_image_placeholder).into(holder.picture);
        // The position is read at tap time rather than at bind time, so it is still right after
        // earlier rows were removed; the name is the one bound here.
        holder.unblock.setOnClickListener(v -> listener.onUnblockRequested(holder.getAdapterPosition(), user.getUsername()));
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView picture;
        final TextView name;
        final View unblock;

        Holder(View view) {
            super(view);
            picture = view.findViewById(R.id.user_pic);
            name = view.findViewById(R.id.username);
            unblock = view.findViewById(R.id.unblock_btn);
        }
    }
}
