package com.belretro.tikitlite.indian.Gif;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The GIF editor's screen; shows the video it is handed as "videoPath".
 */
public class GifEditorActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("videoPath"));
        setContentView(text);
    }
}
