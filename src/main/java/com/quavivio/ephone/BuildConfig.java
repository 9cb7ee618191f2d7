package com.quavivio.ephone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
