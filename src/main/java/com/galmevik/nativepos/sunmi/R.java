package com.galmevik.nativepos.sunmi;

public final class R {
  private R() {}
}
