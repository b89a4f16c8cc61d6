/*
 * Tests the gacha button and the parsing of period files. A tap on the button found by its colour
 * must copy the site's gacha files into evvera_gacha and send gacha_on with that folder, then menu
 * Gacha. It must then show a countdown, and once the simulated clock passes the banner end, a
 * closing notice followed by menu Home. Other tests check refusal during maintenance or with the
 * site unreachable, and check Accueil.periodes on a short text.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;

import java.io.File;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import serveurs.Serveurs;

/** Le gacha (verification du serveur, fichiers du site, periodes, minuterie et fin). */
@RunWith(RobolectricTestRunner.class)
public class GachaTest {

    /**
     * The pixel colour that bouton samples to find the gacha button; EcranAccueil.accueil waits on
     * the same value.
     */
    static final int GACHA = 0xFFDCAA00;

    @Test public void boutonOuvreLeGacha() throws Exception {
        final Activity a = EcranAccueil.ouvrir();
        EcranAccueil.accueil(a);
        EcranAccueil.toucher(EcranAccueil.bouton(a, GACHA), 1, 1);
        EcranAccueil.commande("menu Gacha");
        final File dir = new File(a.getFilesDir(), "evvera_gacha");
        assertTrue(Bridge.RECUS.contains("gacha_on " + dir.getAbsolutePath()));
        // ordre du site (bannieres GACHA_0002 GACHA_0001), banniere datee gardee avec sa fin
        final JSONArray l = new JSONObject(Accueil.lireFichier(new File(dir, "gacha_list.json")))
                .getJSONArray("gacha_list");
        final JSONObject g = l.getJSONObject(0).getJSONObject("gacha_group_data");
        assertEquals("GACHA_0002", g.getString("gacha_group_master_id"));
        assertEquals(100, g.getInt("priority"));
        assertEquals(2, l.length());
        // gacha_fins.txt holds one line per dated banner: the id, a space, its end value and a
        // newline.
        assertTrue(Accueil.lireFichier(new File(dir, "gacha_fins.txt")).contains("GACHA_0002 2114348399\n"));
        assertTrue(new File(dir, "GACHA_0001_FOND.png").length() > 0);
        // ecran du gacha : minuterie de la banniere visible, puis avis de fin
        EcranAccueil.attendre(new Callable<Boolean>() {
            // Matches a day count followed by hh:mm:ss anywhere in the screen text; (?s) lets .*
            // cross the newlines that textes puts between views.
            @Override public Boolean call() { return EcranAccueil.textes(a).matches("(?s).*\u3042\u3068\\d+\u65e5 \\d\\d:\\d\\d:\\d\\d.*"); }
        });
        // Moves the simulated wall clock 5000 days past the uptime value, beyond any banner end.
        // RECUS is then cleared so the later wait for menu Home cannot match an older command.
        SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 5000 * 86_400_000L);
        Bridge.RECUS.clear();
        EcranAccueil.texte(a, "\u3053\u306e\u30ac\u30c1\u30e3\u306f\u7d42\u4e86\u3057\u307e\u3057\u305f");
        EcranAccueil.commande("menu Home");
    }

    @Test public void refusEnMaintenanceOuSansSite() throws Exception {
        EcranAccueil.neuf();
        Serveurs.maintenance = true;
        // Both blocks are set after neuf and before lancer, so the screen sees them from the
        // start; for the first tap, maintenance takes precedence over the unreachable site.
        Serveurs.INJOIGNABLES.add("jeu.example");
        final Activity a = EcranAccueil.lancer();
        EcranAccueil.accueil(a);
        EcranAccueil.toucher(EcranAccueil.bouton(a, GACHA), 1, 1);
        EcranAccueil.texte(a, "\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d\u306e\u305f\u3081\u3001\u30ac\u30c1\u30e3");
        Accueil.fermerDialogue();
        // serveur ouvert mais site du jeu injoignable : erreur de connexion
        Serveurs.maintenance = false;
        EcranAccueil.attendre(new Callable<Boolean>() {
            @Override public Boolean call() { return Accueil.surAccueil(); }
        });
        EcranAccueil.toucher(EcranAccueil.bouton(a, GACHA), 1, 1);
        EcranAccueil.texte(a, "\u30ac\u30c1\u30e3\u3092\u5229\u7528\u3059\u308b\u306b\u306f\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8");
        // Neither refusal may have let gacha_on or menu Gacha reach the game.
        for (String c : Bridge.RECUS) assertFalse(c, c.startsWith("gacha_on") || c.equals("menu Gacha"));
    }

    @Test public void periodes() {
        // Worked trace: the debut line before [A] is ignored. A gets start 10:00:00 UTC and end
        // 2030-01-02 23:59:59, B's month 13 leaves it with no period, and C gets only a start, at
        // 10:00:30.
        final Map<String, long[]> p = Accueil.periodes("debut 2030-01-01\n[A]\ndebut 2030-01-01 10:00\n"
                + "fin 2030-01-02\n[B]\nfin 2030-13-01\n[C]\ndebut 2030-01-01 10:00:30\nfuseau UTC\n");
        final TimeZone utc = TimeZone.getTimeZone("UTC");
        // la derniere ligne fuseau vaut pour tout le fichier ; une fin sans heure couvre la journee
        assertEquals(Accueil.dateDe("2030-01-01 10:00:00", utc, false), p.get("A")[0]);
        assertEquals(Accueil.dateDe("2030-01-02 23:59:59", utc, false), p.get("A")[1]);
        assertEquals(Accueil.dateDe("2030-01-01 10:00", utc, false) + 30000, p.get("C")[0]);
        // date illisible : pas de periode, donc toujours ouvert
        assertNull(p.get("B"));
        assertTrue(Accueil.enCours(p.get("B")));
        // avant toute section, rien n'est lu ; periode pas encore commencee : fermee
        assertEquals(2, p.size());
        assertFalse(Accueil.enCours(p.get("A")));
    }
}
