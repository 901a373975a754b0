package com.aldevan.dating;

import android.app.Activity;

// the app's home screen, which the end-of-call dialog opens
public class MainActivity extends Activity {
}
