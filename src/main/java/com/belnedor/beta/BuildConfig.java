package com.belnedor.beta;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
