package com.milevo.jam.passit;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
