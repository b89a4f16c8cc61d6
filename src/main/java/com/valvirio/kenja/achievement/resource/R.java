package com.valvirio.kenja.achievement.resource;

public final class R {

	private R() {
	}

	public static final class string {
		public static final int app_id = 0x7f090000;
		public static final int gamehelper_app_misconfigured = 0x7f090018;
		public static final int gamehelper_license_failed = 0x7f090019;
		public static final int gamehelper_sign_in_failed = 0x7f09001a;
		public static final int gamehelper_unknown_error = 0x7f09001b;
		public static final int signin_failure = 0x7f090022;
		public static final int signin_other_error = 0x7f090023;

		private string() {
		}
	}
}
