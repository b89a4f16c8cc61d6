/*
 * Tests the in-game report form that Rapport.ouvrir opens over a plain activity. remplir walks the
 * opening page and the five steps, typing into the shown field or tapping a choice at step 4, and
 * ends on the confirmation screen. Sending must either deliver the report to the server or, when
 * the server answers 503, keep it in rapports_en_attente until the evvera-rapports thread resends
 * it. Each test first resets the servers and closes any open form or dialog, and afterwards
 * codeRapports is set back to 204.
 */
package com.evvera;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import serveurs.Serveurs;

@RunWith(RobolectricTestRunner.class)
public class RapportTest {

    private Activity jeu;

    @Before
    public void ouvrir() {
        Serveurs.demarrer();
        Serveurs.reinitialiser();
        Rapport.fermer();
        Accueil.fermerDialogue();
        jeu = Robolectric.buildActivity(Activity.class).setup().get();
        Rapport.ouvrir(jeu);
        Ecran.laisser(300);
    }

    @After
    public void fermer() {
        Serveurs.codeRapports = 204;
        Rapport.fermer();
    }

    private static EditText saisie(View v) {
        // Returns the first shown EditText in child order. A hidden EditText is skipped, yet a
        // hidden group is still searched.
        if (v instanceof EditText && v.isShown())
            return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = saisie(((ViewGroup) v).getChildAt(i));
                if (e != null)
                    return e;
            }
        return null;
    }

    /** Repond a l'etape affichee (texte, ou choix a l'etape 4) puis passe a la suivante. */
    private void etape(String progression, String reponse) {
        assertNotNull(progression, Ecran.vue(jeu, progression));
        // Step 4 is a choice, so its answer is tapped as a label. Other steps set text in the
        // shown field, and the empty answer at step 5 leaves it blank.
        if (progression.equals("4 / 5"))
            Ecran.toucher(jeu, reponse);
        else
            saisie(jeu.getWindow().getDecorView()).setText(reponse);
        Ecran.toucher(jeu, "次へ");
    }

    /** Les cinq etapes ; la premiere reponse est exigee. */
    private void remplir() {
        // The first tap on 次へ leaves the opening page, and the prompt checked next must be on
        // screen before step 1.
        Ecran.toucher(jeu, "次へ");
        assertNotNull(Ecran.vue(jeu, "起きたことを入力してください。"));
        etape("1 / 5", "戦闘中に画面が止まった");
        etape("2 / 5", "ホーム");
        etape("3 / 5", "連携を発動した");
        etape("4 / 5", "時々起きる");
        etape("5 / 5", "");
        assertNotNull(Ecran.vue(jeu, "送信内容の確認"));
    }

    private static String dernierRapport() {
        String r = Serveurs.RAPPORTS.get(Serveurs.RAPPORTS.size() - 1);
        // Getting the bytes back as ISO-8859-1 and decoding them as UTF-8 undoes a body stored one
        // byte per character, so the answers can be compared.
        return new String(r.getBytes(ISO_8859_1), UTF_8);
    }

    @Test
    public void cinqEtapesPuisEnvoiAuWebhook() throws Exception {
        remplir();
        Ecran.toucher(jeu, "送信");
        assertTrue(Ecran.attendre(() -> Ecran.vue(jeu, "送信完了") != null));
        assertEquals(1, Serveurs.RAPPORTS.size());
        assertTrue(dernierRapport().contains("戦闘中に画面が止まった"));
        assertTrue(dernierRapport().contains("時々起きる"));
    }

    @Test
    public void rapportGardePuisRenvoye() throws Exception {
        // A 503 makes the send fail, so the report is saved in rapports_en_attente and nothing
        // reaches RAPPORTS.
        Serveurs.codeRapports = 503;
        remplir();
        Ecran.toucher(jeu, "送信");
        assertTrue(Ecran.attendre(() -> Ecran.vue(jeu, "報告を保存しました") != null));
        final File attente = new File(jeu.getFilesDir(), "rapports_en_attente");
        assertEquals(1, attente.list().length);
        assertTrue(Serveurs.RAPPORTS.isEmpty());
        // Le renvoi automatique attend une minute : son fil est reveille et relance tout de suite.
        Serveurs.codeRapports = 204;
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("evvera-rapports"))
                t.interrupt();
        // lancerEnvoiAuto is called again with delay 0 on every pass of the wait, until the folder
        // is empty or 20 s have passed.
        assertTrue(Ecran.attendre(() -> {
            Rapport.lancerEnvoiAuto(jeu, 0);
            return attente.list().length == 0;
        }));
        assertEquals(1, Serveurs.RAPPORTS.size());
        assertTrue(dernierRapport().contains("戦闘中に画面が止まった"));
    }
}
