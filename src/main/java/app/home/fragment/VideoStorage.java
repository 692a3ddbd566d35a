package app.home.fragment;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The record of saved videos: each video id with its JSON and the path of its saved file.
 */
public class VideoStorage {
    private final SharedPreferences store;

    public VideoStorage(Context context) {
        store = context.getSharedPreferences("saved_videos", Context.MODE_PRIVATE);
    }

    public boolean exists(String id) {
        return store.contains("path_" + id);
    }

    public String getPath(String id) {
        return store.getString("path_" + id, null);
    }

    public void save(String id, String json, String path) {
        store.edit().putString("video_" + id, json).putString("path_" + id, path).apply();
    }
}
