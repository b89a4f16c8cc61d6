// Stand-in for Google Play services' sign-in API (sign-in service): reads the sign-in screen's answer.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {
    static final int ANNULEE = 12501;

    // L'écran de connexion répond avec le compte choisi en extra ; sans compte, il a été fermé.
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String compte = data == null ? null : data.getStringExtra(GoogleSignIn.EXTRA_COMPTE);
        if (compte == null) {
            return new GoogleSignInResult(null, new Status(ANNULEE, null));
        }
        GoogleSignIn.enregistrer(GoogleSignIn.application(), compte);
        return new GoogleSignInResult(new GoogleSignInAccount(compte), new Status(0, null));
    }
}
