package com.dradavex.GooglePlayResources;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static final int gpg_APP_ID = 2131427359;

    public static final int webclient_id = 2131427367;
  }
}
