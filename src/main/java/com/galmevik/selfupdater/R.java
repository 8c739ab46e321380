package com.galmevik.selfupdater;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_self_update_notification = 2131231370;
  }
}
