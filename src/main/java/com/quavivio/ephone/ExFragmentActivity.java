package com.quavivio.ephone;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the screens that host support fragments; saved state reaches FragmentActivity untouched.
 */
public class ExFragmentActivity extends FragmentActivity {
}
