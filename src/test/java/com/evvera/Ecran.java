/*
 * Test helpers shared by the launcher, import and report tests. They advance Robolectric's main
 * looper in 50 ms steps, poll a condition against a real-time limit, and find a shown TextView by
 * its exact text, searching the topmost views first, so it can be clicked.
 */
package com.evvera;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

// Aides des tests : faire tourner la boucle principale, trouver et toucher un texte a l'ecran.
final class Ecran {

    private Ecran() {}

    /** Fait avancer la boucle principale de ms (horloge de Robolectric). */
    static void laisser(long ms) {
        // Time advances in whole 50 ms steps: ms 120 runs three steps, or 150 ms of simulated
        // time, and ms 0 runs none.
        for (long t = 0; t < ms; t += 50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Fait tourner la boucle jusqu'a ce que la condition tienne ; faux apres 20 s reelles. */
    static boolean attendre(Callable<Boolean> condition) throws Exception {
        long fin = System.currentTimeMillis() + 20000;
        // Each pass advances simulated time by 50 ms and also sleeps 10 ms of real time, so
        // background threads such as downloads can progress. The 20 s limit is measured on the
        // real clock.
        while (!condition.call()) {
            if (System.currentTimeMillis() > fin)
                return false;
            laisser(50);
            Thread.sleep(10);
        }
        return true;
    }

    /** Le texte affiche, le plus au-dessus d'abord ; null s'il n'y est pas. */
    static TextView vue(Activity a, String texte) {
        return vue(a.getWindow().getDecorView(), texte);
    }

    private static TextView vue(View v, String texte) {
        // A hidden view and everything under it are skipped.
        if (!v.isShown())
            return null;
        if (v instanceof TextView && texte.equals(((TextView) v).getText().toString()))
            return (TextView) v;
        if (v instanceof ViewGroup)
            for (int i = ((ViewGroup) v).getChildCount() - 1; i >= 0; i--) {
                TextView t = vue(((ViewGroup) v).getChildAt(i), texte);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Touche le texte (ou le bouton qui le porte), puis laisse passer les animations. */
    static void toucher(Activity a, String texte) {
        View v = vue(a, texte);
        assertNotNull(texte, v);
        // When the text itself has no click listener, the click goes to its direct parent; only
        // that one level up is tried.
        if (!v.hasOnClickListeners())
            v = (View) v.getParent();
        v.performClick();
        // 400 ms of simulated time lets animations settle before the next lookup.
        laisser(400);
    }
}
