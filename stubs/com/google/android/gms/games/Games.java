// Stand-in for Google Play games services' entry point (games service); see README.
package com.google.android.gms.games;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

public final class Games {
    private Games() {
    }

    public static AchievementsClient getAchievementsClient(Activity activity, GoogleSignInAccount account) {
        // The account is ignored, unlike in Play games services.
        return new AchievementsClient(activity.getApplicationContext());
    }
}
