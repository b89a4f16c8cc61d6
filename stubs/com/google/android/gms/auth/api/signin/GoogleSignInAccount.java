// Stand-in for Google Play services' signed-in account (sign-in service); see README.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    final String email;

    GoogleSignInAccount(String email) {
        this.email = email;
    }
}
