package com.ixterio.client;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
