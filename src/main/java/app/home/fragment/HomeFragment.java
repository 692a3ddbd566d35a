package app.home.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.arthenica.mobileffmpeg.Config;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.arthenica.mobileffmpeg.Statistics;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.gson.Gson;
import com.belretro.tikitlite.R;
import com.belretro.tikitlite.indian.Accounts.Login_A;
import com.belretro.tikitlite.indian.Gif.GifEditorActivity;
import com.belretro.tikitlite.indian.Main_Menu.MainMenuActivity;
import com.belretro.tikitlite.indian.Services.Upload_Service;
import com.belretro.tikitlite.indian.simpleClasses.TicTic;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Acts as the CountListener that receives comment-count updates for the current video, and as the
 * click listener for the two feed tabs.
 */
public class HomeFragment extends BaseVideoFragment implements CountListener, View.OnClickListener {

    public ViewPager2 viewPager;
    public HomePagerAdapter pagerAdapter;
    public SwipeRefreshLayout swipeRefresh;
    public Context context;

    public UploadReceiver uploadReceiver;
    public RelativeLayout uploadLayout;
    public ImageView uploadThumb;
    /**
     * Static, so every HomeFragment shares one VideoStorage; each onCreateView replaces it with a
     * new instance. It maps a video id to a saved JSON record and the local file path.
     */
    public static VideoStorage storage;

    public TextView followingButton;
    public TextView relatedButton;

    /**
     * Either "related" or "following". It is sent as the feed "type" on every load, and
     * parseVideoList flips it when a load returns no videos.
     */
    public String feedType = "related";

    /**
     * Holds a preloaded or loading ad from the non-Google SDK. It is set to null right after it is
     * shown, so the next showInterstitialAd call builds a new one.
     */
    public com.facebook.ads.InterstitialAd fbInterstitial;
    /**
     * Set by preloadInterstitialAd's load callback. It is cleared once shown, so a later call
     * loads a fresh ad.
     */
    public InterstitialAd adMobInterstitial;
    /**
     * Counts page selections since the last interstitial. onPageSelected resets it to 0 when it
     * passes 8.
     */
    public int pageChangeCount;
    public MainMenuActivity mainActivity;

    /**
     * The pager position that onCommentCountChanged edits in the shared video list. It is updated
     * on each page selection and before a refresh or tab switch.
     */
    public int currentPage = 0;

    /**
     * True when the last parsed response held at least one video. Only then does enableUserInput
     * ask for another page.
     */
    public boolean hasItems;
    /**
     * Set to true by any ad callback that shows an ad or fails to load one. onVideoMenuClick opens
     * the menu only while it is true, then resets it to false.
     */
    public boolean adShown = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be hosted by MainMenuActivity; the cast throws otherwise. Its
        // homeController owns the feed list that every method here reads and edits.
        mainActivity = (MainMenuActivity) requireActivity();
        // Starts loading an ad early so the first showInterstitialAd can show it at once instead
        // of waiting for a load.
        preloadInterstitialAd();

        // A listener set this way runs in place of the decor view's own inset handling, so the
        // decor view passes insets through unchanged and applies none itself.
        mainActivity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                return insets;
            }
        });

        // Debug logging only; it reports whether two share-target packages are installed.
        Log.d("Home_F", "onCreate: " + AppUtils.isAppInstalled(mainActivity, "com.facebook.katana"));
        Log.d("Home_F", "onCreate: " + AppUtils.isAppInstalled(mainActivity, "com.whatsapp"));

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Kept in a field for the dialogs, toasts, resources and requests made later from
        // callbacks.
        context = getContext();

        viewPager = view.findViewById(R.id.viewpager2);
        pagerAdapter = new HomePagerAdapter(viewPager);

        // FragmentTransaction.replace takes a Fragment, so HomePagerAdapter is committed as a
        // child fragment into the pager's container id.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.viewpager2, pagerAdapter);
        transaction.commit();


        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Remembered so comment-count updates target the video now on screen.
                currentPage = position;
                pageChangeCount++;

                final ArrayList<VideoItem> items = mainActivity.homeController.getFeedState().getVideoList();

                // Reaching the last loaded video locks swiping while enableUserInput requests the
                // next page (when the last load had items) and then unlocks it. For example, with
                // 10 items, selecting position 9 triggers this step.
                if(position == items.size() - 1){
                    viewPager.setUserInputEnabled(false);
                    enableUserInput();
                }


                // Shows an interstitial on every ninth selection: the counter goes from 1 up to 9,
                // exceeds 8, and is reset to 0.
                if(pageChangeCount > 8){
                    pageChangeCount = 0;
                    showInterstitialAd();
                }

            }
        });

        followingButton = view.findViewById(R.id.following_btn);
        relatedButton = view.findViewById(R.id.related_btn);
        
        storage = new VideoStorage(context);

        followingButton.setOnClickListener(this);
        relatedButton.setOnClickListener(this);

        new ToolbarHelper(mainActivity);

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        // Makes the refresh spinner travel from offset 0 to 200 px without scaling.
        swipeRefresh.setProgressViewOffset(false, 0, 200);
        swipeRefresh.setColorSchemeResources(R.color.black);

        // Swiping starts locked. Within this class, only enableUserInput turns it back on.
        viewPager.setUserInputEnabled(false);

        swipeRefresh.setOnRefreshListener(this::onRefresh);

        // The first load shows progress and asks for the page at the pager's current item, which
        // is 0 on a fresh view.
        loadVideos(true);

        uploadLayout = view.findViewById(R.id.upload_video_layout);
        uploadThumb = view.findViewById(R.id.uploading_thumb);

        uploadReceiver = new UploadReceiver();
        // Registered here and unregistered in onDestroyView. The field is cleared afterwards so a
        // second onDestroyView does not unregister it twice.
        mainActivity.registerReceiver(uploadReceiver, new IntentFilter("uploadVideo"));

        // Restores the upload banner if an upload was already running before this view was
        // created. The thumbnail path comes from preferences and is decoded only when it yields a
        // bitmap.
        if (CountFormatter.isServiceRunning(context, Upload_Service.class)) {
            uploadLayout.setVisibility(View.VISIBLE);

            String uploadThumbPath = AppPrefs.prefs.getString("uploading_video_thumb", "");

            Bitmap thumbnail = CountFormatter.decodeBitmap(uploadThumbPath);
            if (thumbnail != null)
                uploadThumb.setImageBitmap(thumbnail);
        }

        return view;
    }

    /**
     * Responds to the "uploadVideo" broadcast by showing the banner and thumbnail while
     * Upload_Service is running, and hiding it once the service has stopped. It uses the
     * fragment's view fields, so it must only run while the view exists, which the register and
     * unregister pairing ensures.
     */
    public class UploadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CountFormatter.isServiceRunning(context, Upload_Service.class)) {

                uploadLayout.setVisibility(View.VISIBLE);
                String uploadThumbPath = AppPrefs.prefs.getString("uploading_video_thumb", "");
                Bitmap thumbnail = CountFormatter.decodeBitmap(uploadThumbPath);
                if (thumbnail != null)
                    uploadThumb.setImageBitmap(thumbnail);

            } else {
                uploadLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (uploadReceiver != null) {
            mainActivity.unregisterReceiver(uploadReceiver);
            uploadReceiver = null;
        }
    }

    @Override
    public void onResume() {
        // Sets the pager to its own current position before the base class resumes.
        int curItem = viewPager.getCurrentItem();
        viewPager.setCurrentItem(curItem);

        super.onResume();
    }

    public void openLogin() {
        // Opens the login screen with a bottom-to-top slide transition. It is reached when the
        // "following" tab is tapped without a login.
        Intent i = new Intent(getLifecycleActivity(), Login_A.class);
        startActivity(i);
        mainActivity.overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
    }


    @Override
    public void onCommentCountChanged(String commentCount) {
        // Throws NumberFormatException for a non-numeric count. A count such as "007" is stored
        // back as "7".
        int count = Integer.parseInt(commentCount);

        ArrayList<VideoItem> items = mainActivity.homeController.getFeedState().getVideoList();
        // Edits the list item at currentPage in place, so the edit only lands on the right video
        // while that index still matches the shown page.
        VideoItem item = items.get(currentPage);

        item.commentCount = String.valueOf(count);
        items.set(currentPage, item);
    }

    /**
     * Returns true only when every listed permission is granted; it stops at the first one that is
     * denied. A null context, a null array or no permissions at all also give true, because the
     * loop is skipped.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * url is a local file path, not a web link. typePos picks the target package: 0 and 1 are the
     * first two share targets, 2 and 3 the next two. Any other value leaves pkg empty and sets no
     * package.
     */
    public void shareToApp(final Activity activity, String url, final int typePos) {

        String appLink = "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName();

        Uri uri = getFileUri(activity, url);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("*/*");
        // The stream URI is a content URI from FileProvider on newer systems, so the receiving app
        // needs this read grant to open it.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Download Clipster App - Best Short Video App Enjoy the Most Viral & Trending videos Click hear to download now  👉 " + appLink);


        String pkg = "";

        switch (typePos) {
            case 0:
                // Prefers the full app and falls back to its lite package. The fallback is set
                // even when it is not installed, and the install check below then shows the toast.
                if (AppUtils.isAppInstalled(activity, "com.facebook.katana")) {
                    pkg = "com.facebook.katana";
                } else {
                    pkg = "com.facebook.lite";
                }
                shareIntent.setPackage(pkg);

                break;

            case 1:
                pkg = "com.facebook.orca";
                shareIntent.setPackage(pkg);
                break;

            case 2:
                pkg = "com.instagram.android";
                shareIntent.setPackage(pkg);
                break;


            case 3:
                pkg = "com.whatsapp";
                shareIntent.setPackage(pkg);
                break;


        }

        // The share only starts when the chosen package is installed. Request code 1 is used for
        // the result.
        if (AppUtils.isAppInstalled(activity, pkg)) {
            try {
                activity.startActivityForResult(shareIntent, 1);
                return;
            } catch (ActivityNotFoundException ignored) {

            }
        }

        // Reached when the package is missing or has no activity for the intent.
        Toast.makeText(activity, "App Not Available.", Toast.LENGTH_SHORT).show();
    }

    /**
     * The context field comes from getContext(), so this cast relies on the host being an
     * Activity.
     */
    public void shareToWhatsApp(File file) {
        shareToApp((Activity) context, file.getAbsolutePath(), 3);
    }

    public void shareToFacebook(File file) {
        try {
            shareToApp((Activity) context, file.getAbsolutePath(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareToMessenger(File file) {
        try {
            shareToApp((Activity) context, file.getAbsolutePath(), 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void shareToInstagram(File file) {
        try {
            sendIntentToInstagram("video/*", file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives a content URI through FileProvider on Lollipop and later, which needs this authority
     * to match a provider declared in the manifest. Earlier systems get a plain file URI.
     */
    public static Uri getFileUri(Activity activity, String filePath) {
        File file = new File(filePath);
        Uri uri = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                uri = FileProvider.getUriForFile(activity, "com.belretro.tikitlite.fileprovider", file);
            } else {
                uri = Uri.fromFile(file);
            }

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        return uri;
    }

    /**
     * Method to send intent to instagram
     *
     * @param type post type
     * @param url  file path
     */
    public final void sendIntentToInstagram(String type, String url) {
        Intent mediaShareIntent = new Intent(Intent.ACTION_SEND);
        mediaShareIntent.setPackage("com.instagram.android");
        mediaShareIntent.setType(type);
        mediaShareIntent.putExtra(Intent.EXTRA_STREAM, getFileUri(getLifecycleActivity(), url));

        // Wrapped in a chooser, so the user confirms the target even though the intent names a
        // package.
        startActivity(Intent.createChooser(mediaShareIntent, "Share to"));
    }

    @Override
    public void onClick(View v) {
        // Both tabs reset the shared feed before loading, so old videos from the other feed type
        // are not kept. feedType must be set first, because loadVideos reads it.
        switch (v.getId()) {

            case R.id.following_btn:
                // The following feed needs a login; without one, nothing changes and the login
                // screen opens.
                if(AppPrefs.prefs.getBoolean("is_login", false)) {
                    feedType = "following";
                    swipeRefresh.setRefreshing(true);
                    relatedButton.setTextColor(context.getResources().getColor(R.color.graycolor2));
                    followingButton.setTextColor(context.getResources().getColor(R.color.white));
                    mainActivity.homeController.resetFeed();

                    loadVideos(true);
                } else openLogin();
                break;

            case R.id.related_btn:
                feedType = "related";
                swipeRefresh.setRefreshing(true);
                relatedButton.setTextColor(context.getResources().getColor(R.color.white));
                followingButton.setTextColor(context.getResources().getColor(R.color.graycolor2));
                mainActivity.homeController.resetFeed();
                // Records the pager position after the reset. loadVideos then asks for this same
                // index as the "page".
                currentPage = viewPager.getCurrentItem();

                loadVideos(true);
                break;
        }
    }

    /**
     * Pull-to-refresh: clears the feed, locks swiping until enableUserInput runs again, and
     * reloads with progress.
     */
    private void onRefresh() {
        mainActivity.homeController.resetFeed();
        viewPager.setUserInputEnabled(false);
        currentPage = viewPager.getCurrentItem();
        loadVideos(true);
    }

    /**
     * Loads the next page without progress only when the previous load had items, and swallows any
     * failure. Swiping is re-enabled in every case, even if no request is sent.
     */
    public final void enableUserInput() {
        if (hasItems) {
            try {
                loadVideos(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        viewPager.setUserInputEnabled(true);
    }

    /**
     * An empty reason keeps the dialog open with a toast. A non-empty one sends either a report or
     * a block (never an unblock) and then dismisses the dialog.
     */
    private void onReasonSubmit(EditText reasonEt, boolean isReport, String fbId, String videoId, int position, AlertDialog dialog, View view) {
        if (!reasonEt.getText().toString().isEmpty()) {
            String reason = reasonEt.getText().toString();

            if (isReport) {
                reportVideo(fbId, videoId, reason);
            } else {
                blockOrUnblockUser(fbId, reason, false, position);
            }

            dialog.dismiss();
        } else Toast.makeText(context, "Please Enter Reason", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows an ad from the SDK chosen by TicTic.adConfig. A ready preloaded ad is shown at once;
     * otherwise a new one is loaded and shown as soon as it arrives. Every show and every load
     * failure sets adShown, which unblocks onVideoMenuClick.
     */
    public void showInterstitialAd() {
        Log.d("Home_F", "Load_add: loading" + adMobInterstitial + " ");

        if (!TicTic.adConfig.usesGoogleAds()) {
            InterstitialAdListener adListener = new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    // Interstitial Ad displayed callback
                    Log.e("Home_F", "Interstitial ad displayed.");
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    // Interstitial Ad dismissed callback
                    Log.e("Home_F", "Interstitial ad dismissed.");
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    // Ad error callback
                    Log.e("Home_F", "Interstitial ad failed to load: " + adError.getErrorMessage());
                    // A failed load still counts as shown, so the video menu is not blocked for
                    // good.
                    adShown = true;
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.d("Home_F", "Interstitial ad is loaded and ready to be displayed!");
                    // Shows the ad the moment it loads and drops the reference, so it is never
                    // shown twice.
                    if (fbInterstitial.isAdLoaded()) {
                        fbInterstitial.show();
                        adShown = true;
                        fbInterstitial = null;
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Ad impression logged callback
                    Log.d("Home_F", "Interstitial ad impression logged!");
                }
            };

            // Only the preloaded ad can already be loaded here, because the new ads built below
            // show themselves from onAdLoaded.
            if (fbInterstitial != null && fbInterstitial.isAdLoaded()) {
                fbInterstitial.show();
                adShown = true;
                fbInterstitial = null;
            } else {
                // This ad is built with the listener above. The preloaded one in
                // preloadInterstitialAd has no listener, so nothing reacts when it loads.
                fbInterstitial = new com.facebook.ads.InterstitialAd(mainActivity, "YOUR_PLACEMENT_ID");
                com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig loadAdConfig = fbInterstitial.buildLoadAdConfig().withAdListener(adListener).build();
                fbInterstitial.loadAd(loadAdConfig);
            }
        } else {
            // adMobInterstitial is non-null only after a preload finished and before it was shown.
            if (adMobInterstitial != null) {
                adMobInterstitial.show(mainActivity);
                adShown = true;
                adMobInterstitial = null;
            } else {
                // Loads and shows in one step, clearing the reference so the next call starts
                // another load.
                InterstitialAd.load(mainActivity, mainActivity.getString(R.string.my_Interstitial_Add), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        super.onAdLoaded(interstitialAd);
                        adMobInterstitial = interstitialAd;
                        adMobInterstitial.show(mainActivity);
                        adShown = true;
                        adMobInterstitial = null;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        adShown = true;
                        Log.e("Home_F", "onAdFailedToLoad: " + loadAdError.toString());
                    }
                });
            }
        }
    }

    /**
     * Starts an ad load without showing it. The non-Google ad is kept in fbInterstitial as soon as
     * it is built, while the Google ad reaches adMobInterstitial only when its load succeeds.
     */
    public final void preloadInterstitialAd() {

        if (!TicTic.adConfig.usesGoogleAds()) {
            fbInterstitial = new com.facebook.ads.InterstitialAd(mainActivity, "YOUR_PLACEMENT_ID");
            com.facebook.ads.InterstitialAd.InterstitialLoadAdConfig loadAdConfig = fbInterstitial.buildLoadAdConfig().build();
            fbInterstitial.loadAd(loadAdConfig);
        } else {
            InterstitialAd.load(mainActivity, mainActivity.getString(R.string.my_Interstitial_Add), new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    super.onAdLoaded(interstitialAd);
                    adMobInterstitial = interstitialAd;
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    super.onAdFailedToLoad(loadAdError);
                    Log.e("Home_F", "onAdFailedToLoad: " + loadAdError.toString());
                }
            });
        }
    }


    /**
     * The first tap after the menu was last opened shows or loads an ad instead of opening the
     * menu. Once an ad has been shown or has failed, the next tap opens the action sheet and
     * clears adShown, so the cycle starts again.
     */
    public void onVideoMenuClick(int position, VideoItem item) {

        if (!adShown) {
            showInterstitialAd();
        } else {
            adShown = false;

            // The sheet reports the chosen action back through a Bundle, which onMenuAction reads
            // with this item and position.
            VideoActionSheet addActionSheet = new VideoActionSheet(item.id, args -> onMenuAction(item, position, args));
            Bundle args = new Bundle();
            args.putString("video_id", item.id);
            args.putString("user_id", item.fbId);
            addActionSheet.setArguments(args);
            addActionSheet.show(getChildFragmentManager(), "");
        }

    }

    /**
     * The Bundle must hold an "action" string, because a switch on a null String throws. Save, GIF
     * and share actions reuse a stored local copy when its file still exists, and otherwise
     * download it with a clickedBtn code: 0 save, 1 GIF editor, 2 to 5 the four share targets.
     */
    private void onMenuAction(final VideoItem item, final int position, Bundle args) {

        final String action = args.getString("action");

        switch (action) {
            case "delete":
                CountFormatter.showProgressDialog(context, false, false);
                // Shows a blocking progress dialog and deletes on the server. Only success changes
                // local state, and failure is ignored.
                CountFormatter.deleteVideo(getLifecycleActivity(), item.id, new DeleteCallback() {
                    @Override
                    public void onSuccess(String videoId) {
                        ArrayList<VideoItem> items = mainActivity.homeController.getFeedState().getVideoList();
                        // The shared list and the adapter are both trimmed at the same index so
                        // pages and data stay aligned.
                        items.remove(position);
                        pagerAdapter.removeItem(position);
                    }

                    @Override
                    public void onFailure(String error) {

                    }

                    @Override
                    public void onListReceived(ArrayList items) {

                    }
                });

                break;

            case "report":
                showReportDialog(item.fbId, item.id, true, position);
                break;

            case "save":
                // Saving downloads only when no record exists for this id. Code 0 means nothing
                // opens after the file is saved.
                if (!storage.exists(item.id)) {
                    downloadForShare(item, 0);
                } else {
                    Toast.makeText(context, "Video Downloaded", Toast.LENGTH_SHORT).show();
                }
                break;

            case "gifedit":
                if (storage.exists(item.id)) {
                    String path = storage.getPath(item.id);
                    // A stored record can outlive its file, for example if the file was deleted
                    // outside the app, so the file is checked and downloaded again when missing.
                    if (new File(path).exists()) {
                        startActivity(new Intent(getLifecycleActivity(), GifEditorActivity.class).putExtra("videoPath", path));
                    } else {
                        downloadForShare(item, 1);
                    }
                } else {
                    downloadForShare(item, 1);
                }

                break;

            case "whatsApp":
                if (storage.exists(item.id)) {
                    String path = storage.getPath(item.id);
                    File file = new File(path);
                    if (file.exists()) {
                        shareToWhatsApp(file.getAbsoluteFile());
                    } else {
                        downloadForShare(item, 2);
                    }
                } else {
                    downloadForShare(item, 2);
                }

                break;

            case "Facebook":
                if (storage.exists(item.id)) {
                    String path = storage.getPath(item.id);
                    File file = new File(path);
                    if (file.exists()) {
                        shareToFacebook(file.getAbsoluteFile());
                    } else {
                        downloadForShare(item, 3);
                    }
                } else {
                    downloadForShare(item, 3);
                }

                break;

            case "Messanger":
                if (storage.exists(item.id)) {
                    String path = storage.getPath(item.id);
                    File file = new File(path);
                    if (file.exists()) {
                        shareToMessenger(file.getAbsoluteFile());
                    } else {
                        downloadForShare(item, 4);
                    }
                } else {
                    downloadForShare(item, 4);
                }

                break;

            case "Instagram":
                if (storage.exists(item.id)) {
                    String path = storage.getPath(item.id);
                    File file = new File(path);
                    if (file.exists()) {
                        shareToInstagram(file.getAbsoluteFile());
                    } else {
                        downloadForShare(item, 5);
                    }
                } else {
                    downloadForShare(item, 5);
                }

                break;

            default:

                break;
        }

    }

    /**
     * One dialog serves both report and block. The layout's title stays for reports and is
     * replaced with "Block" otherwise. Submit passes the typed reason to onReasonSubmit.
     */
    public final void showReportDialog(String userFbId, String videoId, boolean isReportDialog, int position) {
        View dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_report_view, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dialogView);
        AlertDialog alertDialog = builder.create();
        // The dialog window fills the screen over a transparent background.
        Objects.requireNonNull(alertDialog.getWindow()).setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        Objects.requireNonNull(alertDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final EditText reasonEt = dialogView.findViewById(R.id.reason);
        final TextView submitButton = dialogView.findViewById(R.id.submit);
        final TextView titleText = dialogView.findViewById(R.id.title);

        if (!isReportDialog) {
            titleText.setText("Block");
        }

        submitButton.setOnClickListener(v -> onReasonSubmit(reasonEt, isReportDialog, userFbId, videoId, position, alertDialog, v));

        alertDialog.show();
    }

    public final void reportVideo(String fbId, String videoId, String reason) {
        JSONObject param = new JSONObject();
        try {
            param.put("fb_id", fbId);
            param.put("video_id", videoId);
            param.put("reason", reason);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The reply is shown as a toast through showServerMessage.
        ApiClient.post(context, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6ENFKmVMlR3Z4aqRHfkIU6A8ymHDzwJsw4iDeNkDd/tALIApWtW0Kl6kuPz6k5fcP0=", param, s -> {
            showServerMessage(s);
        });
    }

    /**
     * Expects a reply shaped like {"msg":[{"response":...}]}. Any parse failure is printed and no
     * toast appears.
     */
    private void showServerMessage(String s){
        try {
            JSONObject object = new JSONObject(s);
            JSONArray array = object.getJSONArray("msg");
            JSONObject obj = array.optJSONObject(0);
            Toast.makeText(context, obj.optString("response"), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fb_id is the signed-in user's id from preferences ("0" when absent), and block_user_fb_id is
     * the target. A reason is sent only when blocking.
     */
    public final void blockOrUnblockUser(String fbId, String reason, boolean isUnblock, int position) {
        JSONObject param = new JSONObject();
        try {
            if (isUnblock) {
                param.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
                param.put("block_user_fb_id", fbId);
                param.put("status", "unblock");
            } else {
                param.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
                param.put("block_user_fb_id", fbId);
                param.put("reason", reason);
                param.put("status", "block");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ApiClient.post(context, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6EwHtclDqf8KmKWZH8Q2+GMUGBUvO96n22dfGW6lO846jFy5icoFme5Rav+obx1yu8=", param, new ApiCallback() {
            @Override
            public void onResponse(String s) {
                try {
                    JSONObject object = new JSONObject(s);
                    String code = object.optString("code");
                    JSONArray array = object.getJSONArray("msg");
                    JSONObject obj = array.optJSONObject(0);

                    // The local isBlocked flag at position changes only on code "200", to "1" for
                    // a block and "0" for an unblock. The server's response text is toasted
                    // whatever the code.
                    if (code.equals("200")) {
                        if (isUnblock) {
                            mainActivity.homeController.getFeedState().getVideoList().get(position).isBlocked = "0";
                        } else {
                            mainActivity.homeController.getFeedState().getVideoList().get(position).isBlocked = "1";
                        }
                    }

                    Toast.makeText(context, obj.optString("response"), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for a download URL for the video and shows a progress dialog. The reply goes
     * to onDownloadUrlResponse with the same clickedBtn, which decides what opens once the file is
     * ready.
     */
    public void downloadForShare(VideoItem item, int clickedBtn) {
        JSONObject param = new JSONObject();
        try {
            param.put("video_id", item.id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CountFormatter.showProgressDialog(context, false, false);
        ApiClient.post(context, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6Go/C4sLtvN2joCnVBvOZi9Ml9Iyga5pd0a7RnBGoZs6A==", param, s -> {
            onDownloadUrlResponse(item, clickedBtn, s);
        });
    }

    /**
     * Hides the loader first so it closes on every reply. Only code "200" with a "download_url"
     * leads on to processing; a missing field throws a JSONException, which is caught, and nothing
     * else happens.
     */
    private void onDownloadUrlResponse(VideoItem item, int clickedBtn, String s) {
        CountFormatter.hideLoader();
        try {
            JSONObject object = new JSONObject(s);
            String code = object.optString("code");

            if (code.equals("200")) {
                JSONArray array = object.optJSONArray("msg");
                JSONObject obj = array.optJSONObject(0);

                String downloadUrl = obj.getString("download_url");
                if (downloadUrl != null) {
                    CountFormatter.showDownloadProgress(context, false, false);
                    processVideoWithWatermark(downloadUrl, item, clickedBtn);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void processVideoWithWatermark(String videoPath, VideoItem videoItem, int clickedBtn) {
        // The watermark image is copied to a fixed name in the public Pictures folder on each run.
        // A failed copy is only printed, and FFmpeg still runs with whatever file is at that path.
        String watermarkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES) + "/watermark.png";
        try {
            copyRawResource(R.drawable.watermark_1, watermarkPath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Named by video id, so re-downloading the same video overwrites its earlier output (-y in
        // the command).
        String outputFilePath = AppPrefs.videoDir + videoItem.id + ".mp4";

        // Reads the remote video and the watermark. The watermark is overlaid 5 px from the right
        // and 10 px from the bottom, and the escaped username is drawn in white size-15 text 15 px
        // from the right and 7 px from the bottom. The result is encoded with libx264 at 900k.
        String[] ffmpegCommand = {"-y", "-i", videoPath, "-i", watermarkPath, "-filter_complex", "[0:v][1:v]overlay=main_w-overlay_w-5:main_h-overlay_h-10, drawtext=fontfile=/system/fonts/RobotoCondensed-Regular.ttf: text=" + escapeDrawtextValue(videoItem.username) + ": fontcolor=white: fontsize=15: x=w-tw-15: y=h-th-7", "-b", "900k", "-vcodec", "libx264", outputFilePath};

        FFmpegMediaMetadataRetriever m_retriever = new FFmpegMediaMetadataRetriever();
        // Opens the same remote URL a second time just to read its duration before the encode
        // starts.
        m_retriever.setDataSource(videoPath);

        long videoDuration = Long.parseLong(m_retriever.extractMetadata("duration")) / 1000;
        m_retriever.release();
        // The whole length in seconds is passed on as the duration. For example, 125000 ms
        // becomes 125 s.
        long totalDuration = videoDuration;

        executeMerge(ffmpegCommand, videoItem, clickedBtn, outputFilePath, totalDuration);
    }

    /**
     * Escapes text at two levels. First it quotes the drawtext value: backslash and % are escaped,
     * and the text is wrapped in single quotes, with each inner quote written as '\''. Then every
     * backslash, quote, bracket, comma and semicolon gets a backslash for the filtergraph parser.
     * Example: "x,y" becomes 'x,y' and then \'x\,y\'.
     */
    private static String escapeDrawtextValue(String text) {
        String literal = text.replace("\\", "\\\\").replace("%", "\\%");
        String quoted = "'" + literal.replace("'", "'\\''") + "'";
        StringBuilder sb = new StringBuilder();
        for (char c : quoted.toCharArray()) {
            if ("\\'[],;".indexOf(c) >= 0) {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Copies in 1 KB chunks until read returns -1. The output stream truncates any existing file,
     * so createNewFile returning false for an existing file does no harm. Both streams are closed
     * by try-with-resources, and IOException goes to the caller.
     */
    public final void copyRawResource(int rawResourceId, String destinationPath) throws IOException {
        try (InputStream in = getResources().openRawResource(rawResourceId)) {
            File file = new File(destinationPath);
            file.createNewFile();
            try (FileOutputStream out = new FileOutputStream(file)) {
                int read;
                byte[] buffer = new byte[1024];
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
        }
    }

    public final int calculateProgress(int videoTime, long totalDuration) {
        float duration = AppUtils.getTotalVideoLength(totalDuration);
        // Caps the result at 100. If getTotalVideoLength returned 125 for a 125 s clip, a time of
        // 62500 would give 62500 / 125 * 100 / 1000 = 50. A duration of 0 gives Infinity, which
        // casts to Integer.MAX_VALUE and is capped to 100.
        return Math.min((int) (((float) videoTime / duration) * 100 / 1000), 100);
    }

    public final void executeMerge(String[] command, VideoItem videoItem, int clickedBtn, String outputFilePath, long duration) {
        // Runs the encode off the calling thread and returns at once. The lambda receives the
        // run's id and return code when it ends.
        final long executionId = FFmpeg.executeAsync(command, (finishedId, returnCode) -> onFfmpegFinished(videoItem, clickedBtn, outputFilePath, finishedId, returnCode));
        Log.e("Home_F", "execFFmpegMergeVideo executionId-" + executionId);

        // Registered after the run has started. Each statistics update is turned into a percentage
        // for the progress dialog.
        Config.enableStatisticsCallback(newStatistics -> {
            onFfmpegStatistics(duration, newStatistics);
        });
    }

    private void onFfmpegFinished(VideoItem videoItem, int clickedBtn, String outputFilePath, long executionId, int returnCode) {
        // Return code 0 is success. Every branch hides the loader, so the progress dialog never
        // stays up after a run.
        if (returnCode == 0) {
            CountFormatter.hideLoader();

            scanMediaAndOpen(videoItem, clickedBtn, outputFilePath);
            Toast.makeText(mainActivity, "Saved to " + Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), Toast.LENGTH_SHORT).show();

        } else if (returnCode == 255) {
            // The library reports a cancelled run as 255.
            Log.e("Home_F", "Async command execution cancelled by user.");
            CountFormatter.hideLoader();
            Toast.makeText(mainActivity, "Async command execution cancelled by user.", Toast.LENGTH_SHORT).show();

        } else {
            Log.e("Home_F", String.format("Async command execution failed with returnCode=%d.", returnCode));
            CountFormatter.hideLoader();
            Toast.makeText(mainActivity, "Fail to Download", Toast.LENGTH_SHORT).show();

        }
    }

    private void onFfmpegStatistics(long duration, Statistics newStatistics) {
        int progress = this.calculateProgress(newStatistics.getTime(), duration);
        CountFormatter.updateProgress(progress);
    }

    /**
     * The scan adds the output file to the media store. Only in its completion callback is the
     * video recorded in storage, keyed by id with its JSON and the scanned path, so later menu
     * actions find the local copy. clickedBtn then opens the GIF editor (1) or one of the four
     * shares (2 to 5); 0 only saves.
     */
    public void scanMediaAndOpen(final VideoItem videoItem, final int clickedBtn, String outputFilePath) {
        MediaScannerConnection.scanFile(getLifecycleActivity(), new String[]{outputFilePath}, null, new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                storage.save(videoItem.id, new Gson().toJson(videoItem), path);
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
                if (clickedBtn == 1) {
                    startActivity(new Intent(getLifecycleActivity(), GifEditorActivity.class).putExtra("videoPath", path));
                } else if (clickedBtn == 2) {
                    File file = new File(path);
                    shareToWhatsApp(file.getAbsoluteFile());
                } else if (clickedBtn == 3) {
                    File file = new File(path);
                    shareToFacebook(file.getAbsoluteFile());

                } else if (clickedBtn == 4) {
                    File file = new File(path);
                    shareToMessenger(file.getAbsoluteFile());
                } else if (clickedBtn == 5) {
                    File file = new File(path);
                    shareToInstagram(file.getAbsoluteFile());

                }
            }
        });
    }

    /**
     * On code "200", turns each "msg" entry into a VideoItem. Each entry must have "user_info" and
     * "count" objects, while "sound" is optional. Any other code shows the server's "msg" as a
     * toast.
     */
    public void parseVideoList(String s, boolean showProgress) {
        try {
            JSONObject object = new JSONObject(s);
            String code = object.optString("code");

            if (code.equals("200")) {
                JSONArray array = object.getJSONArray("msg");
                ArrayList<VideoItem> list = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    VideoItem item = new VideoItem();
                    item.fbId = obj.optString("fb_id");

                    JSONObject userInfoObj = obj.optJSONObject("user_info");
                    item.username = userInfoObj.optString("username");
                    // Missing names fall back to the app name and "User". A missing profile_pic
                    // becomes the text "null".
                    item.firstName = userInfoObj.optString("first_name", context.getResources().getString(R.string.app_name));
                    item.lastName = userInfoObj.optString("last_name", "User");
                    item.profilePic = userInfoObj.optString("profile_pic", "null");
                    item.verified = userInfoObj.optString("verified");
                    item.bio = userInfoObj.optString("bio");

                    JSONObject soundObj = obj.optJSONObject("sound");
                    if (soundObj != null) {
                        item.soundId = soundObj.optString("id");
                        item.soundName = soundObj.optString("sound_name");
                        item.soundThumb = soundObj.optString("thum");
                        JSONObject audioObj = soundObj.optJSONObject("audio_path");
                        item.audioMp3 = audioObj.optString("mp3");
                        item.audioAcc = audioObj.optString("acc");
                    }

                    JSONObject countObj = obj.optJSONObject("count");
                    item.likeCount = countObj.optString("like_count");
                    item.commentCount = countObj.optString("video_comment_count");

                    item.id = obj.optString("id");
                    item.liked = obj.optString("liked");
                    item.videoUrl = obj.optString("video");
                    item.description = obj.optString("description");
                    item.thumb = obj.optString("thum");
                    item.created = obj.optString("created");
                    item.isBlocked = obj.optString("is_block");

                    list.add(item);
                }

                // A non-empty page is handed to homeController, with showProgress passed along.
                if (!list.isEmpty()) {
                    Log.d("Home_F", "Parse_data: " + list.size());
                    hasItems = true;
                    mainActivity.homeController.setVideoList(list, showProgress);
                } else {
                    // An empty page flips to the other feed type and swaps the tab colours, but
                    // does not reload. The next loadVideos call asks for the other feed.
                    if (feedType.equalsIgnoreCase("related")) {
                        feedType = "following";
                        relatedButton.setTextColor(context.getResources().getColor(R.color.graycolor2));
                        followingButton.setTextColor(context.getResources().getColor(R.color.white));
                    } else if (feedType.equalsIgnoreCase("following")) {
                        feedType = "related";
                        relatedButton.setTextColor(context.getResources().getColor(R.color.white));
                        followingButton.setTextColor(context.getResources().getColor(R.color.graycolor2));
                    }
                }

                // Clearing hasItems stops enableUserInput from requesting more pages after an
                // empty one.
                if (list.isEmpty()){
                    hasItems = false;
                }
                list.clear();
            } else {
                String msg = object.optString("msg");
                Toast.makeText(context, "" + msg, Toast.LENGTH_SHORT).show();
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public final void loadVideos(boolean showProgress) {
        // The device's ANDROID_ID is sent as device_id with each feed request.
        String android_id = Settings.Secure.getString(AppContextHolder.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        JSONObject param = new JSONObject();
        try {
            param.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
            param.put("token", MainMenuActivity.accessToken);
            param.put("type", feedType);
            // The pager's current position is sent as the page number, so the page requested
            // depends on where the user is in the pager.
            param.put("page", String.valueOf(viewPager.getCurrentItem()));
            param.put("device_id",String.valueOf(android_id));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(context, "f020Rcn9k0DIFb7Xlsgzrq/MQRquTMae2NKUnh03C6ErdeTH8f2N64hythIOE0Lp5Wns+sMRK3rYiQsc8NB1Aw==", param, s -> {
            onVideosResponse(showProgress, s);
        });
    }

    private void onVideosResponse(boolean showLoader, String s) {
        // The refresh spinner stops before parsing, so it stops even when the reply is an error or
        // cannot be parsed.
        swipeRefresh.setRefreshing(false);
        parseVideoList(s, showLoader);
    }
}
