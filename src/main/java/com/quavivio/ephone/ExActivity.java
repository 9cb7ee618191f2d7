package com.quavivio.ephone;

import android.app.Activity;

/**
 * Base of the plain screens. It leaves the window alone, so subclasses can still request
 * window features after super.onCreate.
 */
public class ExActivity extends Activity {
}
