package com.valvirio.kenja.achievement;

public final class R {

  private R() {

  }

  public static final class string {

    private string() {

    }

    public static final int gamehelper_app_misconfigured = 2131296280;

    public static final int gamehelper_license_failed = 2131296281;

    public static final int gamehelper_sign_in_failed = 2131296282;

    public static final int gamehelper_unknown_error = 2131296283;

    public static final int signin_failure = 2131296290;

    public static final int signin_other_error = 2131296291;
  }
}
