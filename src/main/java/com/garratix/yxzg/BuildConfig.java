package com.garratix.yxzg;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
