package com.belretro.tikitlite.indian.WatchVideos;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.home.fragment.VideoItem;

/**
 * The single-video screen; nothing in this source set opens it.
 */
public class WatchVideos_F extends AppCompatActivity {

    public void showVideoOptions(VideoItem item) {
        Toast.makeText(this, item.id, Toast.LENGTH_SHORT).show();
    }
}
