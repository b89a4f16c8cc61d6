/*
 * Tests the start-up work of the Watermark application. That covers the starter save given to a
 * new install, the flag files that make the next onCreate erase, re-download or empty the cache,
 * the default favourite card written into a save, the sorting of Unity cache copies, and the
 * watermark view shown on game screens only. Most tests write files under the app's files dir, run
 * onCreate again by hand and then look at what is left.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.valvirio.kenja.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

// Demarrage de l'application (Watermark) : sauvegarde de depart, drapeaux, cache Unity, filigrane.
@RunWith(RobolectricTestRunner.class)
public class WatermarkTest {

    private final Watermark app = (Watermark) RuntimeEnvironment.getApplication();
    private final File racine = app.getFilesDir();

    /**
     * ISO-8859-1 maps each byte to one char, so startsWith and indexOf work on the binary header
     * and the JSON alike.
     */
    private static String texte(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
    }

    /**
     * Creates parent folders first, since tests write deep paths such as
     * UnityCache/Shared/lib/copie/__data.
     */
    private static void ecrire(File f, byte[] b) throws IOException {
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    @Test
    public void nouvelleInstallationRecoitLaSauvegardeDeDepartAvecUneFavorite() throws Exception {
        // The manifest makes Watermark the Application; its onCreate already ran.
        String data10 = texte(new File(racine, "data10"));
        // The game's save begins with the TJM header, ahead of its JSON.
        assertTrue(data10.startsWith("TJM"));
        int carte = data10.indexOf("\"card_master_id\":\"CARD_0006_03\"");
        // The favourite flag is searched for from the CARD_0006_03 entry on, so a flag belonging
        // to an earlier card does not count.
        assertTrue(data10.indexOf("\"is_favorite\":1", carte) > carte);
        // A new install also gets a tempUserData00 file next to data10.
        assertTrue(new File(racine, "tempUserData00").isFile());
        // The repaired save still passes the checksum: nothing more to do.
        assertNull(Watermark.favoriParDefaut(new File(racine, "data10")));
    }

    @Test
    public void drapeauxDuLancementEffacentRetelechargentEtVident() throws Exception {
        // The save is built from JSON carrying the marker mienne, which later shows whether this
        // save survived.
        ecrire(new File(racine, "data10"), ImportationTest.sauvegarde("{\"card_list\":[],\"mienne\":1}"));
        ecrire(new File(racine, "evvera_portefeuille.txt"), "reelle 1 2".getBytes());
        app.getSharedPreferences("evvera_compte", Context.MODE_PRIVATE).edit().putString("jeton", "j").commit();
        // Sets the erase flag checked through Watermark.drapeauEffacer; the other flags are
        // written by hand below.
        Watermark.demanderEffacement(app, "test");
        ShadowEnvironment.addExternalDir("stockage");
        File obb = new File(app.getObbDir(), Downloader.NAMES[0]);
        ecrire(obb, new byte[10]);
        // A partial download next to the OBB is set up as well, to be removed along with it.
        ecrire(new File(obb.getPath() + ".part"), new byte[3]);
        // evvera_retelecharger is the re-download flag; Watermark.drapeauCache is the cache flag
        // written a few lines below.
        ecrire(new File(racine, "evvera_retelecharger"), new byte[0]);
        File bundle = new File(app.getExternalFilesDir(null), "UnityCache/Shared/lib/copie/__data");
        ecrire(bundle, "UnityWeb".getBytes());
        ecrire(Watermark.drapeauCache(app), new byte[0]);

        // Second run of onCreate, now with every flag in place.
        app.onCreate();

        // Wiped after a backup, then the starter save again.
        assertFalse(texte(new File(racine, "data10")).contains("mienne"));
        assertFalse(new File(racine, "evvera_portefeuille.txt").exists());
        assertNull(app.getSharedPreferences("evvera_compte", Context.MODE_PRIVATE).getString("jeton", null));
        File[] archives = Watermark.dossierArchives(app).listFiles();
        // Exactly one backup folder is made, and it holds the old data10 with mienne, so the wipe
        // came after the copy.
        assertEquals(1, archives.length);
        assertTrue(texte(new File(archives[0], "data10")).contains("mienne"));
        // The re-download flag removes both the OBB and its .part file.
        assertFalse(obb.exists() || new File(obb.getPath() + ".part").exists());
        assertFalse(bundle.exists());
        // Every flag is gone afterwards, so the next start does none of this again.
        assertFalse(Watermark.drapeauEffacer(app).exists() || Watermark.drapeauCache(app).exists());
    }

    @Test
    public void effacementSansCopieDeSureteGardeLaPartie() throws Exception {
        ecrire(new File(racine, "data10"), ImportationTest.sauvegarde("{\"card_list\":[],\"mienne\":1}"));
        // A file where the backup folder should be: no backup, so nothing is erased.
        ecrire(Watermark.dossierArchives(app), new byte[1]);
        Watermark.demanderEffacement(app, "test");
        app.onCreate();
        // With no backup the save keeps mienne, and the erase flag is still cleared, so the next
        // start does not try again.
        assertTrue(texte(new File(racine, "data10")).contains("mienne"));
        assertFalse(Watermark.drapeauEffacer(app).exists());
    }

    @Test
    public void favoriteChoisieSelonLaSauvegarde() throws Exception {
        File f = new File(racine, "essai");
        // The origin card's own flag is taken when no other card starts before it.
        ecrire(f, ImportationTest.sauvegarde("{\"card_list\":[{\"user_card_id\":1,\"card_master_id\":\"CARD_0001_01\",\"is_favorite\":0},"
                + "{\"user_card_id\":2,\"card_master_id\":\"CARD_0006_03\",\"is_favorite\":0}]}"));
        // The first call sets the flag on CARD_0006_03 and returns its id.
        assertEquals("CARD_0006_03", Watermark.favoriParDefaut(f));
        assertTrue(texte(f).contains("\"CARD_0006_03\",\"is_favorite\":1"));
        // The second call finds a favourite already set and gives null, so the repair happens
        // once.
        assertNull(Watermark.favoriParDefaut(f));
        // An origin card without a flag of its own: the first card that is not a favourite.
        ecrire(f, ImportationTest.sauvegarde("{\"card_list\":[{\"user_card_id\":1,\"card_master_id\":\"CARD_0001_01\",\"is_favorite\":0},"
                + "{\"user_card_id\":2,\"card_master_id\":\"CARD_0006_03\"},"
                + "{\"user_card_id\":3,\"card_master_id\":\"CARD_0009_01\",\"is_favorite\":0}]}"));
        assertEquals("CARD_0001_01", Watermark.favoriParDefaut(f));
        // A wrong checksum leaves the file untouched.
        byte[] abime = ImportationTest.sauvegarde("{\"card_list\":[{\"card_master_id\":\"CARD_0006_03\",\"is_favorite\":0}]}");
        // The byte at index 12 is bumped so the check fails while the JSON text stays as written.
        abime[12]++;
        ecrire(f, abime);
        assertNull(Watermark.favoriParDefaut(f));
        assertTrue(texte(f).contains("\"is_favorite\":0"));
    }

    @Test
    public void cacheUnityGardeLesCopiesEntieres() throws Exception {
        File shared = new File(racine, "cache/Shared");
        byte[] fs = new byte[60];
        // Copies the UnityFS signature and a short header into the first 16 bytes; index 23 is the
        // last byte of the announced size, the only thing that differs between the copies.
        System.arraycopy("UnityFS\0\0\0\0\0a\0b\0".getBytes(StandardCharsets.ISO_8859_1), 0, fs, 0, 16);
        fs[23] = 60;                                   // announced size 60: whole
        ecrire(new File(shared, "lib/bonne/__data"), fs);
        byte[] tronque = fs.clone();
        tronque[23] = 100;                             // announced size 100: truncated
        ecrire(new File(shared, "lib/tronquee/__data"), tronque);
        new File(shared, "lib/vide").mkdirs();         // no __data
        ecrire(new File(shared, "lib/autre/__data"), "pas un bundle".getBytes());

        // Four lib folders are looked at: bonne is whole, tronquee announces 100 bytes but has 60,
        // vide has no __data, and autre lacks the UnityFS signature. That makes 4 checked and 3
        // damaged.
        String compte = Watermark.reparerCacheUnity(shared, "cache");
        assertTrue(compte, compte.startsWith("cache : 4 copie(s) verifiee(s), 3 abimee(s) et 0"));
        assertTrue(new File(shared, "lib/bonne/__data").exists());
        assertFalse(new File(shared, "lib/tronquee").exists() || new File(shared, "lib/vide").exists());
        // A missing folder gives just the label followed by vide.
        assertEquals("cache : vide", Watermark.reparerCacheUnity(new File(racine, "absent"), "cache"));
    }

    @Test
    public void filigraneSurLesEcransDuJeuPasSurLeLanceur() {
        Activity jeu = Robolectric.buildActivity(NativeActivity.class).setup().get();
        // NativeActivity has the view tagged Watermark.TAG once set up, while Downloader, the
        // launcher, has none.
        assertNotNull(jeu.getWindow().getDecorView().findViewWithTag(Watermark.TAG));
        Activity lanceur = Robolectric.buildActivity(Downloader.class).create().start().resume().get();
        assertNull(lanceur.getWindow().getDecorView().findViewWithTag(Watermark.TAG));
    }
}
