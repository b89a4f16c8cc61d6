/*
 * Robolectric tests for the home overlay that Accueil draws over the game screen. Each test resets
 * the Serveurs servers, Bridge and Accueil's static state, then builds a NativeActivity and drives
 * it with Bridge calls and simulated taps. The tests check the commands Bridge received, the texts
 * and toasts shown and the files written. pas advances the main looper clock and then waits for
 * Accueil's worker to reach a posted latch, so both threads move forward together. attendre
 * repeats pas for conditions that depend on network threads. Buttons are found by their size and
 * position in game units, not by id.
 */
package com.evvera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvirio.kenja.NativeActivity;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import serveurs.Serveurs;

/** L'accueil pose sur l'ecran du jeu, mene par le canal de commandes (Bridge). */
@RunWith(RobolectricTestRunner.class)
public class AccueilTest {

    private Activity jeu;

    @Before public void avant() throws Exception {
        Serveurs.demarrer();
        // Resets the servers so flags such as maintenance set by an earlier test do not carry
        // over.
        Serveurs.reinitialiser();
        Bridge.reinitialiser();
        // l'etat statique d'un test precedent (meme processus, horloge remise a zero) est oublie
        for (String c : new String[]{"masquerJusque", "serveurVu", "bandeauVerifie", "notifVue"}) poser(Accueil.class, c, -600000L);
        poser(Accueil.class, "bandeauEnCours", false);
        // A dialog left open would make Accueil.cadre refuse the next dialog.
        Accueil.fermerDialogue();
    }

    @After public void apres() throws Exception {
        // Runs pending main-thread and worker work before closing any dialog.
        pas(200);
        Accueil.fermerDialogue();
    }

    static java.lang.reflect.Field champ(Class<?> c, String nom) throws Exception {
        final java.lang.reflect.Field f = c.getDeclaredField(nom);
        // setAccessible lets the tests reach private fields. poser passes null as the instance, so
        // it only works on static fields.
        f.setAccessible(true);
        return f;
    }

    static void poser(Class<?> c, String nom, Object v) throws Exception { champ(c, nom).set(null, v); }

    /** Avance l'horloge du fil principal, puis laisse le fil des commandes repondre. */
    static void pas(long ms) throws Exception {
        // The paused main looper runs every post due within ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        final CountDownLatch l = new CountDownLatch(1);
        // The latch counts down once the worker reaches it; if it has not after 5 s, the test
        // fails. The final idle runs whatever the worker posted back.
        Accueil.worker().post(l::countDown);
        assertTrue(l.await(5, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Attend (fils reseau compris) que la condition soit vraie. */
    static void attendre(BooleanSupplier c) throws Exception {
        // At most 300 rounds of 100 ms looper time plus 20 ms of real sleep, giving real threads
        // time to run. The condition is asserted once more, so a timeout fails the test.
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            pas(100);
            Thread.sleep(20);
        }
        assertTrue(c.getAsBoolean());
    }

    /** Le jeu ouvert sur l'accueil, la barre montree. */
    Activity accueil() throws Exception {
        // The Shop button at 884 serves as the sign that the bar is on screen.
        jeu = Robolectric.buildActivity(NativeActivity.class).setup().get();
        attendre(() -> visible(bouton(884, 64)));
        return jeu;
    }

    /**
     * An alpha of 0.5 or less counts as hidden, so fading views are not treated as shown.
     */
    static boolean visible(View v) { return v.getVisibility() == View.VISIBLE && v.getAlpha() > 0.5f; }

    /**
     * Depth-first collection, including the root view.
     */
    static ArrayList<View> vues(View v, ArrayList<View> out) {
        out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) vues(((ViewGroup) v).getChildAt(i), out);
        }
        return out;
    }

    /** Bouton de la barre par sa place dans Accueil.BOUTONS : x du centre et largeur, en unites du jeu. */
    View bouton(float cx, int w) {
        final int W = jeu.getResources().getDisplayMetrics().widthPixels;
        final int H = jeu.getResources().getDisplayMetrics().heightPixels;
        final float u = Accueil.uniteJeu(W, H);
        for (View v : vues(jeu.getWindow().getDecorView(), new ArrayList<View>())) {
            if (!(v instanceof ImageView) || !(v.getLayoutParams() instanceof FrameLayout.LayoutParams)) continue;
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
            // Width must be w game units and the left margin must centre the view on cx. With u =
            // 2, origin 0, w = 64 and cx = 884, the width is 128 and leftMargin is 1768 - 64 =
            // 1704.
            if (lp.width == (int) (w * u) && lp.leftMargin == (int) (cx * u) + Accueil.origineX(W, H) - lp.width / 2) return v;
        }
        throw new AssertionError("bouton " + cx);
    }

    /** Un texte montre tel quel (montant, pastille). */
    boolean montre(String s) {
        for (View v : vues(jeu.getWindow().getDecorView(), new ArrayList<View>())) {
            // Exact text match on a TextView that isShown, so views with a hidden ancestor are
            // skipped.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().equals(s)) return true;
        }
        return false;
    }

    TextView texte(String s) {
        for (View v : vues(jeu.getWindow().getDecorView(), new ArrayList<View>())) {
            // Returns the first shown TextView that contains s, or null.
            if (v instanceof TextView && v.isShown() && ((TextView) v).getText().toString().contains(s)) return (TextView) v;
        }
        return null;
    }

    static void toucher(View v, float x0, float x1) {
        // Down at x0 and up at x1, at y = 1 and time 0: equal x values make a tap, different ones
        // a horizontal swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x1, 1, 0));
    }

    static void taper(View v) throws Exception {
        toucher(v, 1, 1);
        pas(10);
    }

    static boolean recu(String cmd) { return Bridge.RECUS.contains(cmd); }

    /**
     * Absolute path in the app files directory, in the form the commands carry it.
     */
    static String fichier(String nom) { return new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), nom).getAbsolutePath(); }

    // Les boutons ouvrent les menus du jeu ; expedition ; bientot
    @Test public void barreOuvreLesMenusDuJeu() throws Exception {
        accueil();
        // After the Shop command is sent, the game has left home, so the bar hides until Home is
        // reported again.
        taper(bouton(884, 64));
        assertTrue(recu("menu Shop"));
        // le jeu a quitte l'accueil : la barre s'efface
        attendre(() -> bouton(884, 64).getVisibility() == View.GONE);
        Bridge.call("menu Home");
        attendre(() -> visible(bouton(772, 110)));
        taper(bouton(772, 110));
        assertTrue(recu("menu ExpeditionSetting"));
        Bridge.call("menu Home");
        attendre(() -> visible(bouton(535.6f, 110)));
        taper(bouton(535.6f, 110));
        // This button is checked through the notice text it shows rather than through a command.
        assertNotNull(texte("\u6e96\u5099\u4e2d"));
    }

    // Amis, cadeaux et missions passent par le serveur ; refus en maintenance
    @Test public void cadeauxDemandentLeServeur() throws Exception {
        accueil();
        Serveurs.maintenance = true;
        // During maintenance, the gift button shows the server's refusal and never sends menu
        // Mail.
        taper(bouton(1011, 64));
        attendre(() -> texte("\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d") != null);
        assertFalse(recu("menu Mail"));
        Accueil.fermerDialogue();
        Serveurs.maintenance = false;
        pas(200);
        // With maintenance over and the dialog closed, the same tap reaches the game.
        taper(bouton(1011, 64));
        attendre(() -> recu("menu Mail"));
    }

    // L'echange n'ouvre que pendant la boutique d'un evenement
    @Test public void echangeSelonLaBoutique() throws Exception {
        accueil();
        final File liste = new File(fichier("evvera_evenements"), "evenements.json");
        // The event list file must exist before the exchange button opens; once it is deleted, the
        // same tap shows the notice instead.
        attendre(liste::isFile);
        taper(bouton(822, 64));
        assertTrue(recu("echange"));
        assertTrue(liste.delete());
        Bridge.RECUS.clear();
        taper(bouton(822, 64));
        assertFalse(recu("echange"));
        assertNotNull(texte("\u6e96\u5099\u4e2d"));
    }

    // Monnaies, endurance, pastilles et avis du jeu
    @Test public void monnaiesEtAvis() throws Exception {
        accueil();
        // Stamina 60/80 and the two amounts are the starting values that Bridge reports.
        assertTrue(montre("60/80") && montre("150") && montre("12000"));
        Bridge.pierres = 200;
        Bridge.expeditions = 3;
        // Changed Bridge values must appear without any tap.
        attendre(() -> montre("200") && montre("3"));
        ((View) texte("60/80").getParent()).performClick();
        // Tapping the stamina display's parent shows a toast whose beginning is checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u30b9\u30bf\u30df\u30ca\u300060\uff0f80\n\u6b21\u306e\u56de\u5fa9\u307e\u3067"));
        Bridge.notification = "\u30a4\u30d9\u30f3\u30c8\u958b\u50ac\u4e2d";
        attendre(() -> "\u30a4\u30d9\u30f3\u30c8\u958b\u50ac\u4e2d".equals(ShadowToast.getTextOfLatestToast()));
        // A notification is shown once as a toast, then cleared in Bridge.
        assertNull(Bridge.notification);
        // un second ecran du jeu (processus garde) montre aussi les montants
        jeu.finish();
        accueil();
        // A second game screen in the same process must show the latest amounts too.
        attendre(() -> montre("60/80") && montre("200") && montre("12000"));
    }

    // Un ecran du jeu detruit (recree) ne lit plus l'etat du jeu
    @Test public void ecranDetruitArreteLaLecture() throws Exception {
        final ActivityController<NativeActivity> c = Robolectric.buildActivity(NativeActivity.class).setup();
        jeu = c.get();
        attendre(() -> visible(bouton(884, 64)));
        // Takes the screen through its full teardown before polling is checked.
        c.pause().stop().destroy();
        pas(300);
        Bridge.RECUS.clear();
        for (int i = 0; i < 5; i++) pas(300);
        // After settling, five more 300 ms rounds must send no etat_menu request from the
        // destroyed screen.
        assertFalse(recu("etat_menu"));
    }

    // Regles des pastilles et de l'endurance pleine
    @Test public void pastillesEtEndurancePleine() throws Exception {
        accueil();
        Bridge.expeditions = 150;
        Bridge.missions = 7;   // sans compte, pas de pastille de missions
        Bridge.endurance = 80;
        // 150 expeditions appear as 99+.
        attendre(() -> montre("99+") && montre("80/80"));
        assertFalse(montre("7"));
        ((View) texte("80/80").getParent()).performClick();
        // At full stamina, the toast text is checked whole.
        assertEquals("\u30b9\u30bf\u30df\u30ca\u300080\uff0f80\n\u6e80\u30bf\u30f3\u3067\u3059", ShadowToast.getTextOfLatestToast());
        Bridge.expeditions = 0;
        // At 0 expeditions, the 99+ badge disappears.
        attendre(() -> !montre("99+"));
    }

    void panneau() throws Exception {
        final int W = jeu.getResources().getDisplayMetrics().widthPixels;
        final float u = Accueil.uniteJeu(W, jeu.getResources().getDisplayMetrics().heightPixels);
        for (View v : vues(jeu.getWindow().getDecorView(), new ArrayList<View>())) {
            // The first ImageView 92 game units wide is taken as the quest button; the test fails
            // when there is none.
            if (v instanceof ImageView && v.getLayoutParams().width == (int) (92 * u)) { taper(v); return; }
        }
        fail("bouton des quetes");
    }

    // L'endurance payee lance un combat
    @Test public void queteLanceUnCombat() throws Exception {
        accueil();
        panneau();
        texte("\u521d\u7d1a").performClick();
        attendre(() -> recu("combat " + fichier("evvera_combats/combat_facile.json")));
        // Stamina drops from 60 to 55, so the first quest costs 5, and no refund command follows.
        assertEquals(55, Bridge.endurance);
        assertEquals("\u521d\u7d1a\u30fb\u8352\u9b42\u9000\u6cbb\uff08\u6575Lv.5\uff09", ShadowToast.getTextOfLatestToast());
        assertFalse(recu("endurance_rendre 5"));
    }

    // Sans equipe l'endurance est rendue ; sans endurance rien n'est lance
    @Test public void queteSansEquipeNiEndurance() throws Exception {
        accueil();
        Bridge.equipe = false;
        panneau();
        texte("\u4e2d\u7d1a").performClick();
        // With no team, the second quest's cost of 8 is refunded, leaving stamina at 60.
        attendre(() -> recu("endurance_rendre 8"));
        assertEquals(60, Bridge.endurance);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("\u90e8\u968a\u306b\u30e1\u30f3\u30d0\u30fc\u304c\u3044\u307e\u305b\u3093"));
        Bridge.endurance = 3;
        Bridge.RECUS.clear();
        attendre(() -> visible(bouton(884, 64)));
        panneau();
        texte("\u521d\u7d1a").performClick();
        // Waits until the panel's team text is gone before checking what happened.
        attendre(() -> texte("\u90e8\u968a\u7de8\u6210") == null);
        // With 3 stamina, below the first quest's cost of 5, nothing is spent and no combat
        // command is sent.
        assertEquals(3, Bridge.endurance);
        assertTrue(Bridge.RECUS.toString(), Bridge.RECUS.toString().indexOf("combat ") < 0);
    }

    // Le bouton d'equipe ouvre l'editeur ; en sortir enregistre les equipes
    @Test public void boutonEquipe() throws Exception {
        accueil();
        panneau();
        texte("\u90e8\u968a\u7de8\u6210").performClick();
        pas(10);
        // The team button first sends menu Party, then loads the teams file.
        assertTrue(recu("menu Party"));
        Bridge.RECUS.clear();
        attendre(() -> recu("equipes_charger " + fichier("evvera_equipes.json")));
        Bridge.call("menu Home");
        // Returning Home saves the teams to the same file.
        attendre(() -> recu("equipes_sauver " + fichier("evvera_equipes.json")));
    }

    /** Le cadre du bandeau, une fois qu'il a n pages (n points sous lui). */
    View cadreBandeau(int n) {
        View cadre = null, rang = null;
        for (View v : vues(jeu.getWindow().getDecorView(), new ArrayList<View>())) {
            if (v instanceof FrameLayout && ((FrameLayout) v).getChildCount() == 2
                    && ((FrameLayout) v).getChildAt(1) instanceof ImageView) cadre = v;
            if (v instanceof android.widget.LinearLayout && ((ViewGroup) v).getChildCount() == n
                    && ((ViewGroup) v).getChildAt(0).getClass() == View.class) rang = v;
        }
        // The frame is returned only while such a row is shown; the last matching frame in
        // traversal order is kept.
        return rang != null && rang.isShown() ? cadre : null;
    }

    // La page "quetes" du bandeau ouvre le choix du type de quete
    @Test public void choixDuTypeDeQuete() throws Exception {
        accueil();
        // la liste du site ajoute une quatrieme page, celle des quetes, la derniere
        attendre(() -> cadreBandeau(4) != null);
        final View cadre = cadreBandeau(4);
        toucher(cadre, 1, cadre.getWidth() - 1);   // glissement vers la droite : page precedente
        pas(500);
        // The test expects one step back to land on the quests page, the last of four, so this tap
        // opens the quest type choice.
        taper(cadre);
        ((View) texte("\u30b9\u30c8\u30fc\u30ea\u30fc").getParent()).performClick();
        pas(10);
        // The command carries KND_0001 and the story type.
        assertTrue(recu("quete_menu KND_0001 story"));
    }

    // La premiere arrivee sur l'accueil donne au jeu ses fichiers et lance le compte
    @Test public void premiereArrivee() throws Exception {
        poser(Accueil.class, "equipesChargees", false);
        for (String c : new String[]{"demarre", "invitationVue", "occupe"}) poser(Compte.class, c, false);
        ((ArrayList<?>) champ(Compte.class, "fileMessages").get(null)).clear();
        Bridge.sousEcran = 1;   // un sous-ecran de l'accueil ne compte pas
        jeu = Robolectric.buildActivity(NativeActivity.class).setup().get();
        pas(3500);
        assertTrue(recu("etat_menu"));
        // On a sub-screen the state request is sent, but the team loading waits.
        assertFalse(recu("equipes_charger " + fichier("evvera_equipes.json")));
        Bridge.sousEcran = 0;
        attendre(() -> recu("supports_collab " + fichier("evvera_supports_collab")));
        for (String c : new String[]{"equipes_charger " + fichier("evvera_equipes.json"),
                "economie reelle " + fichier("evvera_portefeuille.txt"), "serveur_local " + fichier("evvera_objets.txt"),
                "quetes " + fichier("evvera_quetes")}) {
            // Once on home itself, each of these commands must have been sent with its file path.
            assertTrue(c, recu(c));
        }
        assertTrue(new File(fichier("evvera_combats/combat_raid.json")).isFile());
        // The raid combat file and the data10 copy must both be on disk.
        assertTrue(new File(fichier("data10.avant_ameliorations")).isFile());
        // passe du compte : sans compte, le serveur repond et l'inscription est proposee
        attendre(() -> texte("\u30a2\u30ab\u30a6\u30f3\u30c8\u767b\u9332") != null);
        Accueil.fermerDialogue();
        // un retour a l'accueil recharge seulement les equipes
        Bridge.call("menu Shop");
        pas(400);
        Bridge.RECUS.clear();
        Bridge.call("menu Home");
        attendre(() -> recu("equipes_charger " + fichier("evvera_equipes.json")));
        pas(400);
        // Leaving home and coming back reloads only the teams; the economy command is not sent
        // again.
        assertFalse(recu("economie reelle " + fichier("evvera_portefeuille.txt")));
    }
}
