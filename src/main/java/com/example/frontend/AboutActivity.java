package com.example.frontend;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the about text; the back arrow closes the screen.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());
    }
}
