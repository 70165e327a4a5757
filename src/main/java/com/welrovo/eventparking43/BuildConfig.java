package com.welrovo.eventparking43;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
