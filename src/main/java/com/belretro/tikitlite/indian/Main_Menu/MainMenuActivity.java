/*
 * Launcher activity that inflates the main layout, puts a HomeFragment into main_container, and
 * records "Home" as the current screen. It owns one HomeController, whose feed state the tests
 * read through the public homeController field.
 */
package com.belretro.tikitlite.indian.Main_Menu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belretro.tikitlite.R;

import app.home.fragment.AppUtils;
import app.home.fragment.HomeController;
import app.home.fragment.HomeFragment;

/**
 * The launcher: shows the home feed.
 */
public class MainMenuActivity extends AppCompatActivity {
    public static String accessToken;
    public final HomeController homeController = new HomeController();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);
        // This runs only on a first creation, because after a recreation the fragment manager
        // restores the existing HomeFragment, and adding another would stack a second feed.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, new HomeFragment()).commit();
        }
        AppUtils.currentScreen = "Home";
    }
}
