/*
 * Runs the host side of the app end to end under Robolectric, with only two checks along the way.
 * Serveurs and Bridge are started, the Downloader launcher is built and polled until it starts its
 * next activity, and that intent then opens NativeActivity. Each screen is drawn into a bitmap and
 * written as PNG under the dossier.build property, or target by default. The launcher log is
 * printed at the end under its own lock.
 */
package com.evvera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.valvirio.kenja.NativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import serveurs.Serveurs;

/**
 * Commande de demarrage (pas un test) : la part de l'hote. Sous Robolectric, avec les
 * stand-ins des serveurs et du jeu, l'appli part du manifeste, le lanceur telecharge les
 * donnees du jeu et ouvre le jeu, l'accueil se pose ; le journal du lanceur est affiche
 * et chaque ecran est enregistre en PNG dans le dossier de build (target/).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land-xhdpi")
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        Serveurs.demarrer();
        Bridge.reinitialiser();
        // L'appareil a un stockage externe, ou vont les OBB.
        ShadowEnvironment.addExternalDir("sdcard");

        Activity lanceur = Robolectric.buildActivity(Downloader.class).setup().get();
        // Peeking leaves the intent queued, so getNextStartedActivity can take it below.
        assertTrue("le jeu ne s'ouvre pas", Ecran.attendre(() -> shadowOf(lanceur).peekNextStartedActivity() != null));
        ecran(lanceur, "ecran-lanceur.png");

        Intent jeu = shadowOf(lanceur).getNextStartedActivity();
        Activity accueil = Robolectric.buildActivity(NativeActivity.class, jeu).setup().get();
        // L'accueil interroge le jeu apres 3 s, puis se pose.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        ecran(accueil, "ecran-accueil.png");

        // Reading LOG while holding its lock gives a consistent log even if launcher threads are
        // still writing to it.
        synchronized (Downloader.LOG) {
            System.out.println("===== journal du lanceur =====\n" + Downloader.LOG);
        }
    }

    private static void ecran(Activity a, String nom) throws Exception {
        View v = a.getWindow().getDecorView();
        // The size comes from the laid-out decor view. A zero width or height would make
        // createBitmap throw.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File f = new File(System.getProperty("dossier.build", "target"), nom);
        FileOutputStream out = new FileOutputStream(f);
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("ecran : " + f);
    }
}
