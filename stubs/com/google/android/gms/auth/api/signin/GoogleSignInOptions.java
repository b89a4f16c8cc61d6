// Stand-in for Google Play services' sign-in options (sign-in service); see README.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions();

    public static final class Builder {
        /**
         * The base is ignored; the real builder copies it.
         */
        public Builder(GoogleSignInOptions base) {
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions();
        }
    }
}
