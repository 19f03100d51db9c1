/*
 * Shows the setti_lay layout as the settings screen and adds nothing else to AppCompatActivity.
 */
package com.pelbebex.hear.voices.setti;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.pelbebex.hear.voices.R;

public class SettingsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setti_lay);
    }
}
