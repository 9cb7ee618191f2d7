package com.quavivio.ephone;

import android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part for LocalActivityManager under Robolectric: no intent here is for an SDK sandbox (the real check needs a system context the host lacks). Register with @Config(shadows = ...). */
@Implements(value = SdkSandboxActivityAuthority.class, isInAndroidSdk = false)
public class ShadowSdkSandboxActivityAuthority {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
        return false;
    }
}
