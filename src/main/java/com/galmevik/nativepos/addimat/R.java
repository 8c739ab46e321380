package com.galmevik.nativepos.addimat;

public final class R {
  private R() {}
}
