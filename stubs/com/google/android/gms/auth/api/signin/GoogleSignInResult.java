// Stand-in for Google Play services' sign-in result (sign-in service); see README.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount compte;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount compte, Status status) {
        this.compte = compte;
        this.status = status;
    }

    public boolean isSuccess() {
        // Unlike the library, success here also needs a non-null account.
        return compte != null && status.getStatusCode() == 0;
    }

    public GoogleSignInAccount getSignInAccount() {
        return compte;
    }

    public Status getStatus() {
        return status;
    }
}
