/*
 * Drives the title-screen menu that the mod adds to a plain Activity. Each choice is opened by a
 * tap on the view tagged evvera_titre and then confirmed by a dialog button, and the test checks
 * what follows: flag files, a killed process, a started activity or an open report. Static fields
 * of Titre and Compte are changed through poser and put back in @After in the order they were set,
 * so later tests see the old values. Setup puts Bridge on the title state and waits for the menu
 * button to appear.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Process;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

import serveurs.Serveurs;

@RunWith(RobolectricTestRunner.class)
public class TitreTest {

    /**
     * Each static field changed by poser, with its value from before; the LinkedHashMap keeps the
     * order of change.
     */
    private final Map<Field, Object> anciens = new LinkedHashMap<>();
    private Activity jeu;

    /** Champ statique change pour ce test, remis ensuite. */
    private void poser(Class<?> c, String nom, Object valeur) throws Exception {
        Field f = c.getDeclaredField(nom);
        f.setAccessible(true);
        anciens.put(f, f.get(null));
        f.set(null, valeur);
    }

    @Before
    public void ecranTitre() throws Exception {
        Serveurs.demarrer();
        Bridge.reinitialiser();
        // menu -1 and etatTitre 0 move Bridge off the home state reinitialiser gives (menu 0,
        // etatTitre -1) onto the title.
        Bridge.menu = -1;
        Bridge.etatTitre = 0;
        // Comme au premier titre d'un processus dont le serveur est deja verifie : le bouton est a
        // creer et aucune invitation ne passe devant le menu.
        poser(Titre.class, "bouton", null);
        poser(Titre.class, "premiereFois", false);
        poser(Compte.class, "invitationVue", true);
        Accueil.fermerDialogue();
        jeu = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(Ecran.attendre(() -> Ecran.vue(jeu, "≡ メニュー") != null));
    }

    @After
    public void remettre() throws Exception {
        for (Map.Entry<Field, Object> e : anciens.entrySet())
            e.getKey().set(null, e.getValue());
        Sauvegarde.bloquee = false;
        Rapport.fermer();
        Accueil.fermerDialogue();
    }

    /** Touche le bouton ≡ メニュー, puis le choix du menu. */
    private void menu(String choix) {
        View bouton = jeu.getWindow().getDecorView().findViewWithTag("evvera_titre");
        // A down event then an up event reach the button as a finger tap would, rather than
        // through performClick.
        bouton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        bouton.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Ecran.laisser(300);
        Ecran.toucher(jeu, choix);
    }

    @Test
    public void menuDuTitre() throws Exception {
        // The pid is read once, because ShadowProcess records kills by pid while the test process
        // keeps running.
        final int pid = Process.myPid();
        menu("キャッシュクリア");
        Ecran.toucher(jeu, "削除する");
        assertTrue(Watermark.drapeauCache(jeu).exists());
        assertTrue(ShadowProcess.wasKilled(pid));

        // Clearing the recorded kills and the cache flag lets the next choice prove its own
        // restart.
        ShadowProcess.clearKilledProcesses();
        Watermark.drapeauCache(jeu).delete();
        menu("データ再ダウンロード");
        Ecran.toucher(jeu, "再ダウンロード");
        // Le site repond (serveur de remplacement) : drapeaux poses, relance.
        assertTrue(Ecran.attendre(() -> ShadowProcess.wasKilled(pid)));
        assertTrue(new File(jeu.getFilesDir(), Titre.DRAPEAU_OBB).exists());
        assertTrue(Watermark.drapeauCache(jeu).exists());

        menu("公式版データ引き継ぎ");
        Ecran.toucher(jeu, "ファイルを選ぶ");
        assertEquals(Importation.class.getName(), shadowOf(jeu).getNextStartedActivity().getComponent().getClassName());

        menu("不具合報告");
        assertTrue(Rapport.ouvert());
        Rapport.fermer();

        ShadowProcess.clearKilledProcesses();
        // Clears the kills again so the last check belongs to the data reset alone.
        menu("データ初期化");
        Ecran.toucher(jeu, "初期化する");
        // The erase flag is written as soon as the reset is confirmed, and the process is only
        // killed after the following OK.
        assertTrue(Watermark.drapeauEffacer(jeu).exists());
        Ecran.toucher(jeu, "OK");
        assertTrue(ShadowProcess.wasKilled(pid));
    }
}
