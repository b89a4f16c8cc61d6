/*
 * Placeholder guild: opening shows the coming-soon notice, it never reports open, and devant does
 * nothing.
 */
package com.evvera;

import android.app.Activity;

// La guilde n'est pas dans cette version : son bouton annonce « bientot ».
class Guilde {
    static void ouvrir(Activity activity) {
        Accueil.bientot(activity);
    }

    static boolean ouvert() {
        return false;
    }

    static void devant() {
    }
}
