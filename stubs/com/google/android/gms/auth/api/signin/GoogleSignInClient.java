// Stand-in for Google Play services' sign-in client (sign-in service); see README.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) {
        this.context = context;
    }

    // Réussit dès qu'un compte s'est connecté une fois sur l'appareil.
    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount compte = GoogleSignIn.getLastSignedInAccount(context);
        if (compte == null) {
            // This fails with a plain Exception; the real silentSignIn fails with an ApiException
            // carrying SIGN_IN_REQUIRED.
            return Task.echouee(new Exception("4: SIGN_IN_REQUIRED"));
        }
        return Task.reussie(compte);
    }

    // L'écran de connexion : il propose le compte de l'appareil ; qui le joue renvoie cet intent en résultat.
    public Intent getSignInIntent() {
        return new Intent("com.google.android.gms.auth.api.signin.CONNEXION")
                .putExtra(GoogleSignIn.EXTRA_COMPTE, GoogleSignIn.COMPTE_APPAREIL);
    }

    public Task<Void> signOut() {
        GoogleSignIn.enregistrer(context, null);
        return Task.reussie(null);
    }
}
