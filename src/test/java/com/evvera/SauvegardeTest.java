/*
 * Tests that Sauvegarde.demarrer sends the save to the account's record on the test server, once
 * at start and then on a ten-minute timer driven by the main Looper. It also checks that a data10
 * file that is not the game's save is not sent. The sent save is Base64 text of gzip data, and
 * lue() undoes both steps to read the JSON. Each test starts from CompteTest.preparer and a fresh
 * account.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import serveurs.Serveurs;

// Envoi automatique de la sauvegarde au serveur du compte.
@RunWith(RobolectricTestRunner.class)
public class SauvegardeTest {

    Activity a;
    int id;

    @Before
    public void avant() throws Exception {
        a = CompteTest.preparer();
        id = CompteTest.compte("ゆう", true);
    }

    /**
     * Decodes the Base64, then gunzips in 4096-byte reads until read returns -1 or 0, and gives
     * the bytes back as UTF-8 text.
     */
    static String lue(String donnees) throws Exception {
        GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(donnees)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t = new byte[4096];
        for (int n; (n = in.read(t)) > 0; ) out.write(t, 0, n);
        return out.toString("UTF-8");
    }

    static void ecrire(File f, String texte) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(texte.getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void envoiAuDemarragePuisToutesLesDixMinutes() throws Exception {
        Sauvegarde.demarrer(a);
        assertTrue(Ecran.attendre(() -> Serveurs.joueur(id).sauvegarde != null));
        String premiere = Serveurs.joueur(id).sauvegarde;
        assertTrue(lue(premiere).contains("\"user_card_id\":2"));
        // Stones 150 and money 12000 are the start values Bridge.reinitialiser sets.
        assertTrue(lue(premiere).contains("\"yuu\":{\"pierres\":150,\"argent\":12000"));
        // l'ecran est recree : l'envoi toutes les dix minutes passe au nouvel ecran
        a.finish();
        // demarrer is called again on a new activity after the first one finishes, and the timed
        // send must then still happen.
        Sauvegarde.demarrer(Robolectric.buildActivity(Activity.class).setup().get());
        // The endurance file is written only after the first send, so it can only reach the server
        // through the timed one.
        ecrire(new File(a.getFilesDir(), "evvera_endurance.txt"), "42");
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        Thread.sleep(1000);
        // After nine minutes of Looper time plus a second of real time for the upload, the server
        // still holds the first save.
        assertEquals(premiere, Serveurs.joueur(id).sauvegarde);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        // The tenth minute triggers the send, and the new save carries endurance 42.
        assertTrue(Ecran.attendre(() -> lue(Serveurs.joueur(id).sauvegarde).contains("\"endurance\":\"42\"")));
    }

    @Test
    public void unFichierQuiNEstPasLaSauvegardeDuJeuNEstPasEnvoye() throws Exception {
        // A data10 holding only an options block, with no TJM header, must not reach the server
        // even after two seconds of Looper time and half a second of real time.
        ecrire(new File(a.getFilesDir(), "data10"), "{\"options\":{\"son\":1}}");
        Sauvegarde.demarrer(a);
        Ecran.laisser(2000);
        Thread.sleep(500);
        assertNull(Serveurs.joueur(id).sauvegarde);
    }
}
