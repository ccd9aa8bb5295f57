package com.velvefen.shopmanager;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
