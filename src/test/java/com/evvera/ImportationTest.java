/*
 * Tests importing a game save chosen through the system document picker. sauvegarde builds a save
 * with an 80-byte header carrying a flag and a checksum over the JSON body, cartes builds that
 * JSON, and choisir answers the picker with a file named data10. A valid import must first archive
 * the current data10, then replace data10 and tempUserData00, delete evvera_portefeuille.txt,
 * record import_officiel, and kill the process after OK. An invalid file, a failed archive or a
 * cancelled picker must leave everything unchanged.
 */
package com.evvera;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ImportationTest {

    /**
     * The creation date that marks the complete save; cartes also puts it on the single item, so
     * that date is always present.
     */
    private static final String COMPLETE = "2021-10-18 16:03:35";

    @Before
    public void sansDialogue() {
        Accueil.fermerDialogue();
        Ecran.laisser(300);
    }

    /** Sauvegarde du jeu : entete TJM\0 de 80 octets (drapeau, somme de controle), puis le JSON. */
    static byte[] sauvegarde(String json) {
        byte[] corps = json.getBytes(UTF_8);
        // Bytes 0 to 2 hold T J M and byte 3 stays 0; byte 8 is set to 1, and the body starts at
        // offset 80.
        byte[] brut = new byte[80 + corps.length];
        brut[0] = 'T';
        brut[1] = 'J';
        brut[2] = 'M';
        brut[8] = 1;
        System.arraycopy(corps, 0, brut, 80, corps.length);
        long somme = 0;
        // Each body byte is added as unsigned into a long. For the body {} the sum is 123 + 125 =
        // 248, which is XORed with the constant, truncated to int and written little-endian into
        // bytes 12 to 15.
        for (byte b : corps)
            somme += b & 0xff;
        ByteBuffer.wrap(brut, 12, 4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) (somme ^ 0x03020100L));
        return brut;
    }

    /** n cartes creees a date, la derniere a derniere ; un objet porte la date de la partie complete. */
    static String cartes(int n, String date, String derniere) {
        // For n 2 this gives cards with ids 1 and 2, named CARD_1 and CARD_2; only card n gets the
        // derniere date, and one item dated COMPLETE follows the list.
        StringBuilder sb = new StringBuilder("{\"card_list\":[");
        for (int i = 1; i <= n; i++)
            sb.append(i > 1 ? "," : "").append("{\"user_card_id\":").append(i)
                    .append(",\"card_master_id\":\"CARD_").append(i).append("\",\"is_favorite\":0,\"created\":\"")
                    .append(i == n ? derniere : date).append("\"}");
        return sb.append("],\"item_list\":[{\"id\":1,\"created\":\"" + COMPLETE + "\"}]}").toString();
    }

    static void ecrire(File f, byte[] octets) throws Exception {
        // Missing parent folders are created first, and an existing file is overwritten.
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(octets);
        out.close();
    }

    /** Le selecteur s'est ouvert ; le joueur y choisit un fichier nomme data10. */
    private static void choisir(Activity a, byte[] contenu) throws Exception {
        // Takes the pending start-for-result intent, so the picker must be the first such request.
        // The chosen bytes go into a choix folder in the cache and come back as a file Uri with
        // RESULT_OK.
        Intent selecteur = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, selecteur.getAction());
        assertEquals("*/*", selecteur.getType());
        File f = new File(new File(a.getCacheDir(), "choix"), "data10");
        ecrire(f, contenu);
        shadowOf(a).receiveResult(selecteur, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        Ecran.laisser(300);
    }

    private static String importOfficiel(Activity a) {
        // Empty when no import was recorded; a successful import stores a value starting with
        // data10 and a space.
        return a.getSharedPreferences(Reseau.PREFS, 0).getString("import_officiel", "");
    }

    @Test
    public void empreinteDeLaPartieCompleteSeulement() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        File data10 = new File(a.getFilesDir(), "data10");
        // Compte ne lit que les fichiers de 400 000 octets et plus : 4500 cartes.
        ecrire(data10, sauvegarde(cartes(4500, COMPLETE, COMPLETE)));
        assertTrue(Compte.ancienneSauvegardeComplete(a));
        assertEquals(4500, Importation.compter(Importation.lire(data10), "\"card_master_id\"", 80));
        // Une seule carte creee plus tard : la partie du joueur, meme avec plus d'entrees a la date.
        ecrire(data10, sauvegarde(cartes(4500, COMPLETE, "2022-01-05 20:10:00")));
        assertFalse(Compte.ancienneSauvegardeComplete(a));
        // A save with no cards and only the dated item does not count as complete.
        assertFalse(Importation.empreinteComplete(sauvegarde("{\"card_list\":[],\"item_list\":[{\"created\":\""
                + COMPLETE + "\"}]}")));
        // A missing file reads as null, not as an empty array.
        assertNull(Importation.lire(new File(a.getFilesDir(), "absent")));
    }

    @Test
    public void importeUneSauvegardeOfficielle() throws Exception {
        Importation a = Robolectric.buildActivity(Importation.class).setup().get();
        File racine = a.getFilesDir();
        byte[] avant = sauvegarde(cartes(2, "2024-02-02 02:02:02", "2024-02-02 02:02:02"));
        ecrire(new File(racine, "data10"), avant);
        // The file exists beforehand so the test can check that the import removes it.
        ecrire(new File(racine, "evvera_portefeuille.txt"), "reelle 10 20\n".getBytes(UTF_8));
        byte[] officielle = sauvegarde(cartes(3, COMPLETE, "2021-12-24 18:00:00"));

        choisir(a, officielle);

        // Exactly one archive folder is made, and it holds the data10 bytes from before the
        // import.
        File[] copies = Watermark.dossierArchives(a).listFiles();
        assertEquals(1, copies.length);
        assertArrayEquals(avant, Importation.lire(new File(copies[0], "data10")));
        assertArrayEquals(officielle, Importation.lire(new File(racine, "data10")));
        assertArrayEquals(officielle, Importation.lire(new File(racine, "tempUserData00")));
        assertFalse(new File(racine, "evvera_portefeuille.txt").exists());
        assertTrue(importOfficiel(a), importOfficiel(a).startsWith("data10 "));
        // The process is killed only once OK is touched, not when the import itself finishes.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        Ecran.toucher(a, "OK");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void rienNeChangeSansSauvegardeValideNiCopieDeSurete() throws Exception {
        byte[] abimee = sauvegarde(cartes(3, "2022-01-01 00:00:00", "2022-01-01 00:00:00"));
        // Flipping one bit at offset 100, inside the body past the 80-byte header, breaks the
        // checksum.
        abimee[100] ^= 1;
        // There are three rejected choices: plain text, a save with a broken checksum, and a save
        // whose cards all carry the COMPLETE date. Each must show the error, keep data10, make no
        // archive folder and record nothing, and OK only closes the screen.
        for (byte[] choisi : new byte[][] { "ceci n'est pas une sauvegarde".getBytes(UTF_8), abimee,
                sauvegarde(cartes(3, COMPLETE, COMPLETE)) }) {
            Importation a = Robolectric.buildActivity(Importation.class).setup().get();
            File data10 = new File(a.getFilesDir(), "data10");
            byte[] avant = Importation.lire(data10);
            choisir(a, choisi);
            assertNotNull(Ecran.vue(a, "エラー"));
            assertArrayEquals(avant, Importation.lire(data10));
            assertFalse(Watermark.dossierArchives(a).exists());
            assertEquals("", importOfficiel(a));
            Ecran.toucher(a, "OK");
            assertTrue(a.isFinishing());
        }
        // Copie de surete impossible (un fichier tient la place du dossier) : rien n'est remplace.
        Importation a = Robolectric.buildActivity(Importation.class).setup().get();
        byte[] avant = Importation.lire(new File(a.getFilesDir(), "data10"));
        // A file written at the archive folder's path blocks creating the folder, so archiving
        // fails before data10 is touched.
        ecrire(Watermark.dossierArchives(a), new byte[1]);
        choisir(a, sauvegarde(cartes(3, "2022-01-01 00:00:00", "2022-01-01 00:00:00")));
        assertNotNull(Ecran.vue(a, "エラー"));
        assertArrayEquals(avant, Importation.lire(new File(a.getFilesDir(), "data10")));
        assertEquals("", importOfficiel(a));
        // The blocking file is removed so later activities do not inherit it.
        Watermark.dossierArchives(a).delete();
        Accueil.fermerDialogue();
        // Selecteur annule : l'ecran se ferme, rien n'a change.
        a = Robolectric.buildActivity(Importation.class).setup().get();
        // Cancelling delivers RESULT_CANCELED with no data; the screen must close without
        // archiving anything or killing the process.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
        assertFalse(Watermark.dossierArchives(a).exists());
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
