package com.mibetor.uploader;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
