package com.selnoren.scanner;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
