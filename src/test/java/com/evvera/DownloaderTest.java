/*
 * Tests drive the Downloader activity under Robolectric against the local servers of Serveurs.
 * Before each test, avant deletes the OBB file, resets the servers, clears the static Plantage
 * check flag and clears Downloader.lance. Each test then builds the activity and, through jeu,
 * waits for it to start NativeActivity and finish. Four cases are covered: data already present, a
 * missing file downloaded through a .part file, an unreachable host that shows a retry button, and
 * a pending crash trace. The crash trace holds the launch behind a dialog, and its report is
 * either sent or kept on disk for the background resend thread.
 */
package com.evvera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.valvirio.kenja.NativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import serveurs.Serveurs;

// Le lanceur, ses donnees du jeu et le rapport de plantage avant le lancement.
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {

    private Context app;
    /**
     * This is the OBB file the launcher checks, named by the first entry of Downloader.NAMES
     * inside the app's OBB directory. It is deleted before every test, so the download path runs
     * unless a test creates the file again.
     */
    private File obb;

    @Before
    public void avant() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Le stockage externe de l'appareil, ou vont les OBB.
        ShadowEnvironment.addExternalDir("sdcard");
        obb = new File(app.getObbDir(), Downloader.NAMES[0]);
        obb.delete();
        Serveurs.demarrer();
        Serveurs.reinitialiser();
        // Une fois par processus : chaque test est un nouveau lancement.
        Field f = Plantage.class.getDeclaredField("verifie");
        f.setAccessible(true);
        // verifie is static, so null stands for the instance; setting it back to false lets
        // Plantage run its check again in this test.
        f.setBoolean(null, false);
        // Cleared for the same reason: static state survives from one test to the next in the same
        // process.
        Downloader.lance = false;
    }

    /**
     * Polls for up to the 20 s of Ecran.attendre until a start request appears. peek leaves the
     * intent in place, so getNextStartedActivity can then take it and check that it targets
     * NativeActivity and that the launcher is finishing.
     */
    private static void jeu(Downloader d) throws Exception {
        assertTrue(Ecran.attendre(() -> shadowOf(d).peekNextStartedActivity() != null));
        Intent i = shadowOf(d).getNextStartedActivity();
        assertEquals(NativeActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(d.isFinishing());
    }

    /**
     * The launch timestamp stored under lancement in the evvera_plantage preferences. The default
     * 0 means nothing was recorded, which the crash test checks before the dialog is answered.
     */
    private long marqueLancement() {
        return app.getSharedPreferences("evvera_plantage", 0).getLong("lancement", 0);
    }

    @Test
    public void lesDonneesPresentesOuvrentLeJeu() throws Exception {
        // An empty file is enough, since only the file's presence and the matching log line are
        // checked.
        new FileOutputStream(obb).close();
        Downloader d = Robolectric.buildActivity(Downloader.class).setup().get();
        jeu(d);
        assertTrue(marqueLancement() > 0);
        assertTrue(Downloader.LOG.toString().contains("donnees du jeu presentes"));
    }

    @Test
    public void unFichierManquantEstTelechargePuisLeJeuSOuvre() throws Exception {
        Downloader d = Robolectric.buildActivity(Downloader.class).setup().get();
        jeu(d);
        // The saved bytes must equal exactly what the server serves, and no .part file may remain
        // beside the final one.
        assertArrayEquals(Serveurs.obb(), Files.readAllBytes(obb.toPath()));
        assertFalse(new File(obb.getPath() + ".part").exists());
        assertNotNull(Ecran.vue(d, "ゲームを起動しています…"));
    }

    @Test
    public void unSiteInjoignableMontreLErreurEtUnNouvelEssai() throws Exception {
        // The game site host is made unreachable before the activity is built, so the first
        // download attempt fails.
        Serveurs.INJOIGNABLES.add("site-jeu.example");
        Downloader d = Robolectric.buildActivity(Downloader.class).setup().get();
        assertTrue(Ecran.attendre(() -> Ecran.vue(d, "再試行") != null));
        // While the retry button is shown, no activity has been started and no OBB has been
        // written.
        assertNull(shadowOf(d).peekNextStartedActivity());
        assertFalse(obb.exists());
        assertTrue(Downloader.LOG.toString().contains("echec du telechargement"));
        assertTrue(EcranAccueil.textes(d).contains("サーバーに接続できませんでした"));
        // Le site revient : le nouvel essai telecharge et ouvre le jeu.
        Serveurs.INJOIGNABLES.clear();
        Ecran.vue(d, "再試行").performClick();
        jeu(d);
        assertTrue(obb.isFile());
    }

    /** Trace d'une erreur Java fatale, comme Plantage.installer l'ecrit. */
    private void plantage() throws Exception {
        // Written into filesDir under the name the launcher reads; its text is what the sent
        // report must later contain.
        FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "evvera_plantage_java.txt"));
        out.write("java.lang.IllegalStateException: plantage d'essai".getBytes("UTF-8"));
        out.close();
    }

    @Test
    public void apresUnPlantageLeRapportPasseAvantLeLancement() throws Exception {
        plantage();
        Downloader d = Robolectric.buildActivity(Downloader.class).setup().get();
        // The dialog is already showing when setup returns. Nothing is started, and the launch
        // mark stays 0, until the positive button is pressed.
        AlertDialog fenetre = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fenetre.isShowing());
        assertNull(shadowOf(d).peekNextStartedActivity());
        assertEquals(0, marqueLancement());
        fenetre.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        jeu(d);
        // L'ecran du lanceur revient apres l'envoi, pour le telechargement.
        assertNotNull(Ecran.vue(d, "ゲームを起動しています…"));
        // Exactly one report reaches the server and carries the trace text; the launch mark and
        // the sent toast follow.
        assertEquals(1, Serveurs.RAPPORTS.size());
        assertTrue(Serveurs.RAPPORTS.get(0).contains("plantage d'essai"));
        assertTrue(marqueLancement() > 0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("送信しました"));
    }

    @Test
    public void unRapportSansWebhookEstGardePuisRenvoye() throws Exception {
        plantage();
        // A 503 from the report endpoint makes sending fail, so the report is kept in
        // rapports_en_attente and never reaches RAPPORTS.
        Serveurs.codeRapports = 503;
        Downloader d = Robolectric.buildActivity(Downloader.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        jeu(d);
        File[] gardes = new File(app.getFilesDir(), "rapports_en_attente").listFiles();
        assertEquals(1, gardes.length);
        assertTrue(Serveurs.RAPPORTS.isEmpty());
        // Le renvoi automatique attend 30 s : il est ici relance sans attendre.
        renvoi(true);
        Serveurs.codeRapports = 204;
        Rapport.lancerEnvoiAuto(app, 0);
        renvoi(false);
        assertFalse(gardes[0].exists());
        assertEquals(1, Serveurs.RAPPORTS.size());
    }

    /**
     * Scans every live thread for the name evvera-rapports, optionally interrupts it, then joins
     * it. If no such thread is running, it returns at once.
     */
    private static void renvoi(boolean interrompre) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().equals("evvera-rapports")) {
                if (interrompre)
                    t.interrupt();
                t.join();
            }
    }
}
