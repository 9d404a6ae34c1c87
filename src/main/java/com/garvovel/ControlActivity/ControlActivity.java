package com.garvovel.ControlActivity;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens.
 */
public class ControlActivity extends AppCompatActivity {
}
