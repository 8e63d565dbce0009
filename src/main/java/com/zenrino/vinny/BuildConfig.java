package com.zenrino.vinny;

public final class BuildConfig {
  public final static boolean DEBUG = true;
}
