package com.ie7.e7netshop;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
