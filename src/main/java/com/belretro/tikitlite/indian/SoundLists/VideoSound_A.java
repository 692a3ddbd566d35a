package com.belretro.tikitlite.indian.SoundLists;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.home.fragment.VideoItem;

/**
 * The sound screen of a video; shows the sound of the VideoItem it is handed as "data".
 */
public class VideoSound_A extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VideoItem item = (VideoItem) getIntent().getSerializableExtra("data");
        TextView text = new TextView(this);
        text.setText(item.soundName + " - " + item.username);
        setContentView(text);
    }
}
