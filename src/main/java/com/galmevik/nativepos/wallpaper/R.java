package com.galmevik.nativepos.wallpaper;

public final class R {
  private R() {}
}
