package com.belretro.tikitlite.indian.Accounts;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in of the sign-in screen: the sign-in service is not part of this source set.
 */
public class Login_A extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Sign in");
        setContentView(text);
    }
}
