/*
 * Tests the asynchronous calls the game makes through Reseau.lancer and Reseau.prendre against the
 * test servers in Serveurs, and the counters and online state that Reseau keeps as statics. jeu()
 * mirrors the game's side: it starts a call, polls until its answer arrives and checks that the
 * answer is handed out once. The second test covers the direct Reseau.appelerJson path, a
 * maintenance refusal and an unreachable host.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import serveurs.Serveurs;

// Les appels du jeu par Reseau.lancer/prendre et les regles de Reseau.appeler.
@RunWith(RobolectricTestRunner.class)
public class ReseauTest {

    @Before
    public void avant() throws Exception {
        CompteTest.preparer();
    }

    /** Lance l'appel comme le jeu, puis attend et prend sa reponse. */
    static JSONObject jeu(String chemin, String corps) throws Exception {
        // A started call gets a positive handle, and a call that cannot start gets 0, as the end
        // of the first test checks.
        int n = Reseau.lancer(chemin.getBytes("UTF-8"), corps.getBytes("UTF-8"));
        assertTrue(n > 0);
        byte[][] recu = new byte[1][];
        // The one-slot array lets the lambda keep the answer it polled; the next prendre must give
        // null, so each answer is taken once.
        assertTrue(Ecran.attendre(() -> (recu[0] = Reseau.prendre(n)) != null));
        assertNull(Reseau.prendre(n));
        return new JSONObject(new String(recu[0], "UTF-8"));
    }

    @Test
    public void lesAppelsDuJeuTiennentLesCompteursDeLAccueil() throws Exception {
        int id = CompteTest.compte("ゆう", true);
        assertEquals(1, jeu("missions/recevoir", "{\"mission\":\"M_0001\"}").getInt("mails"));
        // The static Reseau.mails follows the mails count of the answer: 1 after the mission
        // reward, then 0 once mails/recevoir leaves none.
        assertEquals(1, Reseau.mails);
        int mail = jeu("mails/liste", "{}").getJSONArray("mails").getJSONObject(0).getInt("id");
        assertEquals(0, jeu("mails/recevoir", "{\"id\":" + mail + "}").getInt("restants"));
        assertEquals(0, Reseau.mails);
        // A pending friend request added straight into the server-side player shows up in
        // Reseau.demandesAmis after amis/liste.
        Serveurs.joueur(id).demandes.add(CompteTest.autre("ミコ", true));
        jeu("amis/liste", "{}");
        assertEquals(1, Reseau.demandesAmis);
        // Un appel qui ne peut pas partir rend 0.
        assertEquals(0, Reseau.lancer(null, new byte[0]));
    }

    @Test
    public void etatAtteintLeServeurEtUnRefusNeBougePasLesCompteurs() throws Exception {
        JSONObject etat = Reseau.appelerJson("etat", null);
        assertTrue(etat.getBoolean("ok"));
        assertEquals(3, etat.getInt("notes"));
        assertTrue(etat.getJSONObject("saison").getString("fin_yosen").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:00:00"));
        CompteTest.compte("ゆう", true);
        Reseau.mails = 5;
        Serveurs.maintenance = true;
        assertEquals("maintenance", Reseau.appelerJson("ping", new JSONObject()).getString("erreur"));
        // The maintenance error leaves the mails counter at the 5 set by hand, and Reseau.etat()
        // reads 2.
        assertEquals(5, Reseau.mails);
        assertEquals(2, Reseau.etat());
        // Un site qui ne repond pas : erreur reseau, l'appareil passe hors ligne.
        Serveurs.INJOIGNABLES.add("serveur.example");
        Ecran.laisser(100);
        // An unreachable host gives the error reseau and brings Reseau.etat() to 1, where
        // maintenance gave 2.
        assertEquals("reseau", Reseau.appelerJson("ping", new JSONObject()).getString("erreur"));
        assertEquals(1, Reseau.etat());
    }
}
