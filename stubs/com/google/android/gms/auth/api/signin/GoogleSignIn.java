// Stand-in for Google Play services' sign-in (sign-in service): the device's account, kept in prefs once signed in.
package com.google.android.gms.auth.api.signin;

import android.app.ActivityThread;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    static final String COMPTE_APPAREIL = "joueur@example.com";
    static final String EXTRA_COMPTE = "compte";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        // The options are ignored, unlike the real client, which requests what they ask for.
        return new GoogleSignInClient(activity.getApplicationContext());
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String compte = prefs(context).getString(EXTRA_COMPTE, null);
        return compte == null ? null : new GoogleSignInAccount(compte);
    }

    static void enregistrer(Context context, String compte) {
        prefs(context).edit().putString(EXTRA_COMPTE, compte).commit();
    }

    static Context application() {
        return ActivityThread.currentApplication();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_signin", Context.MODE_PRIVATE);
    }
}
