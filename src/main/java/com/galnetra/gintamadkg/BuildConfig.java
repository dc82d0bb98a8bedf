package com.galnetra.gintamadkg;

public final class BuildConfig {
  public final static boolean DEBUG = false;
}
