package com.fedorvlasov.lazylist;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
