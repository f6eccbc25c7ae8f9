package com.amazon.whisperplay.cds.brcm;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
