/*
 * Helpers for the home-screen tests. neuf resets the servers, Bridge and the static fields of
 * Accueil by reflection, and lancer builds a plain Activity. The remaining methods wait on the
 * simulated main looper, find bar buttons by a sampled pixel colour or as the view right after a
 * Saison.Feu, send touches, and wait for a Bridge command or for text on screen. ouvrir runs neuf
 * and then lancer; a test that must change the servers in between calls the two separately.
 */
package com.evvera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import serveurs.Serveurs;

/** Aide des tests de l'accueil : un ecran du jeu ouvert sur l'accueil, dans un processus remis a neuf. */
final class EcranAccueil {

    private EcranAccueil() {}

    /** Serveurs et jeu remis a zero, etat statique de l'accueil comme au lancement, puis un ecran du jeu. */
    static Activity ouvrir() throws Exception {
        neuf();
        return lancer();
    }

    static Activity lancer() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Writes a static field of Accueil by name, bypassing private access. The null target works
     * only for static fields, and an unknown name throws NoSuchFieldException.
     */
    static void champ(String nom, Object valeur) throws Exception {
        final Field f = Accueil.class.getDeclaredField(nom);
        f.setAccessible(true);
        f.set(null, valeur);
    }

    /**
     * Reads a static field of Accueil by name through the same reflective access.
     */
    static Object valeur(String nom) throws Exception {
        final Field f = Accueil.class.getDeclaredField(nom);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Sans la premiere arrivee sur l'accueil, qui peut ouvrir des fenetres du compte. */
    static void neuf() throws Exception {
        Serveurs.demarrer();
        Serveurs.reinitialiser();
        Bridge.reinitialiser();
        Accueil.fermerDialogue();
        // Each pair is a field name and its new value. Field.set unwraps each boxed value and may
        // widen it but never narrows it, so the long values need their L suffix; a Long given for
        // an int field such as dernierMenu would throw IllegalArgumentException.
        final Object[][] champs = {{"serveurVu", -60000L}, {"connexionVue", -60000L}, {"gachaAutorise", -60000L},
            {"enbuVu", -60000L}, {"enbuAutorise", -60000L}, {"bandeauVerifie", -600000L},
            {"decalageSite", Long.MIN_VALUE}, {"enbuMaj", 0L}, {"masquerJusque", 0L}, {"dernierMenu", -1}, {"gachaEnCours", false},
            {"enbuVerification", false}, {"serveurVerification", false}, {"bandeauEnCours", false},
            {"panneau", null}, {"minuterieGacha", null}, {"equipesChargees", true}};
        for (Object[] c : champs) champ((String) c[0], c[1]);
    }

    /** Un compte enregistre sur le serveur et retenu par l'appli. */
    static void compte(Activity a) throws Exception {
        // Reseau.init must come first. The id and jeton fields of the JSON reply are passed on,
        // and a reply without them throws JSONException.
        Reseau.init(a);
        final JSONObject r = Reseau.appelerJson("compte/inscrire", new JSONObject().put("pseudo", "tester"));
        Reseau.enregistrer(r.getInt("id"), r.getString("jeton"), "tester");
    }

    /** Fait tourner le fil principal (horloge simulee) jusqu'a ce que la condition tienne ; 20 s au plus. */
    static void attendre(Callable<Boolean> condition) throws Exception {
        // Unlike Ecran.attendre, this advances 100 ms per pass and checks after idling. After 20
        // real seconds it calls the condition one last time and fails the test itself through the
        // assertion.
        for (long fin = System.currentTimeMillis() + 20000; System.currentTimeMillis() < fin; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            Thread.sleep(5);
        }
        assertTrue("condition jamais remplie", condition.call());
    }

    /** L'accueil est montre : la barre est visible (etat du jeu lu). */
    static void accueil(final Activity a) throws Exception {
        attendre(new Callable<Boolean>() {
            // The bar counts as shown only once the home flag is set and the coloured button is
            // more than half opaque. If the button is missing, the AssertionError from bouton ends
            // the wait at once.
            @Override public Boolean call() { return Accueil.surAccueil() && bouton(a, 0xFFDCAA00).getAlpha() > 0.5f; }
        });
    }

    /** Tous les textes affiches. */
    static String textes(View v) {
        // A TextView yields its text plus a newline and stops the descent. Hidden views are
        // included, unlike in Ecran.vue.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        final StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s.append(textes(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    static String textes(Activity a) { return textes(a.getWindow().getDecorView()); }

    static ViewGroup contenu(Activity a) { return (ViewGroup) a.findViewById(android.R.id.content); }

    /** Le bouton de la barre dont l'image a cette couleur a gauche, a mi-hauteur. */
    static ImageView bouton(Activity a, int couleur) {
        final ViewGroup c = contenu(a);
        for (int i = 0; i < c.getChildCount(); i++) {
            final View v = c.getChildAt(i);
            if (v instanceof ImageView && ((ImageView) v).getDrawable() instanceof BitmapDrawable) {
                final Bitmap b = ((BitmapDrawable) ((ImageView) v).getDrawable()).getBitmap();
                // Samples the pixel at x 10, at mid-height, so only bitmaps wider than 10 px
                // qualify. Only direct children of the content view are searched.
                if (b.getWidth() > 10 && b.getPixel(10, b.getHeight() / 2) == couleur) return (ImageView) v;
            }
        }
        throw new AssertionError("pas de bouton " + Integer.toHexString(couleur));
    }

    /** Le bouton du tournoi, pose juste apres son feu. */
    static ImageView enbu(Activity a) {
        final ViewGroup c = contenu(a);
        for (int i = 0; i < c.getChildCount(); i++) {
            // Returns the child directly after the first Saison.Feu, cast to ImageView.
            if (c.getChildAt(i) instanceof Saison.Feu) return (ImageView) c.getChildAt(i + 1);
        }
        throw new AssertionError("pas de bouton du tournoi");
    }

    /** Appui puis relache du doigt, de x0 a x1. */
    static void toucher(View v, float x0, float x1) {
        // Both events use time 0 and y 1. Equal x0 and x1 give a tap, while different values give
        // a slide.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, 1, 0));
    }

    /** Attend une commande recue par le jeu. */
    static void commande(final String cmd) throws Exception {
        attendre(new Callable<Boolean>() {
            // RECUS is checked on the test thread between looper runs; the command must equal a
            // received string exactly.
            @Override public Boolean call() { return Bridge.RECUS.contains(cmd); }
        });
    }

    /** Attend un texte a l'ecran. */
    static void texte(final Activity a, final String t) throws Exception {
        attendre(new Callable<Boolean>() {
            @Override public Boolean call() { return textes(a).contains(t); }
        });
    }
}
