package com.pos.secureswype;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
