/*
 * Tests the tournament button on the home bar. After ouvrir, an account and the home check, a tap
 * must either send the tournament menu command to the game or show a dialog. Which one happens
 * depends on the season phase the server reports and on the account, maintenance and reachability
 * state. The phase is read back from the static enbuPastille field of Accueil, whose text begins
 * with a phase digit and a bar.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import serveurs.Serveurs;

/** Le bouton du tournoi (演武大会). */
@RunWith(RobolectricTestRunner.class)
public class EnbuTest {

    /**
     * One day in milliseconds, used to shift the server's season relative to now.
     */
    private static final long JOUR = 86_400_000L;

    /** Attend que l'image du bouton soit celle de la phase (1 予選, 2 本戦, 0 repos) avec sa pastille. */
    private static void phase(final String cle) throws Exception {
        // enbuPastille is read by reflection and turned into text with String.valueOf, so a null
        // gives the text null and the wait simply continues.
        EcranAccueil.attendre(new Callable<Boolean>() {
            @Override public Boolean call() throws Exception {
                return String.valueOf(EcranAccueil.valeur("enbuPastille")).startsWith(cle);
            }
        });
    }

    @Test public void boutonOuvreLeTournoiPendantLaSaison() throws Exception {
        final Activity a = EcranAccueil.ouvrir();
        EcranAccueil.compte(a);
        EcranAccueil.accueil(a);
        EcranAccueil.toucher(EcranAccueil.enbu(a), 1, 1);
        EcranAccueil.commande("menu NewPvEMatchMenu");
        // le 予選 a commence hier : vignette du 予選 avec le temps restant
        phase("1|\u3042\u3068");
        // Bridge.menu must hold 56 once the tournament menu is open, and no dialog may remain
        // open.
        assertEquals(56, Bridge.menu);
        assertFalse(Accueil.dialogueOuvert());
    }

    @Test public void imageSuitLaPhase() throws Exception {
        final Activity a = EcranAccueil.ouvrir();
        EcranAccueil.compte(a);
        Serveurs.deplacerSaison(-4 * JOUR - 3600000);   // 本戦 depuis une heure
        EcranAccueil.accueil(a);
        EcranAccueil.toucher(EcranAccueil.enbu(a), 1, 1);
        EcranAccueil.commande("menu NewPvEMatchMenu");
        Bridge.menu = 0;   // retour a l'accueil : l'image suit la phase lue du serveur
        phase("2|\u3042\u3068");
    }

    @Test public void saisonFermee() throws Exception {
        final Activity a = EcranAccueil.ouvrir();
        EcranAccueil.compte(a);
        Serveurs.deplacerSaison(-8 * JOUR);   // 本戦 fini hier : repos
        EcranAccueil.accueil(a);
        EcranAccueil.toucher(EcranAccueil.enbu(a), 1, 1);
        EcranAccueil.texte(a, "\u4f11\u6b62\u671f\u9593\u4e2d");
        final String t = EcranAccueil.textes(a);
        // The dialog text is checked for two fragments, the second built with the number 4 inside
        // it; on failure, the message is the full screen text.
        assertTrue(t, t.contains("\u6b21\u56de\u306e\u958b\u50ac") && t.contains("\u4e88\u9078" + 4 + "\u65e5"));
        assertFalse(Bridge.RECUS.contains("menu NewPvEMatchMenu"));
        Accueil.fermerDialogue();
        phase("0|\u958b\u50ac\u307e\u3067");
        // ecran du tournoi ouvert par le jeu pendant le repos : renvoi a l'accueil
        Bridge.menu = 56;
        EcranAccueil.commande("menu Home");
    }

    @Test public void refusSansCompteEnMaintenanceOuHorsLigne() throws Exception {
        final Activity a = EcranAccueil.ouvrir();
        // With no account yet, the first tap must give the account dialog.
        EcranAccueil.accueil(a);
        EcranAccueil.toucher(EcranAccueil.enbu(a), 1, 1);
        EcranAccueil.texte(a, "\u6f14\u6b66\u5927\u4f1a\u3092\u5229\u7528\u3059\u308b\u306b\u306f\u3001\u30a2\u30ab\u30a6\u30f3\u30c8");
        Accueil.fermerDialogue();
        EcranAccueil.compte(a);
        // Maintenance is switched on while the screen is open. The test waits for the home flag
        // again before the next tap, and the dialog must show the server's message.
        Serveurs.maintenance = true;
        Serveurs.message = "\u70b9\u691c\u4e2d";
        EcranAccueil.attendre(new Callable<Boolean>() {
            @Override public Boolean call() { return Accueil.surAccueil(); }
        });
        EcranAccueil.toucher(EcranAccueil.enbu(a), 1, 1);
        EcranAccueil.texte(a, "\u70b9\u691c\u4e2d");
        assertTrue(EcranAccueil.textes(a).contains("\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9"));
        // serveur injoignable : erreur de connexion
        Accueil.fermerDialogue();
        Serveurs.maintenance = false;
        // The game server host is made unreachable, so the tap must show the connection error and
        // send no menu command.
        Serveurs.INJOIGNABLES.add("serveur.example");
        EcranAccueil.toucher(EcranAccueil.enbu(a), 1, 1);
        EcranAccueil.texte(a, "\u6f14\u6b66\u5927\u4f1a\u3092\u5229\u7528\u3059\u308b\u306b\u306f\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8");
        assertFalse(Bridge.RECUS.contains("menu NewPvEMatchMenu"));
    }
}
