/*
 * Tracks the game's current loading step, reported through surEtat, and from it decides whether a
 * bottom-left menu button is shown. The button appears on the title steps 0 and 1, or when a step
 * from 2 to 11 has lasted more than 30 seconds. It is built on the first call that needs it, and
 * after that only its visibility changes; releasing a touch inside it opens the account menu. The
 * remaining methods write one-byte flag files and restart the app. The re-download path first
 * probes the server on a background thread and returns to the UI thread before writing its flags.
 */
package com.evvera;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * L'écran titre du jeu : le bouton ≡ メニュー posé en bas à gauche, montré
 * sur l'écran titre (étapes 0/1) ou quand le jeu reste bloqué plus de 30 s
 * sur une étape de chargement, ainsi que le vidage du cache et le
 * re-téléchargement des données.
 */
final class Titre {

    /**
     * Name of the flag file, under the app's files directory, that retelecharger writes before
     * restarting.
     */
    static final String DRAPEAU_OBB = "evvera_retelecharger";

    private static final String TAG = "evvera_titre";
    /** délai passé sur une étape de chargement avant de montrer le bouton メニュー */
    private static final long BLOCAGE_MS = 30_000L;

    /**
     * Starts at -1 until the first report, so the first transition out of it is not logged, and
     * affiche and bloque stay false until then.
     */
    private static volatile int etape = -1;
    /**
     * Uptime in ms of the last step change; repeated reports of the same step keep this value,
     * which is how a stuck step builds up past 30 s.
     */
    private static long depuisEtape;
    private static FrameLayout bouton;
    /**
     * Makes Compte.auTitre run only the first time the title appears in this process.
     */
    private static boolean premiereFois = true;
    /**
     * Only ever set to true, so the stuck log line is written at most once per process.
     */
    private static boolean signaleBloque;

    private Titre() {}

    /** etape 0 ou 1 : l'écran titre du jeu. */
    static boolean affiche() {
        return etape == 0 || etape == 1;
    }

    /** etape 2 à 11 depuis plus de 30 s : on suppose un blocage, d'où le bouton メニュー. */
    static boolean bloque() {
        // Uses uptimeMillis, which does not advance during deep sleep, so time spent asleep does
        // not count toward the 30 s.
        return etape >= 2 && etape <= 11
                && SystemClock.uptimeMillis() - depuisEtape > BLOCAGE_MS;
    }

    /** vrai si l'écran titre est affiché sans dialogue ouvert par-dessus. */
    static boolean libre() {
        return affiche() && !Accueil.dialogueOuvert() && !Rapport.ouvert()
                && !Guilde.ouvert();
    }

    static void surEtat(Activity activite, int nouvelle) {
        if (nouvelle != etape) {
            depuisEtape = SystemClock.uptimeMillis();
            // Logs only transitions that leave a real step: -1 to 0 and 1 to -1 are skipped, while
            // 5 to -1 and 0 to 3 are logged.
            if (etape >= 0 && (nouvelle >= 0 || etape > 1)) {
                Downloader.log("titre : etape " + etape + " -> " + nouvelle);
            }
        }
        etape = nouvelle;
        if (affiche() && premiereFois) {
            premiereFois = false;
            Compte.auTitre(activite);
        }
        // Evaluated after etape and depuisEtape are updated, so a fresh step change always starts
        // below the threshold.
        boolean aide = bloque();
        if (aide && !signaleBloque) {
            signaleBloque = true;
            Downloader.log("titre : le jeu ne quitte pas l'ecran titre (etape "
                    + etape + " depuis plus de 30 s), bouton メニュー remontre");
        }
        // When neither condition holds, an existing button is hidden with GONE rather than
        // removed, so it can be shown again without being rebuilt.
        boolean montrer = affiche() || aide;
        if (montrer && bouton == null) {
            creerBouton(activite);
        }
        if (bouton != null) {
            int etat = montrer ? View.VISIBLE : View.GONE;
            // Skips redundant setVisibility calls when the same state is reported repeatedly.
            if (bouton.getVisibility() != etat) {
                bouton.setVisibility(etat);
            }
        }
    }

    private static void creerBouton(final Activity activite) {
        // f is a scale unit derived from the screen size, and every size below is multiplied by
        // it; with f = 2 the button is 340 × 112 px, with margins of 36 and 32.
        float f = Accueil.uniteJeu(activite.getResources().getDisplayMetrics().widthPixels,
                activite.getResources().getDisplayMetrics().heightPixels);
        FrameLayout b = new FrameLayout(activite);
        b.setTag(TAG);
        GradientDrawable fond = new GradientDrawable();
        fond.setColor(0xD0201A30);
        fond.setCornerRadius(10 * f);
        // The stroke width never drops below 2 px: f = 0.5 gives 1.25, truncated to 1 and then
        // raised to 2.
        fond.setStroke(Math.max(2, (int) (2.5f * f)), 0xFFC9A64B);
        b.setBackground(fond);

        TextView texte = new TextView(activite);
        texte.setText("≡ メニュー");
        texte.setTextColor(Color.WHITE);
        texte.setTypeface(Typeface.DEFAULT_BOLD);
        texte.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22f * f);
        texte.setShadowLayer(2f, 0f, 1f, 0xC0000000);
        b.addView(texte, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        // Every event returns true, so the button keeps the whole gesture; the pressed scale is
        // undone on both up and cancel.
        b.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setScaleX(0.94f);
                        v.setScaleY(0.94f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                        // Opens the menu only when the finger lifts inside the button's bounds,
                        // the title or stuck state still holds and no dialog is open, so dragging
                        // off or a state change during the press does nothing.
                        if (e.getX() >= 0 && e.getY() >= 0
                                && e.getX() <= v.getWidth()
                                && e.getY() <= v.getHeight()
                                && (affiche() || bloque())
                                && !Accueil.dialogueOuvert()) {
                            Compte.menuTitre(activite);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setScaleX(1f);
                        v.setScaleY(1f);
                        return true;
                }
                return true;
            }
        });
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                (int) (170 * f), (int) (56 * f), Gravity.BOTTOM | Gravity.LEFT);
        // ancré en bas à gauche de l'écran
        lp.leftMargin = (int) (18 * f);
        lp.bottomMargin = (int) (16 * f);
        // Added on top of the activity's existing content, so it floats above the game view.
        activite.addContentView(b, lp);
        bouton = b;
    }

    /**
     * Pose le drapeau de vidage du cache puis relance l'appli ; affiche une
     * erreur si le drapeau ne peut pas être écrit.
     */
    static void viderCache(Activity activite) {
        // The restart happens only after the flag is on disk; on failure the user sees an error
        // dialog and the app keeps running.
        if (!poserDrapeau(Watermark.drapeauCache(activite))) {
            Accueil.fenetre(activite, "エラー", "キャッシュクリアを準備できませんでした。");
            return;
        }
        Downloader.log("titre : キャッシュクリア demandee, redemarrage");
        Relance.relancer(activite);
    }

    /**
     * Vérifie que le site répond, puis pose les drapeaux de re-téléchargement
     * et de vidage du cache et relance l'appli.
     */
    static void retelecharger(final Activity activite) {
        // Shows a waiting message, which finAttenteTitre closes on the UI thread whatever the
        // probe result.
        Compte.attendreTitre(activite, "接続を確認しています…");
        // Sonde réseau hors du thread UI.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Can block for up to the connect and read timeouts, 8 s each.
                final boolean ok = siteJoignable();
                // Dialogs, flag writes and the restart all run back on the UI handler.
                Accueil.UI.post(new Runnable() {
                    @Override
                    public void run() {
                        Compte.finAttenteTitre();
                        if (!ok) {
                            Accueil.fenetre(activite, "データ再ダウンロード",
                                    "インターネットに接続できないため、再ダウンロードできません。\n"
                                            + "接続を確認してから、もう一度お試しください。");
                            return;
                        }
                        // Because of the && short-circuit, the cache flag is attempted only if the
                        // re-download flag was written.
                        if (poserDrapeau(new File(activite.getFilesDir(), DRAPEAU_OBB))
                                && poserDrapeau(Watermark.drapeauCache(activite))) {
                            Downloader.log("titre : データ再ダウンロード demandee, redemarrage");
                            Relance.relancer(activite);
                        } else {
                            Accueil.fenetre(activite, "エラー",
                                    "再ダウンロードを準備できませんでした。");
                        }
                    }
                });
            }
        }, "evvera-site").start();
    }

    /**
     * Creates or truncates the file and writes one byte; returns true only if open, write and
     * close all succeed, and any exception is logged and turned into false.
     */
    private static boolean poserDrapeau(File fichier) {
        try {
            FileOutputStream out = new FileOutputStream(fichier);
            try {
                out.write('1');
            } finally {
                out.close();
            }
            return true;
        } catch (Exception e) {
            Downloader.log("titre : drapeau impossible : " + e);
            return false;
        }
    }

    private static boolean siteJoignable() {
        HttpURLConnection connexion = null;
        try {
            connexion = (HttpURLConnection) new URL("https://site-jeu.example/tojinomiko/version.txt").openConnection();
            connexion.setConnectTimeout(8000);
            connexion.setReadTimeout(8000);
            connexion.setUseCaches(false);
            connexion.setRequestProperty("User-Agent", "TojiNoMiko/2.3.1");
            int code = connexion.getResponseCode();
            // Any HTTP answer below 500 counts as reachable, so a 404 still passes, while server
            // errors, timeouts and other exceptions give false.
            return code > 0 && code < 500;
        } catch (Exception e) {
            return false;
        } finally {
            if (connexion != null) {
                // Disconnecting in finally releases the connection on both success and failure.
                connexion.disconnect();
            }
        }
    }

    /** Taille des données à re-télécharger, pour la confirmation. */
    static String tailleObb() {
        // Locale.US keeps the decimal separator a dot whatever the device locale; one decimal
        // place rounds the constant to 3.0.
        return String.format(Locale.US, "約%.1fGB", 2.992752284742892);
    }
}
