package com.selmemex.bsport;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
