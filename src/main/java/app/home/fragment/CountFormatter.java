/*
 * Static helpers shared by the feed screens. The progress dialogs share one static slot: show
 * dismisses whatever dialog is up before showing the next one, updateProgress moves the current
 * one, and hideLoader dismisses and clears it. likeVideo and deleteVideo post to the API and split
 * the answer between the callback's two methods by whether its code is "200".
 */
package app.home.fragment;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Locale;

/**
 * Count formatting, the app's one progress dialog, and the like and delete requests.
 */
public class CountFormatter {
    /**
     * The dialog now showing, or null; only one is tracked at a time.
     */
    private static ProgressDialog dialog;

    /** 999 stays 999, 1500 becomes 1.5K, 2000000 becomes 2M; a non-number is returned as given. */
    public static String formatCount(String count) {
        long value;
        try {
            value = Long.parseLong(count);
        } catch (NumberFormatException e) {
            return count;
        }
        String[] units = {"", "K", "M", "B"};
        int unit = 0;
        double shown = value;
        // Divides by 1000 until the value is under 1000 or the unit is B. For example, 1500
        // becomes 1.5 with K, 2500000 becomes 2.5 with M, and 5000000000000 stops at 5000 with B.
        while (Math.abs(shown) >= 1000 && unit < units.length - 1) {
            shown /= 1000;
            unit++;
        }
        // Truncates to one decimal rather than rounding: 1999 gives 1.999, floor(19.99)/10 is 1.9,
        // so the result is "1.9K". A ".0" ending is dropped, so 2000 gives "2K". Locale.US keeps
        // the decimal point a dot on every device.
        String text = String.format(Locale.US, "%.1f", Math.floor(shown * 10) / 10);
        return (text.endsWith(".0") ? text.substring(0, text.length() - 2) : text) + units[unit];
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            // A service matches when its fully qualified class name equals the given class's name.
            if (serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static Bitmap decodeBitmap(String path) {
        // Returns null for a null path, a missing file or a directory; decodeFile itself returns
        // null when the file cannot be decoded as an image.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    public static void showProgressDialog(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
        show(new ProgressDialog(context), "Please wait...", cancelable, cancelOnTouchOutside);
    }

    /** The download dialog: a percentage that updateProgress sets. */
    public static void showDownloadProgress(Context context, boolean cancelable, boolean cancelOnTouchOutside) {
        ProgressDialog download = new ProgressDialog(context);
        download.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        download.setMax(100);
        show(download, "Downloading", cancelable, cancelOnTouchOutside);
    }

    private static void show(ProgressDialog next, String message, boolean cancelable, boolean cancelOnTouchOutside) {
        // Dismisses the old dialog first, so none is left on screen untracked when a new one
        // replaces it.
        hideLoader();
        dialog = next;
        dialog.setMessage(message);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        dialog.show();
    }

    public static void updateProgress(int percent) {
        // Does nothing when no dialog is up.
        if (dialog != null) {
            dialog.setProgress(percent);
        }
    }

    public static void hideLoader() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public static void likeVideo(Activity activity, String videoId, String action, DeleteCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
            params.put("video_id", videoId);
            params.put("action", action);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(activity, "likeDislikeVideo", params, response -> {
            // onSuccess gets the raw answer text. A non-JSON body or a failed request goes to
            // onFailure.
            if (isOk(response)) {
                callback.onSuccess(response);
            } else {
                callback.onFailure(response);
            }
        });
    }

    /** Closes the progress dialog when the answer comes, then calls back with the video id. */
    public static void deleteVideo(Activity activity, String videoId, DeleteCallback callback) {
        JSONObject params = new JSONObject();
        try {
            params.put("fb_id", AppPrefs.prefs.getString("u_id", "0"));
            params.put("video_id", videoId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post(activity, "deleteVideo", params, response -> {
            // Hides the dialog before either callback, so a dialog shown for the delete closes on
            // success and on failure alike.
            hideLoader();
            if (isOk(response)) {
                callback.onSuccess(videoId);
            } else {
                callback.onFailure(response);
            }
        });
    }

    private static boolean isOk(String response) {
        try {
            // ApiClient's code "0" failure body and any text that is not JSON both give false.
            return new JSONObject(response).optString("code").equals("200");
        } catch (JSONException e) {
            return false;
        }
    }
}
