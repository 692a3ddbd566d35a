/*
 * Shows one video page of a paged feed and plays it. onCreate builds an ExoPlayer that reads the
 * item's URL through a disk cache shared by all pages and starts preparing it before any view
 * exists. onViewCreated binds the item's text, counts and images to a VideoViewHolder, hooks
 * gestures and player listeners, and turns on playback only when pagePosition equals the parent
 * pager's current item. Like, comment, block and report actions change the shared VideoItem in
 * place and redraw from it. A page that is not on screen stops its player once about two seconds
 * are buffered, and onResume prepares the player again.
 */
package app.home.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.belretro.tikitlite.R;
import com.belretro.tikitlite.indian.SoundLists.VideoSound_A;
import com.belretro.tikitlite.indian.WatchVideos.WatchVideos_F;
import com.belretro.tikitlite.indian.blockUserList.UserBlockListActivity;
import com.belretro.tikitlite.indian.simpleClasses.TicTic;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeVideoFragment extends BaseVideoFragment implements View.OnClickListener, CountListener {
    /**
     * Argument keys used by newInstance and read back in onCreate.
     */
    private static final String ARG_POSITION = "param1";
    private static final String ARG_ITEM = "item";
    /**
     * Assigned from the static cache when each fragment is constructed, so every page's player
     * reads and writes the same cache. Bytes a page loaded early can therefore serve its later
     * playback.
     */
    public final SimpleCache videoCache = TicTic.simpleCache;
    /**
     * Set in onCreate only when a parent fragment exists. Many methods call it without a check, so
     * this fragment has to sit inside a HomePagerAdapter parent.
     */
    public HomePagerAdapter pagerHost;
    public Activity activity;
    /**
     * currentPageIndex is written in onResume and lastPlayedPage in onPause, and in this class
     * both are only logged.
     */
    public int currentPageIndex;
    public int lastPlayedPage;

    /**
     * Rebuilt in onCreateView for each new view, and null before the first one.
     */
    public VideoViewHolder viewHolder;

    /**
     * Read from the arguments, with 0 as the default. It is compared with the pager's current item
     * to decide autoplay in onViewCreated and to stop off-screen preloading.
     */
    public int pagePosition = 0;

    /**
     * Changed in place by likes, comment counts, block replies and sound-thumb fallbacks, so other
     * holders of the same object see these changes.
     */
    public VideoItem videoItem;
    public SimpleExoPlayer player;
    /**
     * Set in onCreate and used by onClick to send the share action to the hosting activity instead
     * of the pager.
     */
    public boolean fromWatchVideos;
    /**
     * Set in onAttach to the activity's manager, not the child manager, so openComments adds its
     * fragment over the activity's first fragment container.
     */
    public FragmentManager fragmentManagerHost;

    /**
     * Spins the sound layout once every four seconds. It is created in onViewCreated, started in
     * onResume and cancelled in onPause, so those calls need a view to have been made.
     */
    public ObjectAnimator rotateAnimator;

    /**
     * Registered for the "try" action in onCreateView and unregistered in onDestroyView, so each
     * register has a matching unregister. It only logs what it receives.
     */
    public final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("Home_VideoFragment", "onReceive: "+intent);
        }
    };

    /**
     * Keeps the item directly. newInstance also stores it in the arguments, and onCreate prefers
     * that copy when arguments exist.
     */
    public HomeVideoFragment(VideoItem videoItem) {
        this.videoItem = videoItem;
    }

    /** The fragment manager recreates a page with this; onCreate takes its item from the arguments. */
    public HomeVideoFragment() {
    }

    /**
     * Sends an unblock with an empty reason and closes the dialog at once, without waiting for the
     * server's reply.
     */
    private void onUnblockConfirmed(String fbId, DialogInterface dialogInterface, int i) {
        blockUser(fbId, "", true);
        dialogInterface.dismiss();
    }

    /**
     * An empty reason leaves the dialog open and only shows a toast. isReport selects between
     * reporting the video (true) and blocking the user (false).
     */
    private void submitReport(EditText reasonEt, boolean isReport, String fbId, String videoId, AlertDialog alertDialog, View view) {
        // The text is not trimmed, so a reason made only of spaces counts as non-empty and is
        // sent.
        if (!reasonEt.getText().toString().isEmpty()) {
            String reason = reasonEt.getText().toString();
            if (isReport) {
                reportVideo(fbId, videoId, reason);
            } else {
                blockUser(fbId, reason, false);
            }
            alertDialog.dismiss();
            return;
        }
        Toast.makeText(activity, "Please Enter Reason", Toast.LENGTH_SHORT).show();
    }

    /**
     * position is unboxed, so a null page index throws. The item also goes into the arguments
     * bundle, so a page the fragment manager recreates gets it back.
     */
    public static HomeVideoFragment newInstance(VideoItem videoItem, Integer position) {
        HomeVideoFragment fragment = new HomeVideoFragment(videoItem);
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_POSITION, position);
        bundle.putSerializable(ARG_ITEM, videoItem);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Runs on every frame of the burst's scaleX animation and swaps the icon once, on the first
     * frame whose scale lies within 0.05 of 0.7. For example, 0.68 passes because its distance is
     * 0.02, while 0.9 does not. likeIconApplied blocks any later swaps in the same burst. Here the
     * icon is filled unless liked equals "0".
     */
    private void onLikeAnimationUpdate(ImageView imageView, VideoItem videoItem, ValueAnimator valueAnimator) {
        if (Math.abs((float) valueAnimator.getAnimatedValue() - 0.7f) < 0.05f && !likeIconApplied) {
            imageView.setImageResource(!videoItem.liked.equals("0") ? R.drawable.ic_like_fill : R.drawable.ic_like);
            likeIconApplied = true;
        }
    }

    /**
     * Static pass-through; it returns null until onCreateView has run.
     */
    public static VideoViewHolder getViewHolder(HomeVideoFragment homeVideoFragment) {
        return homeVideoFragment.viewHolder;
    }

    public static HomePagerAdapter getPagerHost(HomeVideoFragment homeVideoFragment) {
        return homeVideoFragment.pagerHost;
    }

    /**
     * Report and Block open the same dialog in its two modes, and Unblock asks for confirmation
     * first. Any other item id opens the block list screen. It always returns true, so the menu
     * treats every click as handled.
     */
    private boolean onPopupMenuItemClick(String fbId, String videoId, MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.report) {
            showReportDialog(fbId, videoId, true);
        } else if (menuItem.getItemId() == R.id.block) {
            showReportDialog(fbId, videoId, false);
        } else if (menuItem.getItemId() == R.id.unBlock) {
            confirmUnblock(fbId);
        } else {
            startActivity(new Intent(activity, UserBlockListActivity.class));
        }
        return true;
    }

    /**
     * Redraws the icon and count from the current item without any network call.
     */
    public static void refreshLikeState(HomeVideoFragment homeVideoFragment) {
        homeVideoFragment.updateLikeUi();
    }

    /**
     * Expects an object with an array "msg" whose first element has a "response" string. A reply
     * that fails to parse, or has no first element, throws inside the try, so the trace is printed
     * and no toast appears.
     */
    private void showResponseToast(String response) {
        try {
            JSONObject message = new JSONObject(response).getJSONArray("msg").optJSONObject(0);
            Toast.makeText(activity, message.optString("response"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static pass-through to showLikeBurst.
     */
    public static void startLikeBurst(HomeVideoFragment homeVideoFragment, VideoItem videoItem, RelativeLayout relativeLayout, MotionEvent motionEvent) {
        homeVideoFragment.showLikeBurst(videoItem, relativeLayout, motionEvent);
    }

    /**
     * Flips the like and sends the request but does not redraw, so the caller has to call
     * updateLikeUi afterwards.
     */
    public static void toggleLikeFromGesture(HomeVideoFragment homeVideoFragment) {
        homeVideoFragment.toggleLikeState();
    }

    public static VideoItem getVideoItem(HomeVideoFragment homeVideoFragment) {
        return homeVideoFragment.videoItem;
    }

    /**
     * A put that fails is only printed, so the object is still posted with whatever keys it
     * already holds. The endpoint string goes to ApiClient.post unchanged, and the reply is shown
     * through showResponseToast.
     */
    public final void reportVideo(String fbId, String videoId, String reason) {
        JSONObject params = new JSONObject();
        try {
            params.put("fb_id", fbId);
            params.put("video_id", videoId);
            params.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(activity, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6ENFKmVMlR3Z4aqRHfkIU6A8ymHDzwJsw4iDeNkDd/tALIApWtW0Kl6kuPz6k5fcP0=", params, this::showResponseToast);
    }

    /**
     * Reset at the start of each burst so that onLikeAnimationUpdate swaps the icon once per
     * burst.
     */
    public boolean likeIconApplied;

    /**
     * A liked value of "1" gives the filled icon, and any other value gives the outline. It reads
     * viewHolder, so it works only after onCreateView has built the holder.
     */
    public final void updateLikeUi() {
        ImageView imageView;
        Resources resources;
        int i;
        if (videoItem.liked.equals("1")) {
            imageView = viewHolder.likeImage;
            resources = getResources();
            i = R.drawable.ic_like_fill;
        } else {
            imageView = viewHolder.likeImage;
            resources = getResources();
            i = R.drawable.ic_like;
        }
        imageView.setImageDrawable(resources.getDrawable(i));
        viewHolder.likeCountText.setText(CountFormatter.formatCount(videoItem.likeCount));
    }

    /**
     * parseInt throws if commentCount is not numeric. The comments fragment is added on top, not
     * replacing anything, in the container of the activity's first fragment. It goes on the back
     * stack, so Back removes it. Passing this fragment as the listener lets the comments screen
     * report new counts through onCommentCountChanged.
     */
    public final void openComments() {
        int commentCount = Integer.parseInt(videoItem.commentCount);
        Fragment commentsFragment = new CommentsFragment(commentCount, this);
        FragmentTransaction transaction = fragmentManagerHost.beginTransaction();
        transaction.setCustomAnimations(R.anim.in_from_bottom, R.anim.out_to_top, R.anim.in_from_top, R.anim.out_from_bottom);
        Bundle bundle = new Bundle();
        bundle.putString("video_id", videoItem.id);
        bundle.putString("user_id", videoItem.fbId);
        commentsFragment.setArguments(bundle);
        transaction.addToBackStack(null);
        transaction.add(fragmentManagerHost.getFragments().get(0).getId(), commentsFragment);
        transaction.commit();
    }

    @Override
    public void onCommentCountChanged(String count) {
        videoItem.commentCount = count;
        viewHolder.commentCountText.setText(CountFormatter.formatCount(count));
    }

    /**
     * isUnblock true sends an unblock with no reason; false sends a block with the given reason.
     * A missing u_id is sent as "0".
     */
    public final void blockUser(String fbId, String reason, boolean isUnblock) {
        JSONObject params = new JSONObject();
        try {
            if (isUnblock) {
                params.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
                params.put("block_user_fb_id", fbId);
                params.put("status", "unblock");
            } else {
                params.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
                params.put("block_user_fb_id", fbId);
                params.put("reason", reason);
                params.put("status", "block");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The callback captures isUnblock, so a reply of code "200" sets isBlocked to match the
        // request that was sent.
        ApiClient.post(activity, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6EwHtclDqf8KmKWZH8Q2+GMUGBUvO96n22dfGW6lO846jFy5icoFme5Rav+obx1yu8=", params, new ApiCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject reply = new JSONObject(response);
                    String code = reply.optString("code");
                    JSONObject message = reply.getJSONArray("msg").optJSONObject(0);
                    // The local isBlocked changes only on code "200". The toast from
                    // msg[0].response is shown for any reply that parses.
                    if (code.equals("200")) {
                        if (isUnblock) {
                            videoItem.isBlocked = "0";
                        } else {
                            videoItem.isBlocked = "1";
                        }
                    }
                    Toast.makeText(activity, message.optString("response"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Adds a temporary icon near the touch point. Each margin is the touch coordinate minus 100,
     * so a tap at (400, 600) places the icon's top-left corner at (300, 500). With a null layout
     * the icon is never attached but the animations still run. onAnimationStart picks the icon
     * from item.liked, and onLikeAnimationUpdate picks it again later in the run. So a toggle made
     * right after the burst starts shows up in that second pick.
     */
    public final void showLikeBurst(VideoItem item, RelativeLayout relativeLayout, MotionEvent motionEvent) {
        likeIconApplied = false;

        int x = ((int) motionEvent.getX()) - 100;
        int y = ((int) motionEvent.getY()) - 100;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView likeBurstImage = new ImageView(activity);
        layoutParams.setMargins(x, y, 0, 0);
        likeBurstImage.setLayoutParams(layoutParams);
        if (relativeLayout != null) {
            relativeLayout.addView(likeBurstImage);
        }

        // The scale and alpha keyframes run together and are spread evenly over the shared 1200 ms
        // duration.
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(likeBurstImage, "scaleX", 1.0f, 0.7f, 1.2f, 0.9f, 1.0f, 1.15f, 1.25f, 1.35f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(likeBurstImage, "scaleY", 1.0f, 0.7f, 1.2f, 0.9f, 1.0f, 1.15f, 1.25f, 1.35f);
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(likeBurstImage,
                "alpha", 1.0f, 0.5f, 1.0f, 0.75f, 0.75f, 0.75f, 0.25f, 0.0f);
        scaleXAnimator.addUpdateListener(valueAnimator -> onLikeAnimationUpdate(likeBurstImage, item, valueAnimator));

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator, alphaAnimator);
        animatorSet.setDuration(1200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animator) {
                likeBurstImage.setImageResource(item.liked.equals("1") ? R.drawable.ic_like_fill : R.drawable.ic_like);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the main set ends, a 500 ms fade is started and the view's removal is
                // posted, and both happen only when a layout was given.
                if (relativeLayout != null) {
                    likeBurstImage.animate().scaleX(1.2f)
                            .scaleY(1.2f)
                            .alpha(0.25f)
                            .setDuration(500)
                            .start();
                    likeBurstImage.post(() -> relativeLayout.removeView(likeBurstImage));
                }
            }
        });
        animatorSet.start();
    }

    /**
     * A blockStatus of "0" removes Unblock, so the menu offers Block. Any other value removes
     * Block, so the menu offers Unblock.
     */
    public final void showVideoMenu(View view, String fbId, String videoId, String blockStatus) {
        PopupMenu popupMenu = new PopupMenu(activity, view, Gravity.END);
        popupMenu.getMenuInflater().inflate(R.menu.popup_home, popupMenu.getMenu());
        popupMenu.getMenu().removeItem(blockStatus.equals("0") ? R.id.unBlock : R.id.block);
        popupMenu.setOnMenuItemClickListener(menuItem -> onPopupMenuItemClick(fbId, videoId, menuItem));
        popupMenu.show();
    }

    /**
     * Fills the holder from videoItem and then updates some item fields. The holder is marked not
     * recyclable. Description visibility is only ever set to GONE here, which works because every
     * view gets a new holder.
     */
    public void onBindVideoViewHolder(VideoViewHolder videoViewHolder) {
        videoViewHolder.setIsRecyclable(false);


        setClickListeners(videoViewHolder);
        Log.d("Home_VideoFragment", "onBindViewHolder: " + videoItem.username);
        videoViewHolder.usernameText.setText(videoItem.username);
        // A missing, empty or literal "null" sound name is shown as an original-sound label built
        // from the uploader's first and last names.
        if (videoItem.soundName == null || videoItem.soundName.equals("") || videoItem.soundName.equals("null")) {
            videoViewHolder.soundNameText.setText(String.format("original sound - %s %s", videoItem.firstName, videoItem.lastName));
        } else {
            videoViewHolder.soundNameText.setText(videoItem.soundName);
        }
        videoViewHolder.soundNameText.setSelected(true);
        if (videoItem.description.equals("")) {
            videoViewHolder.descriptionText.setVisibility(View.GONE);
        }
        // Sets up the description view with white as the color and the pager's
        // onDescriptionLinkClick as the handler, before the text is set.
        ImageTintLoader.INSTANCE.create(getResources().getColor(R.color.white), pagerHost::onDescriptionLinkClick).into(videoViewHolder.descriptionText);
        videoViewHolder.descriptionText.setText(videoItem.description);
        // Loads the profile picture at 55dp square, only ever scaling it down. On success the same
        // drawable is copied into the sound image, and on error the placeholder stays.
        Picasso.get().load(videoItem.profilePic).centerCrop().placeholder(R.drawable.profile_image_placeholder).resize(activity.getResources().getDimensionPixelSize(R.dimen.user_pic_55dp), activity.getResources().getDimensionPixelSize(R.dimen.user_pic_55dp)).onlyScaleDown().into(videoViewHolder.userPic, new Callback() {
            @Override
            public void onSuccess() {
                videoViewHolder.soundImage.setImageDrawable(videoViewHolder.userPic.getDrawable());
            }

            @Override
            public void onError(Exception exc) {
            }
        });
        // The same no-sound test as above makes the profile picture the sound thumbnail. An empty
        // thumbnail is replaced with the literal "Null".
        if (videoItem.soundName == null || videoItem.soundName.equals("") || videoItem.soundName.equals("null")) {
            videoItem.soundThumb = videoItem.profilePic;
        } else if (videoItem.soundThumb.equals("")) {
            videoItem.soundThumb = "Null";
        }
        updateLikeUi();
        videoViewHolder.likeCountText.setText(CountFormatter.formatCount(videoItem.likeCount));
        videoViewHolder.commentCountText.setText(CountFormatter.formatCount(videoItem.commentCount));
        // A null value or anything other than "1" (in any letter case) hides the badge.
        if (videoItem.verified != null && videoItem.verified.equalsIgnoreCase("1")) {
            videoViewHolder.verifiedBadge.setVisibility(View.VISIBLE);
        } else {
            videoViewHolder.verifiedBadge.setVisibility(View.GONE);
        }
    }

    public final void confirmUnblock(String fbId) {
        // Uses the androidx dialog with the app's theme. Only Ok sends the unblock.
        new androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AlertDialogTheme).setTitle("UnBlock").setMessage("Are you sure you want to UnBlock this user ?").setPositiveButton("Ok", (dialogInterface, i) -> onUnblockConfirmed(fbId, dialogInterface, i)).setNegativeButton("Cancel", (dialogInterface, i) -> dialogInterface.dismiss()).show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws a ClassCastException if the host is not a FragmentActivity.
        fragmentManagerHost = ((FragmentActivity) context).getSupportFragmentManager();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.like_layout) {
            toggleLikeState();
            updateLikeUi();
        } else if (view.getId() == R.id.connection_retry) {
            if (ApiClient.isConnected()) {
                viewHolder.networkLayout.setVisibility(View.GONE);
            }
        } else if (view.getId() == R.id.user_pic || view.getId() == R.id.username) {
            if (!AppUtils.currentScreen.equals("Home") || !(activity instanceof WatchVideos_F)) {
                pagerHost.openProfile(videoItem, false);
            }
        } else if (view.getId() == R.id.comment_layout) {
            openComments();
        } else if (view.getId() == R.id.sound_image_layout) {

            if (AppPrefs.prefs.getBoolean("is_login", false)) {
                if (pagerHost.canOpenSound()) {
                    Intent intent = new Intent(getLifecycleActivity(), VideoSound_A.class);
                    intent.putExtra("data", videoItem);
                    startActivity(intent);
                }
            } else {
                Toast.makeText(activity, "Please Login.", Toast.LENGTH_SHORT).show();
            }
        } else if (view.getId() == R.id.verticalMenu) {
            showVideoMenu(view, videoItem.fbId, videoItem.id, videoItem.isBlocked);
        } else if (view.getId() == R.id.shared_layout) {
            if (!fromWatchVideos) {
                pagerHost.shareVideo(videoItem, pagePosition);
            } else {
                ((WatchVideos_F) activity).showVideoOptions(videoItem);
            }
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activity = requireActivity();
        fromWatchVideos = activity instanceof WatchVideos_F;
        if (getArguments() != null) {
            pagePosition = getArguments().getInt(ARG_POSITION);
            videoItem = (VideoItem) getArguments().getSerializable(ARG_ITEM);
        }
        if (getParentFragment() != null) {
            pagerHost = (HomePagerAdapter) getParentFragment();
        }
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder().build();
        DefaultHttpDataSource.Factory httpDataSourceFactory = new DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(activity, activity.getPackageName()));
        // With FLAG_IGNORE_CACHE_ON_ERROR, an error while reading the cache makes the source skip
        // the cache and read from the network.
        CacheDataSource.Factory cacheDataSourceFactory = new CacheDataSource.Factory().setCache(videoCache).setUpstreamDataSourceFactory(httpDataSourceFactory).setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR);
        DefaultTrackSelector playerTrackSelector = new DefaultTrackSelector(activity);
        // The first bitrate estimate comes from the device's country code, and the estimate resets
        // whenever the network type changes.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter.Builder(activity).setResetOnNetworkTypeChange(true).setInitialBitrateEstimate(Util.getCountryCode(activity)).build();
        player = new SimpleExoPlayer.Builder(activity, new DefaultRenderersFactory(activity).setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)).setTrackSelector(playerTrackSelector).setBandwidthMeter(bandwidthMeter).setUseLazyPreparation(true).setLoadControl(loadControl).setMediaSourceFactory(new DefaultMediaSourceFactory(cacheDataSourceFactory)).build();

        // REPEAT_MODE_ONE loops the single video without end.
        player.setRepeatMode(Player.REPEAT_MODE_ONE);

        // The media source is set directly here, so this item does not go through the
        // DefaultMediaSourceFactory given to the builder. Both paths read through the same cache
        // factory.
        ProgressiveMediaSource.Factory sourceFactory = new ProgressiveMediaSource.Factory(cacheDataSourceFactory);
        MediaItem mediaItem = MediaItem.fromUri(videoItem.videoUrl);
        player.setMediaSource(sourceFactory.createMediaSource(mediaItem));

        AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.CONTENT_TYPE_MOVIE).build();

        // Passing true lets the player manage audio focus for media playback.
        player.setAudioAttributes(audioAttributes, true);
        // Preparing starts buffering right away. Play-when-ready stays false until onViewCreated
        // or onResume turns it on, so this acts as preloading.
        player.prepare();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        Log.d("Home_VideoFragment", "onCreateView: " + pagePosition);
        // The receiver is registered once per view, which matches the single unregister in
        // onDestroyView.
        View view = layoutInflater.inflate(R.layout.item_home_layout, viewGroup, false);
        activity.registerReceiver(refreshReceiver, new IntentFilter("try"));
        viewHolder = new VideoViewHolder(view);

        viewHolder.networkLayout.setVisibility(View.GONE);
        // Seeks to the first millisecond so that a recreated view starts the video near its
        // beginning.
        player.seekTo(1L);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        activity.unregisterReceiver(refreshReceiver);
    }

    /** The player is built in onCreate, so it lives as long as the fragment, through new views. */
    @Override
    public void onDestroy() {
        // stop(true) clears the media before release frees the player. After this, the player
        // cannot be used again.
        player.stop(true);
        player.release();
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (player != null) {
            Toast.makeText(activity, "Low memory pausing video player", Toast.LENGTH_SHORT).show();
            player.stop();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        rotateAnimator.cancel();

        Log.d("Home_VideoFragment", "onPause: " + pagePosition);
        if (player != null) {
            player.getCurrentPosition();
            player.pause();
            player.stop();
            if (pagerHost.getViewPager() != null) {
                lastPlayedPage = pagerHost.getViewPager().getCurrentItem();
            }
        }
        Log.d("Home_VideoFragment", "onPause: " + lastPlayedPage + " " + currentPageIndex);
    }

    @Override
    public void onResume() {
        super.onResume();

        rotateAnimator.start();

        if (player != null) {
            currentPageIndex = pagerHost.getViewPager().getCurrentItem();
            player.seekTo(1L);
            player.prepare();
            if (fragmentManagerHost.findFragmentById(requireActivity().getSupportFragmentManager().getFragments().get(0).getId()) == null) {
                return;
            }
            if (!fragmentManagerHost.findFragmentById(fragmentManagerHost.getFragments().get(0).getId()).getClass().getSimpleName().equals(ScreenFragment.class.getSimpleName())) {
                player.play();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        RelativeLayout mainLayout = view.findViewById(R.id.mainlayout);

        PlayerView playerView = view.findViewById(R.id.playerview);
        // The view starts in fit mode until the first video size is known.
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);

        player.addListener(new Player.Listener() {
            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                Log.d("TAG", "onVideoSizeChanged: " + width + " " + height);
                // A portrait-enough video gets the fixed-height resize mode and anything else
                // keeps fit mode. For example, 720x1280 gives 560, so it uses fixed height;
                // 1080x1080 gives 0 and 1080x1200 gives 120, so both stay fit.
                if (height - width < 200) {

                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                } else {

                    playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                }
            }
        });
        playerView.setOnTouchListener(new View.OnTouchListener() {
            // onTouch always returns true, so the PlayerView never gets the raw touch events. That
            // is why a single tap calls showController itself.
            final GestureDetector detector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent motionEvent) {
                    showLikeBurst(videoItem, mainLayout, motionEvent);
                    toggleLikeState();
                    updateLikeUi();
                    return super.onDoubleTap(motionEvent);
                }

                @Override
                public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float f, float f2) {
                    super.onFling(motionEvent, motionEvent2, f, f2);
                    float deltaX = motionEvent.getX() - motionEvent2.getX();
                    float abs = Math.abs(deltaX);
                    if (abs > 100.0f && abs < 1000.0f && deltaX > 0.0f && AppUtils.currentScreen.equals("Home") && (activity instanceof WatchVideos_F)) {
                        pagerHost.openProfile(videoItem, true);
                    }
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent motionEvent) {
                    super.onLongPress(motionEvent);
                    pagerHost.onVideoLongPress(videoItem);
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
                    // A page that is not visible ignores taps so that it cannot start its own
                    // playback.
                    if (!isVisible()) {
                        return false;
                    }
                    if (player.isPlaying()) {
                        player.pause();
                    } else {
                        player.play();
                    }
                    playerView.showController();
                    return super.onSingleTapConfirmed(motionEvent);
                }
            });

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                detector.onTouchEvent(motionEvent);
                return true;
            }
        });
        // Only repeat settings are applied here. onResume starts the rotation.
        LinearLayout rotateLinearLayout = view.findViewById(R.id.sound_image_layout);
        rotateAnimator = ObjectAnimator.ofFloat(rotateLinearLayout, View.ROTATION, 0.0f, 360.0f);
        rotateAnimator.setRepeatMode(ValueAnimator.RESTART);
        rotateAnimator.setDuration(4000);
        rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);


        onBindVideoViewHolder(viewHolder);

        // Only the page that matches the pager's current item sets play-when-ready. Other pages
        // keep preparing without sound.
        if (pagePosition == pagerHost.getViewPager().getCurrentItem()) {
            player.setPlayWhenReady(true);
        }

        // The player must be attached to the holder's view before frames can show.
        viewHolder.playerView.setPlayer(player);

        player.addListener(new Player.Listener() {

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // Buffering shows the spinner and preview image only once some data is buffered,
                // and a ready state hides both again.
                if (playbackState == Player.STATE_BUFFERING && player.getTotalBufferedDuration() > 0) {
                    Log.d("Home_VideoFragment", "onPlaybackStateChanged: " + pagePosition + " " + player.getBufferedPercentage() + "%");
                    viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.previewImage.setVisibility(View.VISIBLE);
                    if (TimeUnit.MILLISECONDS.toSeconds(player.getTotalBufferedDuration()) <= 2) {
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.previewImage.setVisibility(View.VISIBLE);
                    }
                } else if (playbackState == Player.STATE_READY) {
                    viewHolder.previewImage.setVisibility(View.INVISIBLE);
                    viewHolder.progressBar.setVisibility(View.INVISIBLE);
                }

                // stop preloading once enough is buffered for a page that is not on screen
                if (pagePosition != pagerHost.getViewPager().getCurrentItem()) {
                    Log.d("Home_VideoF", "onPlaybackStateChanged: " + "Total buffered: " + TimeUnit.MILLISECONDS.toSeconds(player.getTotalBufferedDuration()) + "sec Total duration: " + TimeUnit.MILLISECONDS.toSeconds(player.getDuration()) + "sec " + " div " + pagePosition + " " + player.getBufferedPercentage() + "% ");
                    // toSeconds truncates, so 1999 ms counts as 1 second and does not stop the
                    // player, while 2000 ms counts as 2 and stops it. Stopping frees the player
                    // until onResume prepares it again.
                    if (TimeUnit.MILLISECONDS.toSeconds(player.getTotalBufferedDuration()) >= 2) {
                        Log.d("Home_VideoFragment", "onPlaybackStateChanged: pausing for " + pagerHost.getViewPager().getCurrentItem());
                        player.stop();
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // The retry layout appears only when the cause's text contains "Unable to connect".
                // Every error still shows its cause's message as a toast.
                if (error.getCause().toString().contains("Unable to connect")) {
                    // The cause's toString includes its class name and message, so the check
                    // matches text in either part.
                    viewHolder.networkLayout.setVisibility(View.VISIBLE);
                }
                Log.d("playerErrorNetwork", "onPlayerError: " + error.getLocalizedMessage() + " hhh " + error.getCause());
                Toast.makeText(activity, "" + error.getCause().getMessage(), Toast.LENGTH_SHORT).show();
            }

        });
    }

    public final void showReportDialog(String fbId, String videoId, boolean isReport) {
        // The dialog is inflated without a parent, so setView supplies the one it sits in.
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_report_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        // A transparent background lets the layout's own background show. requireNonNull throws
        // if the dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The dialog fills the screen, and its transparent window leaves the inflated layout's own
        // background visible.
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        EditText reasonEt = view.findViewById(R.id.reason);
        TextView submitButton = view.findViewById(R.id.submit);
        TextView titleText = view.findViewById(R.id.title);
        // In report mode the title from the layout is kept. Block mode replaces it with "Block".
        if (!isReport) {
            titleText.setText("Block");
        }
        submitButton.setOnClickListener(v -> submitReport(reasonEt, isReport, fbId, videoId, dialog, v));
        dialog.show();
    }

    public final void setClickListeners(VideoViewHolder videoViewHolder) {
        // All eight views route to onClick.
        View[] viewArr = new View[8];

        viewArr[0] = videoViewHolder.likeLayout;
        viewArr[1] = videoViewHolder.connectionRetryText;
        viewArr[2] = videoViewHolder.userPic;
        viewArr[3] = videoViewHolder.commentLayout;
        viewArr[4] = videoViewHolder.soundLayout;
        viewArr[5] = videoViewHolder.verticalMenuIcon;
        viewArr[6] = videoViewHolder.usernameText;
        viewArr[7] = videoViewHolder.sharedLayout;

        // A missing view in the layout would make this loop throw a NullPointerException, so all
        // eight ids have to exist in it.
        for (int i = 0; i < viewArr.length; i++) {
            viewArr[i].setOnClickListener(this);
        }
    }

    public final void toggleLikeState() {
        // Updates the item right away, before the request is sent. For example, liked "1" with
        // count "12" becomes "0" and "11". parseInt throws if likeCount is not numeric. Every
        // callback is empty, so a failed request leaves the local change in place. Redrawing is
        // left to the caller.
        Log.d("Home_VideoFragment", "Like_Video: " + videoItem.liked);
        String newState = "1";
        if (videoItem.liked.equals("1")) {
            videoItem.likeCount = "" + (Integer.parseInt(videoItem.likeCount) - 1);
            newState = "0";
        } else {
            videoItem.likeCount = "" + (Integer.parseInt(videoItem.likeCount) + 1);
        }
        videoItem.liked = newState;
        CountFormatter.likeVideo(getLifecycleActivity(), videoItem.id, newState, new DeleteCallback() {
            @Override
            public void onSuccess(String videoId) {
            }

            @Override
            public void onFailure(String error) {
            }

            @Override
            public void onListReceived(ArrayList items) {
            }
        });
    }

    /**
     * Holds the page's views, looked up once by id, and used here only as a container for those
     * lookups, since the fragment, not a RecyclerView adapter, creates it. The playerview and
     * mainlayout ids it reads are also looked up again in onViewCreated.
     */
    public static class VideoViewHolder extends RecyclerView.ViewHolder {
        public PlayerView playerView;
        public LinearLayout likeLayout;
        public ImageView likeImage;
        public TextView likeCountText;
        public ImageView verifiedBadge;
        public TextView soundNameText;
        public ImageView soundImage;
        public TextView descriptionText;
        public ImageView previewImage;
        public TextView usernameText;
        public ProgressBar progressBar;
        public ImageView userPic;
        public LinearLayout soundLayout;
        public RelativeLayout networkLayout;
        public TextView connectionRetryText;
        public LinearLayout commentLayout;
        public TextView commentCountText;
        public ImageView verticalMenuIcon;
        public LinearLayout sharedLayout;

        public VideoViewHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.p_bar);
            usernameText = view.findViewById(R.id.username);
            userPic = view.findViewById(R.id.user_pic);
            soundNameText = view.findViewById(R.id.sound_name);
            soundImage = view.findViewById(R.id.sound_image);
            verifiedBadge = view.findViewById(R.id.varified_btn);
            ImageView imageView = view.findViewById(R.id.exo_pause_home);
            ImageView imageView2 = view.findViewById(R.id.exo_play_home);
            likeLayout = view.findViewById(R.id.like_layout);
            likeImage = view.findViewById(R.id.like_image);
            likeCountText = view.findViewById(R.id.like_txt);
            descriptionText = view.findViewById(R.id.desc_txt);
            networkLayout = view.findViewById(R.id.network_layout);
            connectionRetryText = view.findViewById(R.id.connection_retry);
            RelativeLayout mainLayout = view.findViewById(R.id.mainlayout);
            commentLayout = view.findViewById(R.id.comment_layout);
            ImageView commentImage = view.findViewById(R.id.comment_image);
            commentCountText = view.findViewById(R.id.comment_txt);
            soundLayout = view.findViewById(R.id.sound_image_layout);
            sharedLayout = view.findViewById(R.id.shared_layout);
            verticalMenuIcon = view.findViewById(R.id.verticalMenu);
            previewImage = view.findViewById(R.id.preview_image);
            RelativeLayout profileParent = view.findViewById(R.id.profileParent);
            playerView = view.findViewById(R.id.playerview);
        }
    }
}
