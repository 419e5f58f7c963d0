package com.quarotor.branded.activity;

import android.app.Activity;

/**
 * The app's main screen. Its screens are not part of this code.
 *
 */
public class MainActivity extends Activity {
}
