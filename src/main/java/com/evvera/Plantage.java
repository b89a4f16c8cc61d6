/*
 * Detects at startup that the previous session ended badly and offers to send a report. Startup
 * code is expected to call installer to save uncaught Java errors to a file, and lancement to
 * leave a launch marker that jeuDemarre clears. It then calls verifier from the main thread, which
 * asks constater to weigh Android 11+ exit reasons, the saved Java trace and a leftover marker.
 * When the player accepts, envoyer builds the report with details, which can include a tombstone
 * summary decoded through ProtoReader, and hands it to Rapport on a worker thread. The launches
 * share the "lancement", "relance" and "vu" keys in one preferences file.
 */
package com.evvera;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Constate au lancement que la session précédente s'est mal terminée (erreur Java
 *  fatale, raison de sortie d'Android 11+, ou lancement qui n'a jamais atteint l'écran
 *  titre) et propose au joueur d'envoyer un rapport ({@link Rapport}). Un arrêt dans la
 *  minute qui suit une relance voulue n'est pas pris pour un plantage. */
final class Plantage
{
    private Plantage() {}

    /**
     * Set by the first jeuDemarre call in this process, so later calls leave the preferences
     * alone.
     */
    private static boolean demarre;
    /** Marque une relance voulue : un arrêt du processus dans la minute qui suit n'est
     *  pas pris pour un plantage. */
    static void relanceVoulue(Context c)
    {
        // Failures are swallowed; the marker only lets constater ignore the stop caused by the
        // restart.
        try
        {
            // commit is synchronous, so the time is stored before the process stops; apresRelance
            // later accepts exits from 2 s before to 60 s after it.
            prefs(c).edit().putLong("relance", System.currentTimeMillis()).commit();
        }
        catch (Throwable ignore) {}
    }

    private static final String PREFS = "evvera_plantage";
    /**
     * Overwritten, not appended, by each fatal error, so only the latest trace survives until
     * constater reads and deletes it.
     */
    private static final String FICHIER_JAVA = "evvera_plantage_java.txt";
    // Au-delà d'une semaine, une marque de lancement est trop ancienne pour signaler
    // un plantage récent.
    private static final long FRAIS_MAX = 7L * 24 * 3600 * 1000;
    // Taille maximale lue des traces d'une sortie du processus.
    private static final int TRACE_MAX = 4 * 1024 * 1024;
    // Taille maximale du journal Android joint au rapport.
    private static final int JOURNAL_MAX = 1536 * 1024;

    /**
     * Private-mode preferences holding every marker read or written here.
     */
    private static SharedPreferences prefs(Context c)
    {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Écrit la trace de toute erreur Java non rattrapée dans un fichier, relu au
     *  lancement suivant, puis passe la main au gestionnaire précédent. */
    static void installer(Context c)
    {
        File fichier = new File(c.getFilesDir(), FICHIER_JAVA);
        // Kept so the usual crash handling still runs after the trace is saved.
        Thread.UncaughtExceptionHandler avant = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((fil, t) ->
        {
            // L'écriture de la trace ne doit jamais empêcher la suite de la fermeture.
            try
            {
                StringWriter sw = new StringWriter();
                t.printStackTrace(new PrintWriter(sw));
                // Header is the local time and thread name, followed by the stack trace with its
                // causes as printStackTrace prints them.
                String txt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date())
                           + "  fil \"" + fil.getName() + "\"\n" + sw;
                // Capped at 60000 characters, the same number constater passes to lireTexte when
                // reading the file back.
                if (txt.length() > 60000) txt = txt.substring(0, 60000);
                // constater compares this file's modification time with the "vu" marker to decide
                // whether the trace is new.
                FileOutputStream out = new FileOutputStream(fichier);
                out.write(txt.getBytes("UTF-8"));
                out.close();
            }
            catch (Throwable ignore) {}
            // Rendre la main au gestionnaire précédent ; sans lui, tuer le processus.
            if (avant != null) avant.uncaughtException(fil, t);
            else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        });
    }

    /** Marque le début d'un lancement, effacée par {@link #jeuDemarre} : si elle reste,
     *  la session est tombée avant. Écriture synchrone. */
    static void lancement(Context c)
    {
        // commit rather than apply, so the marker is on disk even if the launch dies right after;
        // constater counts it only while it is under a week old.
        prefs(c).edit().putLong("lancement", System.currentTimeMillis()).commit();
    }

    /** Le jeu a démarré : le lancement s'est bien passé. */
    static void jeuDemarre(Context c)
    {
        if (demarre) return;
        demarre = true;
        // apply is asynchronous, unlike the commit in lancement.
        prefs(c).edit().remove("lancement").apply();
    }

    /**
     * Makes verifier examine and ask once per process; later calls just run suite.
     */
    private static boolean verifie;

    /** Une fois par processus, depuis le fil principal : si la session précédente s'est
     *  mal terminée, propose d'envoyer un rapport. {@code suite} s'exécute dans tous les
     *  cas, y compris sur erreur. */
    static void verifier(Activity activite, Runnable suite)
    {
        if (verifie) { suite.run(); return; }
        verifie = true;
        // The application context is what constater and the worker thread use, not the activity.
        Context c = activite.getApplicationContext();

        Constat constat = null;
        // A failure while examining is logged and treated like a clean previous session.
        try { constat = constater(c); }
        catch (Throwable t) { Downloader.log("plantage : verification impossible : " + t); }
        if (constat == null) { suite.run(); return; }

        Downloader.log("session precedente : " + constat.raison);
        try
        {
            AlertDialog.Builder b = new AlertDialog.Builder(activite);
            b.setTitle("不具合報告");
            // The message changes depending on whether the session died before reaching
            // jeuDemarre.
            b.setMessage((constat.auDemarrage
                    ? "前回、ゲームの起動中にエラーが発生して終了しました。"
                    : "前回、ゲームがエラーで終了しました。")
                    + "\n\n原因を調べるため、エラーの記録を開発者に送信しますか？"
                    + "\n（送信されるのは機種名・Androidのバージョン・ゲームの動作記録のみです。個人情報は含まれません）");
            // Not cancelable, so the player must press one of the two buttons, and each button
            // path ends by running suite.
            b.setCancelable(false);
            // A copy is needed because constat is assigned more than once and so cannot be
            // captured by the lambda.
            Constat captured = constat;
            b.setPositiveButton("送信する", (d, w) -> envoyer(activite, captured, suite));
            b.setNegativeButton("送信しない", (d, w) ->
            {
                Downloader.log("plantage : rapport refuse par le joueur");
                suite.run();
            });
            b.show();
        }
        catch (Throwable t)
        {
            // If the dialog cannot be shown, no report is sent and the launch continues.
            Downloader.log("plantage : fenetre impossible : " + t);
            suite.run();
        }
    }

    /**
     * Covers the activity with a black screen and a centered message, sends on a worker thread,
     * then on the main looper shows a toast for the result and runs suite.
     */
    private static void envoyer(Activity activite, Constat constat, Runnable suite)
    {
        Context c = activite.getApplicationContext();
        try
        {
            android.widget.FrameLayout cache = new android.widget.FrameLayout(activite);
            cache.setBackgroundColor(0xFF000000);
            android.widget.TextView label = new android.widget.TextView(activite);
            label.setText("送信しています…");
            label.setTextColor(0xFFFFFFFF);
            label.setTextSize(16);
            cache.addView(label, new android.widget.FrameLayout.LayoutParams(
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            // Replacing the content view is best effort; if it fails the current screen stays and
            // the send still happens.
            activite.setContentView(cache);
        }
        catch (Throwable t) {}

        Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() ->
        {
            int res;
            // Both building the text and sending run off the main thread, since details also
            // collects the Android log through Rapport.logcat.
            try { res = Rapport.envoyerPlantage(c, constat.resume, details(c, constat)); }
            catch (Throwable t)
            {
                Downloader.log("plantage : envoi impossible : " + t);
                // -1 falls into the "not sent" case of both the log line and the toast.
                res = -1;
            }
            // 0 is logged as sent, 1 as kept for later, any other value as not sent; the toast
            // uses the same three cases.
            Downloader.log("plantage : rapport "
                    + (res == 0 ? "envoye" : res == 1 ? "garde pour plus tard" : "non envoye"));
            final int fin = res;
            // Posted back to the main looper, so suite runs on the main thread here too, as it
            // does from the dialog buttons.
            ui.post(() ->
            {
                Toast.makeText(c, fin == 0
                        ? "送信しました。ご協力ありがとうございます。"
                        : fin == 1
                        ? "インターネットに接続できないため、記録を保存しました。接続時に自動で送信します。"
                        : "送信できませんでした。", Toast.LENGTH_LONG).show();
                suite.run();
            });
        }, "evvera-plantage").start();
    }

    /**
     * Verdict of constater: a summary for the dialog, a line for the log and the material details
     * adds to the report; empty strings mean absent.
     */
    static final class Constat
    {
        String resume = "";   // une ligne pour la fenêtre
        String raison = "";   // pour le journal du lanceur
        String java = "";    // trace de l'erreur Java fatale, ou vide
        /**
         * True when an under-a-week-old launch marker was left, that is, jeuDemarre was not
         * reached in that session.
         */
        boolean auDemarrage;
        /**
         * Typed as Object so Constat itself never names the API 30 class; only Sorties casts it
         * back.
         */
        Object sortie;     // ApplicationExitInfo (Android 11+)
    }

    /** null si tout va bien ou si on n'est pas certaine. */
    private static Constat constater(Context c)
    {
        // Decision order: an exit reason from Sorties.lire, then a new Java trace, then, below API
        // 30 only, a leftover launch marker; the first that applies becomes the Constat.
        SharedPreferences p = prefs(c);
        long lancement = p.getLong("lancement", 0);
        long vu = p.getLong("vu", 0);
        long relanceVoulue = p.getLong("relance", 0);
        long maintenant = System.currentTimeMillis();
        // Example: a marker written 3 days ago gives true; 8 days ago, or 0 after jeuDemarre
        // cleared it, gives false.
        boolean auDemarrage = lancement > 0 && maintenant - lancement < FRAIS_MAX;

        Constat constat = null;
        // Les raisons de sortie d'Android 11+ priment sur la trace Java.
        long[] marque = new long[]{ vu };
        if (Build.VERSION.SDK_INT >= 30)
        {
            try { constat = Sorties.lire(c, vu, auDemarrage, relanceVoulue, marque); }
            catch (Throwable t) { Downloader.log("plantage : raisons de sortie illisibles : " + t); }
        }

        File fichier = new File(c.getFilesDir(), FICHIER_JAVA);
        boolean present = fichier.exists();
        String java = "";
        if (present)
        {   // Une trace antérieure au dernier examen appartient à une session déjà vue
            if (fichier.lastModified() > vu) java = lireTexte(fichier, 60000);
            // Deleted whether or not it was used, so the same trace is never reported twice.
            fichier.delete();
        }
        if (constat == null && java.length() > 0)
        {
            constat = new Constat();
            constat.resume = "Javaの例外で終了";
            constat.raison = "erreur Java fatale";
            constat.auDemarrage = auDemarrage;
        }
        // Without exit reasons, a leftover marker alone counts as a launch crash, unless a
        // deliberate restart was marked at or after that launch.
        if (constat == null && auDemarrage && Build.VERSION.SDK_INT < 30
            && (relanceVoulue <= 0 || relanceVoulue < lancement))
        {
            constat = new Constat();
            constat.resume = "起動中に終了（Android " + Build.VERSION.RELEASE + "）";
            constat.raison = "jeu lance a " + new Date(lancement) + " sans atteindre l'ecran titre";
            constat.auDemarrage = true;
        }
        // The Java trace is attached to any verdict, including one built from an exit reason.
        if (constat != null) constat.java = java;

        // "vu" becomes the later of now and the newest exit time, so the next launch ignores
        // everything examined here; both markers are cleared.
        p.edit().remove("lancement").remove("relance")
                .putLong("vu", Math.max(marque[0], maintenant)).commit();
        return constat;
    }

    /**
     * Report body in fixed sections: the verdict, the exit record when present on API 30+, the
     * Java trace, the launcher log of this session and the app's Android log capped at
     * JOURNAL_MAX.
     */
    private static String details(Context c, Constat constat)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("===== session precedente =====\n").append(constat.raison)
          .append("\nau demarrage : ").append(constat.auDemarrage ? "oui" : "non").append('\n');
        if (constat.sortie != null && Build.VERSION.SDK_INT >= 30)
        {
            try { sb.append(Sorties.details(constat.sortie)); }
            catch (Throwable t) { sb.append("details illisibles : ").append(t).append('\n'); }
        }
        if (constat.java.length() > 0)
        {
            sb.append("\n===== erreur Java =====\n").append(constat.java).append('\n');
        }
        sb.append("\n===== journal du lanceur (cette session) =====\n");
        // Copied while holding the lock of Downloader.LOG, so other threads synchronizing on it
        // cannot change it mid-copy.
        synchronized (Downloader.LOG) { sb.append(Downloader.LOG); }
        // With -d logcat dumps what is buffered and exits; threadtime puts date, time, pid and tid
        // on each line; a null result prints "(illisible)".
        String journal = Rapport.logcat(new String[]{ "logcat", "-d", "-v", "threadtime" },
                                        null, JOURNAL_MAX);
        sb.append("\n===== journal Android de l'application =====\n")
          .append(journal != null ? journal : "(illisible)\n");
        return sb.toString();
    }

    /**
     * Reads at most max bytes as UTF-8; any error, including a missing file, gives an empty
     * string, which constater treats as no trace.
     */
    private static String lireTexte(File f, int max)
    {
        try
        {
            InputStream in = new FileInputStream(f);
            try { return new String(lireTout(in, max), "UTF-8"); }
            finally { in.close(); }
        }
        catch (Exception e) { return ""; }
    }

    /**
     * Stops at end of stream or once max bytes are kept. Example with max 20000: the first
     * 16384-byte read is kept whole, the second keeps only 3616 bytes, then the size check ends
     * the loop.
     */
    static byte[] lireTout(InputStream in, int max) throws IOException
    {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[16384];
        for (int n; (n = in.read(tampon)) > 0 && sortie.size() < max; )
        {
            sortie.write(tampon, 0, Math.min(n, max - sortie.size()));
        }
        return sortie.toByteArray();
    }

    /** Résume un tombstone protobuf : système, processus, signal, causes, piles des fils
     *  (le fautif d'abord) et derniers messages du processus. Un tombstone abîmé donne
     *  ce qui a pu être lu avant l'erreur. */
    static String tombstone(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        String entete = "", systeme = "", infoSignal = "", abort = "";
        long fil = -1;
        List<String> processus = new ArrayList<>();
        List<String> causes = new ArrayList<>();
        List<String> lignes = new ArrayList<>();
        // Thread entries are only remembered as byte ranges here, so they can be decoded later in
        // the wanted order.
        List<int[]> fils = new ArrayList<>();
        try
        {
            // Unknown fields, and expected numbers with another wire type, are passed over, since
            // suivant already moved past their content.
            ProtoReader r = new ProtoReader(data, 0, data.length);
            while (r.suivant())
            {
                if (r.champ == 2 && r.type == 2) systeme = r.texte();
                else if (r.champ == 6 && r.type == 0) fil = r.value;
                else if (r.champ == 9 && r.type == 2) processus.add(r.texte());
                else if (r.champ == 10 && r.type == 2) infoSignal = signal(r.sous());
                else if (r.champ == 14 && r.type == 2) abort = r.texte();
                else if (r.champ == 15 && r.type == 2)
                {   // Cause
                    ProtoReader s = r.sous();
                    while (s.suivant()) if (s.champ == 1 && s.type == 2) causes.add(s.texte());
                }
                else if (r.champ == 16 && r.type == 2) fils.add(new int[]{ r.debut, r.debut + r.longueur });
                else if (r.champ == 18 && r.type == 2) journal(r.sous(), lignes);
            }
        }
        catch (Throwable t) { entete = "(tombstone tronque ou abime : " + t.getMessage() + " ; debut seulement)\n"; }
        // entete is empty after a full read; after an error it warns that the output comes only
        // from fields read before the failure.
        sb.append(entete);
        sb.append("systeme : ").append(systeme).append("\nprocessus : ").append(join(processus))
          .append(", fil fautif ").append(fil).append("\nsignal : ").append(infoSignal).append('\n');
        if (abort.length() > 0) sb.append("abort : ").append(abort).append('\n');
        for (String c : causes) sb.append("cause : ").append(c).append('\n');

        // Le fil fautif d'abord (96 images au plus), puis au plus 60 autres fils
        // (6 images chacun).
        for (int passe = 0; passe < 2; passe++)
        {
            // Restarts each pass; it only limits the second pass.
            int autres = 0;
            // The try covers one thread entry, so a broken one adds a note and the loop goes on
            // with the next.
            for (int[] f : fils) try
            {
                ProtoReader r = new ProtoReader(data, f[0], f[1]);
                ProtoReader unFil = null;
                long id = -1;
                while (r.suivant())
                {
                    if (r.champ == 1 && r.type == 0) id = r.value;
                    else if (r.champ == 2 && r.type == 2) unFil = r.sous();
                }
                // Pass 0 keeps only the thread whose id equals the faulting thread number, pass 1
                // all others; an entry without a thread message is skipped in both.
                if (unFil == null || (id == fil) != (passe == 0)) continue;
                // The 61st other thread ends the listing with a note instead of its stack.
                if (passe == 1 && ++autres > 60) { sb.append("(autres fils non montres)\n"); break; }
                fil(unFil, sb, passe == 0 ? 96 : 6);
            }
            catch (Throwable t) { sb.append("(fil illisible : ").append(t.getMessage()).append(")\n"); }
        }
        if (!lignes.isEmpty())
        {
            sb.append("\n--- derniers messages du processus ---\n");
            // Only the last 200 lines are kept; with 350 lines, output starts at index 150.
            for (int i = Math.max(0, lignes.size() - 200); i < lignes.size(); i++)
                sb.append(lignes.get(i)).append('\n');
        }
        return sb.toString();
    }

    /** Ligne du signal : numéro, nom, code, nom du code et adresse fautive s'il y en a une. */
    private static String signal(ProtoReader r)
    {
        // Unset fields keep these defaults, so an empty signal block gives "0 (), code 0 ()".
        String nom = "", nomCode = "";
        long numero = 0, code = 0, adresse = 0;
        boolean avecAdresse = false;
        while (r.suivant())
        {
            if (r.champ == 1 && r.type == 0) numero = r.value;
            else if (r.champ == 2 && r.type == 2) nom = r.texte();
            else if (r.champ == 3 && r.type == 0) code = r.value;
            else if (r.champ == 4 && r.type == 2) nomCode = r.texte();
            else if (r.champ == 8 && r.type == 0) avecAdresse = r.value != 0;
            else if (r.champ == 9 && r.type == 0) adresse = r.value;
        }
        // The address is shown only when field 8 marked it present; the int cast lets a negative
        // code sent as a 64-bit varint print as negative.
        return numero + " (" + nom + "), code " + (int) code + " (" + nomCode + ")"
             + (avecAdresse ? ", adresse 0x" + Long.toHexString(adresse) : "");
    }

    /**
     * Prints the thread header and at most max frames, each as index, 16-digit hex pc, object and,
     * when known, function+offset.
     */
    private static void fil(ProtoReader r, StringBuilder sb, int max)
    {
        List<int[]> images = new ArrayList<>();
        long id = 0;
        String nom = "";
        while (r.suivant())
        {
            if (r.champ == 1 && r.type == 0) id = r.value;
            else if (r.champ == 2 && r.type == 2) nom = r.texte();
            else if (r.champ == 4 && r.type == 2) images.add(new int[]{ r.debut, r.debut + r.longueur });
        }
        sb.append("\nfil ").append(id).append(" \"").append(nom).append("\"\n");
        int index = 0;
        for (int[] f : images)
        {
            // Example: with max 6 and 10 frames, #00 to #05 are printed, then a single "...".
            if (index >= max) { sb.append("  ...\n"); break; }
            ProtoReader im = new ProtoReader(r.data, f[0], f[1]);
            long pc = 0, decalage = 0;
            String fonction = "", objet = "";
            while (im.suivant())
            {
                if (im.champ == 1 && im.type == 0) pc = im.value;
                else if (im.champ == 4 && im.type == 2) fonction = im.texte();
                else if (im.champ == 5 && im.type == 0) decalage = im.value;
                else if (im.champ == 6 && im.type == 2) objet = im.texte();
            }
            sb.append(String.format(Locale.US, "  #%02d pc %016x  %s", index, pc, objet));
            if (fonction.length() > 0) sb.append(" (").append(fonction).append('+').append(decalage).append(')');
            sb.append('\n');
            index++;
        }
    }

    /**
     * Each field 2 is one log message, turned into a line shaped like "time pid tid L tag: msg".
     */
    private static void journal(ProtoReader r, List<String> lignes)
    {
        while (r.suivant())
        {
            if (r.champ != 2 || r.type != 2) continue;
            ProtoReader m = r.sous();
            long pid = 0, tid = 0, niveau = 0;
            String tag = "", msg = "", heure = "";
            while (m.suivant())
            {
                if (m.champ == 1 && m.type == 2) heure = m.texte();
                else if (m.champ == 2 && m.type == 0) pid = m.value;
                else if (m.champ == 3 && m.type == 0) tid = m.value;
                else if (m.champ == 4 && m.type == 0) niveau = m.value;
                else if (m.champ == 5 && m.type == 2) tag = m.texte();
                else if (m.champ == 6 && m.type == 2) msg = m.texte();
            }
            // The level indexes "??VDIWEF" after clamping to 0..7: 4 gives I, 6 gives E, and 12
            // clamps to 7 and gives F.
            lignes.add(heure + " " + pid + " " + tid + " " + "??VDIWEF".charAt(
                    (int) Math.min(7, Math.max(0, niveau))) + " " + tag + ": " + msg);
        }
    }

    /**
     * Single spaces between items and none at the ends; an empty list gives an empty string.
     */
    private static String join(List<String> a)
    {
        StringBuilder sb = new StringBuilder();
        for (String s : a) sb.append(sb.length() > 0 ? " " : "").append(s);
        return sb.toString();
    }

    private static boolean apresRelance(long relanceVoulue, long heure)
    {
        // Tolérance de deux secondes avant la marque, une minute après.
        return relanceVoulue > 0 && heure >= relanceVoulue - 2000
                && heure - relanceVoulue < 60000;
    }

    /**
     * Name of an exit reason code for the summary, the log and the report; codes not listed give
     * UNKNOWN.
     */
    static String nomRaison(int r)
    {
        switch (r)
        {
            case ApplicationExitInfo.REASON_ANR: return "ANR";
            case ApplicationExitInfo.REASON_CRASH: return "CRASH";
            case ApplicationExitInfo.REASON_CRASH_NATIVE: return "CRASH_NATIVE";
            case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "DEPENDENCY_DIED";
            case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "EXCESSIVE_RESOURCE_USAGE";
            case ApplicationExitInfo.REASON_EXIT_SELF: return "EXIT_SELF";
            case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "INITIALIZATION_FAILURE";
            case ApplicationExitInfo.REASON_LOW_MEMORY: return "LOW_MEMORY";
            case ApplicationExitInfo.REASON_OTHER: return "OTHER";
            case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "PERMISSION_CHANGE";
            case ApplicationExitInfo.REASON_SIGNALED: return "SIGNALED";
            case ApplicationExitInfo.REASON_USER_REQUESTED: return "USER_REQUESTED";
            case ApplicationExitInfo.REASON_USER_STOPPED: return "USER_STOPPED";
            default: // 14 à 16 : valeurs numériques
                if (r == 14) return "FREEZER";
                if (r == 15) return "PACKAGE_STATE_CHANGE";
                if (r == 16) return "PACKAGE_UPDATED";
                return "UNKNOWN";
        }
    }

    private static final class Sorties
    {
        @TargetApi(30)
        static Constat lire(Context c, long vu, boolean auDemarrage, long relanceVoulue, long[] marque)
        {
            // Null when the service or history is missing, or when the newest unseen exit of the
            // main process does not call for a report.
            ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
            if (am == null) return null;
            // Up to the 10 latest recorded exits of this package; pid 0 means any process.
            List<ApplicationExitInfo> sorties =
                    am.getHistoricalProcessExitReasons(c.getPackageName(), 0, 10);
            if (sorties == null) return null;
            // La marque d'examen s'avance toujours, même si aucun constat n'en sort
            for (ApplicationExitInfo s : sorties) if (s.getTimestamp() > marque[0]) marque[0] = s.getTimestamp();
            for (ApplicationExitInfo s : sorties)
            {   // La plus récente d'abord, et seulement celles postérieures au dernier examen
                // The list runs newest first, so the first entry not after vu ends the scan.
                if (s.getTimestamp() <= vu) break;
                if (!c.getPackageName().equals(s.getProcessName())) continue; // autre processus de l'application
                // Apart from other processes, which are skipped, the first unseen exit always
                // returns, so older exits are never judged.
                int raison = s.getReason();
                boolean planta = raison == ApplicationExitInfo.REASON_CRASH
                        || raison == ApplicationExitInfo.REASON_CRASH_NATIVE
                        || raison == ApplicationExitInfo.REASON_ANR
                        || raison == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE;
                boolean arretVoulu = raison == ApplicationExitInfo.REASON_USER_REQUESTED
                        || raison == ApplicationExitInfo.REASON_USER_STOPPED
                        || raison == ApplicationExitInfo.REASON_PERMISSION_CHANGE
                        || raison == 15 || raison == 16; // PACKAGE_STATE_CHANGE, PACKAGE_UPDATED
                // A non-crash exit from 2 s before to 60 s after a marked restart is ignored
                // whatever else holds.
                if (!planta && apresRelance(relanceVoulue, s.getTimestamp()))
                {   // Arrêt causé par une relance voulue : pas de rapport
                    Downloader.log("session precedente : arretee par une relance voulue (" + nomRaison(raison) + "), pas de rapport");
                    return null;
                }
                if (!planta && !auDemarrage) return null;   // arrêt sans plantage après le démarrage du jeu
                // Example: USER_STOPPED during launch gives null here, while OTHER or LOW_MEMORY
                // during launch goes on to a verdict.
                if (!planta && arretVoulu) return null;
                Constat constat = new Constat();
                constat.auDemarrage = auDemarrage;
                constat.sortie = s;
                String nom = nomRaison(raison);
                constat.resume = (auDemarrage ? "起動中に終了" : "プレイ中に終了") + "（" + nom + "）";
                constat.raison = nom + " (" + raison + "), statut " + s.getStatus() + ", "
                  + (s.getDescription() != null ? s.getDescription() : "-")
                  + (auDemarrage ? ", pendant le lancement" : "");
                return constat;
            }
            return null;
        }

        /**
         * One exit record: reason, status, description, local time with zone offset, importance
         * and memory figures, then its trace if any.
         */
        static String details(Object o)
        {
            ApplicationExitInfo s = (ApplicationExitInfo) o;
            StringBuilder sb = new StringBuilder();
            sb.append("raison : ").append(nomRaison(s.getReason())).append(" (").append(s.getReason()).append(")\n")
              .append("statut : ").append(s.getStatus()).append('\n')
              .append("description : ").append(s.getDescription()).append('\n')
              .append("heure : ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US)
                              .format(new Date(s.getTimestamp()))).append('\n')
              .append("importance : ").append(s.getImportance()).append(", pss ").append(s.getPss())
              .append(" Ko, rss ").append(s.getRss()).append(" Ko\n");
            InputStream in = null;
            try
            {
                in = s.getTraceInputStream();
                if (in != null)
                {
                    // At most TRACE_MAX bytes are read; non-native traces are appended as UTF-8
                    // text.
                    byte[] data = lireTout(in, TRACE_MAX);
                    if (s.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE)
                    {   // Trace native : un tombstone protobuf, résumé
                        sb.append("\n===== plantage natif (tombstone) =====\n")
                          .append(tombstone(data));
                    }
                    else sb.append("\n===== traces =====\n").append(new String(data, "UTF-8"));
                }
            }
            catch (Throwable t) { sb.append("traces illisibles : ").append(t).append("\n"); }
            finally { if (in != null) try { in.close(); } catch (Throwable ignore) {} }
            return sb.toString();
        }
    }

    /** Lecteur protobuf minimal : champs varint, fixes 32/64 bits et délimités (chaînes
     *  et sous-messages lus comme des tranches, sans copie). */
    private static final class ProtoReader
    {
        /**
         * Shared with every reader made by sous, so nested messages are read in place.
         */
        final byte[] data;

        /**
         * Exclusive end of this reader's slice; no read goes past it.
         */
        final int fin;

        /**
         * pos is the cursor; after each suivant, champ and type hold the tag, value the number of
         * a varint or fixed field, and debut and longueur the slice of a length-delimited one.
         */
        int pos, debut, longueur, champ, type;
        long value;
        ProtoReader(byte[] d, int debut, int fin)
        {
            data = d;
            pos = debut;
            this.fin = fin;
        }

        /**
         * Adds 7 bits per byte, low group first, until a byte below 0x80. Example: AC 02 gives
         * 0x2C + (2 << 7) = 300. Reaching the slice end, or ten bytes without a last one, throws.
         */
        long varint()
        {
            long v = 0;
            for (int n = 0; pos < fin && n < 64; n += 7)
            {
                int b = data[pos++] & 0xFF;
                v |= (long) (b & 0x7F) << n;
                if (b < 0x80) return v;
            }
            throw new IllegalStateException("varint");
        }

        /**
         * Reads one tag and its payload and leaves pos on the next tag; false only at the slice
         * end. Example: tag byte 0x12 gives field 2, type 2. Wire types other than 0, 1, 2 and 5
         * throw.
         */
        boolean suivant()
        {
            if (pos >= fin) return false;
            long tag = varint();
            champ = (int) (tag >>> 3);
            type = (int) (tag & 7);
            if (type == 0) value = varint();
            else if (type == 1 || type == 5) // 64/32 bits, petit-boutiste
            {
                int n = type == 1 ? 8 : 4;
                if (pos + n > fin) throw new IllegalStateException("fin");
                value = 0;
                // Bytes are taken last to first, so 01 00 00 00 as a 32-bit field gives 1.
                for (int i = n - 1; i >= 0; i--) value = value << 8 | (data[pos + i] & 0xFF);
                pos += n;
            }
            else if (type == 2)
            {
                long n = varint();
                // n is negative when a ten-byte varint overflowed; both checks keep the slice
                // inside this reader.
                if (n < 0 || n > fin - pos) throw new IllegalStateException("longueur");
                debut = pos;
                longueur = (int) n;
                pos += longueur;
            }
            else throw new IllegalStateException("type " + type);
            return true;
        }

        /**
         * Decodes the last length-delimited field as UTF-8; meaningful only right after suivant
         * returned type 2.
         */
        String texte()
        {
            try { return new String(data, debut, longueur, "UTF-8"); }
            catch (UnsupportedEncodingException e) { return ""; }
        }

        /**
         * Reader over the last length-delimited field on the same array; the parent's pos is
         * already past it.
         */
        ProtoReader sous() { return new ProtoReader(data, debut, debut + longueur); }
    }
}
