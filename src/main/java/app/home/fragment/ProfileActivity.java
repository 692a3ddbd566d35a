/*
 * Shows the uploader of a VideoItem passed as the Serializable "data" extra, which
 * HomePagerAdapter.openProfile sends.
 */
package app.home.fragment;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belretro.tikitlite.R;
import com.squareup.picasso.Picasso;

/**
 * The uploader's profile: picture, name and bio of the VideoItem handed as "data".
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // Requires the "data" extra; without it, item is null.
        VideoItem item = (VideoItem) getIntent().getSerializableExtra("data");
        ((TextView) findViewById(R.id.username)).setText(item.firstName + " " + item.lastName + " @" + item.username);
        ((TextView) findViewById(R.id.bio)).setText(item.bio);
        // The placeholder shows until the picture has loaded.
        Picasso.get().load(item.profilePic).placeholder(R.drawable.profile_image_placeholder).into((ImageView) findViewById(R.id.user_pic));
    }
}
