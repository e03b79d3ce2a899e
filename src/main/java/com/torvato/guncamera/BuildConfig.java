package com.torvato.guncamera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
