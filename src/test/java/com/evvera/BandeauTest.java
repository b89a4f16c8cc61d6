/*
 * Robolectric tests for the home-screen scrolling banner, driven through the EcranAccueil helpers.
 * cadre, points and page find the banner's views by their shape in the home content, not by id,
 * and page reads the shown page from the dot painted opaque white. The first test lets the site
 * list fill the banner cache and the events folder, then checks the dated timer, automatic
 * rotation, swipes and taps. The second seeds the cache list and a pool file before launch and
 * blocks any site refresh, so only the seeded entries count.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Le bandeau defilant (pages du site, du cache ou de l'APK ; tour, glisse, actions, minuterie). */
@RunWith(RobolectricTestRunner.class)
public class BandeauTest {

    /** Le cadre du bandeau : ses deux couches d'images. */
    static FrameLayout cadre(Activity a) {
        // Children are scanned from last to first, so the most recently added FrameLayout holding
        // two children, the first an ImageView, is returned. Returns null when none matches.
        final ViewGroup c = EcranAccueil.contenu(a);
        for (int i = c.getChildCount() - 1; i >= 0; i--) {
            final View v = c.getChildAt(i);
            if (v instanceof FrameLayout && ((FrameLayout) v).getChildCount() == 2
                    && ((FrameLayout) v).getChildAt(0) instanceof ImageView) return (FrameLayout) v;
        }
        return null;
    }

    /** Les points sous le bandeau (un par page) ; null avec une seule page. */
    static LinearLayout points(Activity a) {
        final ViewGroup c = EcranAccueil.contenu(a);
        for (int i = c.getChildCount() - 1; i >= 0; i--) {
            final View v = c.getChildAt(i);
            // The dot row is told apart from other LinearLayouts by being a direct child with more
            // than one child and no TextView first. A single-page banner therefore yields null.
            if (v instanceof LinearLayout && v.getParent() == c && ((LinearLayout) v).getChildCount() > 1
                    && !(((LinearLayout) v).getChildAt(0) instanceof TextView)) return (LinearLayout) v;
        }
        return null;
    }

    /** La page montree, lue sur les points. */
    static int page(Activity a) {
        final LinearLayout p = points(a);
        for (int i = 0; i < p.getChildCount(); i++) {
            // -1 is 0xFFFFFFFF, opaque white as an int, so the first dot with that solid colour is
            // the current page. Returns -1 when no dot matches. It throws if points returned null
            // or if a background is not a GradientDrawable.
            if (((GradientDrawable) p.getChildAt(i).getBackground()).getColor().getDefaultColor() == -1) return i;
        }
        return -1;
    }

    static void attendrePage(final Activity a, final int n) throws Exception {
        // Polls through EcranAccueil.attendre until the page read from the dots equals n.
        EcranAccueil.attendre(new Callable<Boolean>() {
            @Override public Boolean call() { return page(a) == n; }
        });
    }

    @Test public void pagesDuSiteTourneesEtTouchees() throws Exception {
        final Activity a = EcranAccueil.ouvrir();
        EcranAccueil.accueil(a);
        final File cache = new File(a.getFilesDir(), "evvera_bandeau");
        // liste du site : 4 pages (dont l'evenement en cours et une image du second dossier du site)
        EcranAccueil.attendre(new Callable<Boolean>() {
            // points is called twice because it stays null until the list arrives. Four dots mean
            // four pages.
            @Override public Boolean call() { return points(a) != null && points(a).getChildCount() == 4; }
        });
        assertTrue(new File(cache, "site_banniere_quete.jpg").length() > 0);
        assertTrue(Accueil.lireFichier(new File(Accueil.dossierEvenements(a), "evenements.json")).contains("tsukimi"));
        assertTrue(new File(Accueil.dossierEvenements(a), "evenement_tsukimi_banniere.png").length() > 0);
        // page 0 datee : minuterie de la periode
        EcranAccueil.texte(a, "\u958b\u50ac\u671f\u9593");
        assertEquals(0, page(a));
        // tour automatique apres la pause, puis glisse vers la gauche
        attendrePage(a, 1);
        // Once rotation reaches page 1, the period timer text is gone, so the timer belongs to the
        // dated page only.
        assertFalse(EcranAccueil.textes(a).contains("\u958b\u50ac\u671f\u9593"));
        final FrameLayout c = cadre(a);
        // Moving from the right edge to x 0 advances one page, as the wait for page 2 confirms.
        // The calls at (1, 1) below act as taps on the current page.
        EcranAccueil.toucher(c, c.getWidth() - 1, 0);
        attendrePage(a, 2);
        EcranAccueil.toucher(c, 1, 1);
        // A tap on page 2 must issue the "evenement" command.
        EcranAccueil.commande("evenement");
        EcranAccueil.toucher(c, c.getWidth() - 1, 0);
        attendrePage(a, 3);
        EcranAccueil.toucher(c, 1, 1);
        EcranAccueil.texte(a, "\u66dc\u65e5\u9650\u5b9a");
    }

    @Test public void pagesDuCacheFiltrees() throws Exception {
        EcranAccueil.neuf();
        // pas de rafraichissement depuis le site pendant ce test
        EcranAccueil.champ("bandeauVerifie", SystemClock.uptimeMillis() + 3600000L);
        final File files = org.robolectric.RuntimeEnvironment.getApplication().getFilesDir();
        final File cache = new File(files, "evvera_bandeau");
        final File site = new File(files, "evvera_gacha_site");
        cache.mkdirs();
        site.mkdirs();
        // Four entries are listed after the comment line, yet the test expects two pages. The pool
        // file gives FINI an end date that has already passed.
        Accueil.ecrire(new File(cache, "accueil_bandeau.txt"), ("# cache\nabsente.jpg quete\n"
                + "gacha_banniere.jpg gacha:GACHA_0001\ngacha_banniere_limite.jpg gacha:FINI\n"
                + "accueil_banniere_site.jpg web:https://jeu.example/x\n").getBytes("UTF-8"));
        Accueil.ecrire(new File(site, "gacha_pool.txt"), "[FINI]\nfin 2020-01-01\n".getBytes("UTF-8"));
        final Activity a = EcranAccueil.lancer();
        // The dot count is checked right after launch, before the home screen is shown.
        assertEquals(2, points(a).getChildCount());
        EcranAccueil.accueil(a);
        final FrameLayout c = cadre(a);
        // This runs from x 0 to the right edge, the opposite way to the first test. With two pages
        // it still lands on page 1.
        EcranAccueil.toucher(c, 0, c.getWidth() - 1);
        attendrePage(a, 1);
        EcranAccueil.toucher(c, 1, 1);
        // Page 1 is the web entry, so tapping it sends the web command with its address.
        EcranAccueil.commande("web https://jeu.example/x");
    }
}
