package com.daldavel.module.otacertification;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
