/*
 * Launcher activity that starts the session log, checks that every game data file in NAMES is
 * present under the OBB directory, downloads any missing ones from SITE on a background thread,
 * and then opens NativeActivity. onCreate builds the screen and runs the crash check from
 * Plantage. Only inside that check's callback does it record the launch and call verifierDonnees.
 * The download thread reports back through the main-looper handler to whichever Downloader is
 * shown at that moment, found through the static ecran. The static enCours keeps a second download
 * from starting while one runs, even across screen recreations.
 */
package com.evvera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvirio.kenja.NativeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Lanceur : journal de la session, fichiers de donnees du jeu (OBB), puis le jeu.
public class Downloader extends Activity {

    /** Journal du lanceur de cette session ; les lecteurs se synchronisent dessus. */
    static final StringBuilder LOG = new StringBuilder();

    /** Fichiers de donnees du jeu sous getObbDir(). */
    static final String[] NAMES = { "main.231.com.evvera.obb" };

    /** Dossier du site d'ou viennent les fichiers (celui que Titre.siteJoignable sonde). */
    static final String SITE = "https://site-jeu.example/tojinomiko/";

    /**
     * Main-thread handler: the download thread posts progress and its final result here, so views
     * are only touched on the UI thread.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());
    // La marque de lancement est posee une fois par processus.
    static boolean lance;
    // Un seul telechargement a la fois ; il rend compte a l'ecran montre.
    private static boolean enCours;
    /**
     * Screen currently shown, set in onCreate and cleared in onDestroy. Posted runnables read it
     * when they run and drop their update when it is null.
     */
    private static Downloader ecran;

    private LinearLayout racine;
    private TextView etat;
    private ProgressBar barre;
    private TextView reessayer;

    /** Ajoute une ligne horodatee au journal et a logcat. */
    static void log(String message) {
        // The timestamp is formatted outside the lock; only the append is synchronized, so lines
        // written from the UI and download threads never mix within a line.
        String ligne = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message;
        synchronized (LOG) {
            LOG.append(ligne).append('\n');
        }
        // Logcat receives the bare message under the tag evvera, without the timestamp prefix kept
        // in LOG.
        Log.i("evvera", message);
    }

    /** Taille en Go, comme Titre.tailleObb. */
    static String gb(long octets) {
        // Divides by 2^30, so 1,610,612,736 bytes gives 1.5GB. Locale.US keeps the decimal
        // separator a dot whatever the device language.
        return String.format(Locale.US, "%.1fGB", octets / (double) (1L << 30));
    }

    @Override
    protected void onCreate(Bundle etatSauve) {
        super.onCreate(etatSauve);
        // Set first, so a download still running from an earlier instance reports to this new
        // screen.
        ecran = this;
        construire();
        log("lanceur : demarrage (v2.3.1)");
        // La verification efface la marque de lancement : elle passe avant.
        Plantage.verifier(this, new Runnable() {
            @Override
            public void run() {
                // L'envoi d'un rapport a remplace l'ecran : on le remet.
                setContentView(racine);
                // lance is static, so the launch mark is recorded at most once per process, even
                // when the launcher screen is recreated or opened again.
                if (!lance) {
                    lance = true;
                    Plantage.lancement(Downloader.this);
                }
                // The data check starts from here, after the crash check has called back.
                verifierDonnees();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // An older instance destroyed after a newer one was created must not clear the newer
        // screen's reference.
        if (ecran == this)
            ecran = null;
        super.onDestroy();
    }

    /** Ecran simple : titre, ligne d'etat, barre de progression, bouton 再試行 cache. */
    private void construire() {
        // Density converts the sizes below to pixels; at density 2, the 32 margin becomes 64 px.
        float d = getResources().getDisplayMetrics().density;
        racine = new LinearLayout(this);
        racine.setOrientation(LinearLayout.VERTICAL);
        racine.setGravity(Gravity.CENTER);
        racine.setBackgroundColor(0xFF201A30);
        int marge = (int) (32 * d);
        racine.setPadding(marge, marge, marge, marge);

        TextView titre = new TextView(this);
        titre.setText("ゲームデータの準備");
        titre.setTextColor(0xFFC9A64B);
        titre.setTextSize(24);
        titre.setTypeface(Typeface.DEFAULT_BOLD);
        titre.setGravity(Gravity.CENTER);
        racine.addView(titre);

        etat = new TextView(this);
        etat.setText("ゲームデータを確認しています…");
        etat.setTextColor(0xFFFFFFFF);
        etat.setTextSize(16);
        etat.setGravity(Gravity.CENTER);
        etat.setLineSpacing(4 * d, 1f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (24 * d);
        racine.addView(etat, lp);

        barre = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 1000 gives per-mille resolution; progres maps fait/total onto it.
        barre.setMax(1000);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (12 * d));
        lp.topMargin = (int) (16 * d);
        racine.addView(barre, lp);

        reessayer = new TextView(this);
        reessayer.setText("再試行");
        reessayer.setTextColor(0xFFFFFFFF);
        reessayer.setTextSize(18);
        reessayer.setTypeface(Typeface.DEFAULT_BOLD);
        reessayer.setGravity(Gravity.CENTER);
        GradientDrawable forme = new GradientDrawable();
        forme.setColor(0xFFC8102E);
        forme.setCornerRadius(8 * d);
        // The stroke stays at least 2 px on low-density screens, where 2 * d would round down
        // below 2.
        forme.setStroke(Math.max(2, (int) (2 * d)), 0xFFC9A64B);
        reessayer.setBackground(forme);
        // Hidden until echec shows it; verifierDonnees hides it again at the start of every
        // attempt.
        reessayer.setVisibility(View.GONE);
        reessayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                log("lanceur : nouvel essai");
                verifierDonnees();
            }
        });
        lp = new LinearLayout.LayoutParams((int) (160 * d), (int) (48 * d));
        lp.topMargin = (int) (24 * d);
        racine.addView(reessayer, lp);
        setContentView(racine);
    }

    /** Ouvre le jeu si tous les fichiers sont la ; sinon telecharge ceux qui manquent. */
    private void verifierDonnees() {
        reessayer.setVisibility(View.GONE);
        // Un telechargement lance par un ecran precedent rendra compte a celui-ci.
        if (enCours)
            return;
        // The null case is reported as a failure with the retry button rather than opening the
        // game.
        final File dossier = getObbDir();
        if (dossier == null) {
            log("lanceur : dossier des donnees du jeu indisponible");
            echec("保存先のストレージを利用できません。");
            return;
        }
        // A name is listed only when no regular file has that exact name. Sizes and contents are
        // never checked, and a leftover .part file does not count as present.
        final List<String> manquants = new ArrayList<String>();
        for (String nom : NAMES)
            if (!new File(dossier, nom).isFile())
                manquants.add(nom);
        // This branch also ends a successful download, because the completion callback calls
        // verifierDonnees again and then finds every file.
        if (manquants.isEmpty()) {
            log("lanceur : donnees du jeu presentes (" + NAMES.length + " fichier(s))");
            ouvrirJeu();
            return;
        }
        log("lanceur : " + manquants.size() + " fichier(s) a telecharger");
        etat.setText("ゲームデータをダウンロードしています…");
        // Set on the UI thread before the thread starts and cleared only in the posted result, so
        // the flag is only read and written on the main thread.
        enCours = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String raison = null;
                try {
                    // The result of mkdirs is ignored. If the directory is missing, the
                    // FileOutputStream in telecharger fails and raison reports a storage error.
                    dossier.mkdirs();
                    // Files are fetched one after another. The first exception stops the loop, and
                    // later files wait for the next attempt.
                    for (String nom : manquants)
                        telecharger(dossier, nom);
                } catch (Exception e) {
                    log("lanceur : echec du telechargement : " + e);
                    raison = raison(e);
                }
                // Copied into a final local so the posted runnable can capture it.
                final String erreur = raison;
                UI.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even when no screen is shown, so a later screen can start a new
                        // download.
                        enCours = false;
                        // On success, verifierDonnees lists the files again and opens the game
                        // once all are present.
                        Downloader d = ecran;
                        if (d == null)
                            return;
                        if (erreur == null)
                            d.verifierDonnees();
                        else
                            d.echec(erreur);
                    }
                });
            }
        }, "evvera-telechargement").start();
    }

    /** Telecharge un fichier dans <nom>.part, renomme une fois complet. */
    private static void telecharger(File dossier, String nom) throws IOException {
        // The URL is SITE followed by the file name, so NAMES entries must be plain names that are
        // valid in a URL path.
        HttpURLConnection c = (HttpURLConnection) new URL(SITE + nom).openConnection();
        // 15 s to connect and 30 s without data on a read; either timeout becomes an exception
        // that raison shows as a connection failure.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", "TojiNoMiko/2.3.1");
        try {
            int code = c.getResponseCode();
            // Any status other than 200 becomes an Echec that shows the code to the player.
            if (code != 200)
                throw new Echec("サーバーから取得できませんでした（HTTP " + code + "）。");
            // Taille en long : getContentLength ne depasse pas 2 Go.
            long total = -1;
            try {
                // A missing or malformed header leaves total at -1, meaning unknown size: the bar
                // goes indeterminate and the final length check is skipped.
                total = Long.parseLong(c.getHeaderField("Content-Length"));
            } catch (Exception ignore) {
            }
            log("lanceur : telechargement de " + nom + " (" + (total >= 0 ? gb(total) : "taille inconnue") + ")");
            // Data goes to nom.part first, so an interrupted download never leaves a file under
            // the final name that verifierDonnees would accept.
            File part = new File(dossier, nom + ".part");
            InputStream in = c.getInputStream();
            // Opening the stream truncates the .part file, so every attempt restarts from zero.
            FileOutputStream out = new FileOutputStream(part);
            long fait = 0;
            long montre = 0;
            try {
                byte[] tampon = new byte[65536];
                for (int lu; (lu = in.read(tampon)) > 0;) {
                    out.write(tampon, 0, lu);
                    fait += lu;
                    // Progression montree au plus tous les 1/10 s.
                    if (SystemClock.uptimeMillis() - montre >= 100) {
                        montre = SystemClock.uptimeMillis();
                        progres(fait, total);
                    }
                }
                // Forces the bytes to storage before the rename makes the file visible under its
                // final name.
                out.getFD().sync();
            } finally {
                out.close();
                in.close();
            }
            // A final report after the loop shows the last bytes that the 100 ms throttle skipped.
            progres(fait, total);
            // With a known size, for example total 1000 and fait 600, the download is refused. The
            // .part file stays and is overwritten on the next attempt.
            if (total >= 0 && fait != total)
                throw new Echec("ダウンロードが途中で切れました（" + gb(fait) + " / " + gb(total) + "）。");
            // renameTo reports failure by returning false rather than throwing, so the result is
            // turned into an Echec here.
            if (!part.renameTo(new File(dossier, nom)))
                throw new Echec("ダウンロードしたデータを保存できませんでした。");
            log("lanceur : " + nom + " telecharge (" + fait + " octets)");
        } finally {
            // Runs on every path, including the Echec throws above.
            c.disconnect();
        }
    }

    /** Echec dont le message est deja pour le joueur. */
    private static final class Echec extends IOException {
        /**
         * The message passes unchanged through raison to the failure screen.
         */
        Echec(String message) {
            super(message);
        }
    }

    /**
     * Echec keeps its message. A FileNotFoundException, such as one thrown when the .part file
     * cannot be created, gets the storage message. Anything else, such as a timeout, shows as a
     * connection failure with the exception's simple class name.
     */
    private static String raison(Exception e) {
        if (e instanceof Echec)
            return e.getMessage();
        if (e instanceof FileNotFoundException)
            return "ダウンロードしたデータを保存できませんでした。";
        return "サーバーに接続できませんでした（" + e.getClass().getSimpleName() + "）。";
    }

    /**
     * Called from the download thread. The values are final copies, so each post shows the
     * snapshot taken when it was queued.
     */
    private static void progres(final long fait, final long total) {
        UI.post(new Runnable() {
            @Override
            public void run() {
                Downloader d = ecran;
                if (d == null)
                    return;
                // A total of 0 or -1 makes the bar indeterminate and leaves only the downloaded
                // size in the text.
                d.barre.setIndeterminate(total <= 0);
                if (total > 0)
                    d.barre.setProgress((int) (fait * 1000 / total));
                d.etat.setText("ゲームデータをダウンロードしています…\n"
                        + gb(fait) + (total > 0 ? " / " + gb(total) + "（" + fait * 100 / total + "%）" : ""));
            }
        });
    }

    private void echec(String raison) {
        barre.setIndeterminate(false);
        etat.setText("ダウンロードできませんでした。\n" + raison + "\n通信環境を確認して、もう一度お試しください。");
        // Retrying goes through verifierDonnees, which hides this button again.
        reessayer.setVisibility(View.VISIBLE);
    }

    private void ouvrirJeu() {
        barre.setIndeterminate(false);
        // The bar is shown full before switching, since the download may have left it
        // indeterminate or partly filled.
        barre.setProgress(barre.getMax());
        etat.setText("ゲームを起動しています…");
        log("lanceur : ouverture du jeu");
        startActivity(new Intent(this, NativeActivity.class));
        // Finishing removes the launcher, so leaving the game does not return to it.
        finish();
    }
}
