/*
 * Uploads the game's save file data10 to the account server, with the wallet line and a few app
 * files added under a yuu field. envoyer is the throttled automatic path, and demarrer also
 * repeats it every ten minutes on the UI handler. envoyerPuis is the forced path, which waits for
 * any send in progress and reports the result through Fin. Both paths ask Accueil for the wallet,
 * then do the file work and network call in envoyerMaintenant on a new thread. enCours keeps one
 * send at a time, and derniere holds the hash of the last accepted body.
 */
package com.evvera;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

/**
 * Envoi automatique de la sauvegarde du jeu (data10), avec le portefeuille
 * et quelques fichiers de l'application, vers le serveur du compte.
 */
final class Sauvegarde {

    private Sauvegarde() {
    }

    private static volatile boolean demarree;
    private static volatile boolean enCours;
    /**
     * Starts at minus ECART_MIN so the first automatic send passes the interval check even right
     * after boot.
     */
    private static volatile long dernierEnvoi = -120_000;
    /**
     * SHA-256 of the last body the server acknowledged; automatic sends skip an identical body.
     */
    private static volatile String derniere = "";
    // écart minimal entre deux envois automatiques
    private static final long ECART_MIN = 120_000;
    /**
     * Ten minutes between the retries posted by demarrer, on top of the two-minute minimum gap
     * that envoyer enforces.
     */
    private static final long INTERVALLE = 600_000;
    // au-delà de cette taille, le fichier n'est pas envoyé
    private static final long TAILLE_MAX = 40L * 1024 * 1024;

    // fichiers joints à la sauvegarde : clé, chemin sous getFilesDir()
    static final String[][] EXTRAS = {
            {"progression", "evvera_quetes/progression.txt"},
            {"equipes", "evvera_equipes.json"},
            {"soutiens", "evvera_soutiens.txt"},
            {"endurance", "evvera_endurance.txt"},
    };

    /**
     * While set, both envoyer and envoyerPuis do nothing; envoyerPuis reports "restauration" when
     * this happens.
     */
    static volatile boolean bloquee;
    // l'ecran du dernier appel a demarrer, celui de l'envoi periodique
    private static volatile Activity ecran;

    /**
     * The repeating task is posted only on the first call; later calls just try a send and hand
     * the task their activity.
     */
    static void demarrer(final Activity activite) {
        // The periodic task always reads this field, so it sends with the latest activity instead
        // of the one it was first posted with.
        ecran = activite;
        if (demarree) {
            envoyer(activite);
            return;
        }
        demarree = true;
        envoyer(activite);
        // puis un nouvel essai toutes les INTERVALLE
        Accueil.UI.postDelayed(new Runnable() {
            @Override
            public void run() {
                // A finishing activity is skipped for this round, but the task still reposts
                // itself, so it runs for the life of the process.
                if (!ecran.isFinishing()) envoyer(ecran);
                // Reposted after each run, whether or not a send happened or the gap check in
                // envoyer let it through.
                Accueil.UI.postDelayed(this, INTERVALLE);
            }
        }, INTERVALLE);
    }

    /** Envoie tout de suite, même sans changement, puis rappelle fin sur le fil UI. */
    static void envoyerPuis(final Activity activite, final Fin fin) {
        // An account is required, and no pending "restauration" setting may exist. Unlike envoyer,
        // this path does not check Reseau.suspendu.
        if (!Reseau.aCompte() || bloquee || Reseau.reglage("restauration").length() > 0) {
            fin.fin(false, "restauration");
            return;
        }
        // If a send is already running, this retries every 500 ms until it ends, instead of
        // failing.
        if (enCours) {
            Accueil.UI.postDelayed(new Runnable() {
                @Override
                public void run() {
                    envoyerPuis(activite, fin);
                }
            }, 500);
            return;
        }
        enCours = true;
        // Updating dernierEnvoi also delays the next automatic send by ECART_MIN.
        dernierEnvoi = SystemClock.uptimeMillis();
        Accueil.commande("portefeuille", new Accueil.Resultat() {
            @Override
            public void recu(String portefeuille) {
                final String[] p = lirePortefeuille(portefeuille);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String problemeFinal;
                        try {
                            // A missing wallet line is a failure here, while the automatic path
                            // sends without it. A null return from envoyerMaintenant means
                            // success.
                            problemeFinal = p == null ? "portefeuille" : envoyerMaintenant(activite, p, true);
                        } catch (Throwable trouble) {
                            problemeFinal = trouble.getClass().getSimpleName();
                        } finally {
                            // Cleared in finally, so a thrown error cannot leave later sends
                            // blocked.
                            enCours = false;
                        }
                        final String problemeUI = problemeFinal;
                        Accueil.UI.post(new Runnable() {
                            @Override
                            public void run() {
                                // The callback always runs on the UI thread, with success exactly
                                // when no failure reason was set.
                                fin.fin(problemeUI == null, problemeUI);
                            }
                        });
                    }
                }, "evvera-sauvegarde").start();
            }
        });
    }

    static void envoyer(final Activity activite) {
        long maintenant = SystemClock.uptimeMillis();
        if (!Reseau.aCompte() || Reseau.suspendu || bloquee
                || Reseau.reglage("restauration").length() > 0) return;
        // At most one send runs at a time, and automatic sends start at least ECART_MIN apart,
        // counted from when they start.
        if (enCours || maintenant - dernierEnvoi < ECART_MIN) return;
        enCours = true;
        dernierEnvoi = maintenant;
        Accueil.commande("portefeuille", new Accueil.Resultat() {
            @Override
            public void recu(String portefeuille) {
                final String[] p = lirePortefeuille(portefeuille);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The returned reason is ignored here; only exceptions are logged.
                            envoyerMaintenant(activite, p, false);
                        } catch (Throwable trouble) {
                            Downloader.log("sauvegarde : envoi impossible : "
                                    + trouble.getClass().getSimpleName());
                        } finally {
                            enCours = false;
                        }
                    }
                }, "evvera-sauvegarde").start();
            }
        });
    }

    /** Cherche la ligne « mode pierres argent » ; null si aucune n'a ce format. */
    private static String[] lirePortefeuille(String portefeuille) {
        if (portefeuille == null) return null;
        for (String ligne : portefeuille.split("\n")) {
            String[] m = ligne.trim().split(" ");
            // A valid line has exactly three space-separated fields: reelle or infinie, then two
            // integers of up to ten digits, with an optional minus sign. For example, "reelle 120
            // 5000" passes.
            if (m.length == 3
                    && (m[0].equals("reelle") || m[0].equals("infinie"))
                    && m[1].matches("-?\\d{1,10}")
                    && m[2].matches("-?\\d{1,10}")) return m;
        }
        return null;
    }

    private static String envoyerMaintenant(Activity activite, String[] p, boolean avantCode) throws Exception {
        File fichier = new File(activite.getFilesDir(), "data10");
        // The file must exist and be between 1 byte and TAILLE_MAX; otherwise "data10" is returned
        // as the failure reason.
        if (!fichier.isFile() || fichier.length() <= 0 || fichier.length() > TAILLE_MAX) return "data10";
        byte[] donnees = new byte[(int) fichier.length()];
        FileInputStream flux = new FileInputStream(fichier);
        int lu = 0;
        try {
            while (lu < donnees.length) {
                int n = flux.read(donnees, lu, donnees.length - lu);
                if (n <= 0) break;
                lu += n;
            }
        } finally {
            flux.close();
        }
        // A short read leaves the buffer incomplete, so the send is abandoned rather than
        // uploading a partial object.
        if (lu != donnees.length) return "data10";

        // Début de l'objet JSON : d'abord à l'octet 80, sinon cherché en tête de fichier.
        int debut = -1;
        // If the file does not start its object at byte 80, chercher tries the "{\"val\"" marker,
        // then "{\"card_list\"", within the first 4 KB.
        if (donnees.length > 81 && donnees[80] == '{' && donnees[81] == '"') {
            debut = 80;
        } else if ((debut = chercher(donnees, "{\"val\"".getBytes("UTF-8"))) < 0) {
            debut = chercher(donnees, "{\"card_list\"".getBytes("UTF-8"));
        }
        // on ignore les octets nuls et les blancs de fin
        int fin = donnees.length;
        // Trailing NUL bytes, spaces and line breaks are stripped so the last byte kept should be
        // the closing brace.
        while (fin > 0) {
            byte c = donnees[fin - 1];
            if (c != 0 && c != ' ' && c != '\n' && c != '\r') break;
            fin--;
        }
        // Needs a start, at least two bytes, and a final '}'. This check matters because the
        // splice below replaces that last character.
        if (debut < 0 || fin - debut < 2 || donnees[fin - 1] != '}') {
            Downloader.log("sauvegarde : fichier du jeu illisible");
            return "data10";
        }
        String objet = new String(donnees, debut, fin - debut, "UTF-8");
        // ce doit être la sauvegarde du jeu
        if (objet.indexOf("\"card_list\"") < 0) return "data10";
        // Without a wallet line, the added object holds only the extra files. Each missing or
        // unreadable extra is left out.
        JSONObject gardeYuu = new JSONObject();
        if (p != null)
            gardeYuu.put("pierres", Long.parseLong(p[1])).put("argent", Long.parseLong(p[2]))
                    .put("mode", p[0]);
        for (String[] e : EXTRAS) {
            String texte = lireTexte(new File(activite.getFilesDir(), e[1]));
            if (texte != null) gardeYuu.put(e[0], texte);
        }
        // nos données sont ajoutées en dernier champ, "yuu", de l'objet du jeu
        byte[] corps = (objet.substring(0, objet.length() - 1)
                + ",\"yuu\":" + gardeYuu.toString() + "}").getBytes("UTF-8");
        // The hash covers the whole merged body, so a change in the save, the wallet or any extra
        // file triggers a new upload.
        String empreinte = empreinte(corps);
        // An unchanged body counts as success without a network call, except on the forced path.
        if (empreinte.equals(derniere) && !avantCode) return null;

        // The buffer starts at about a sixth of the body plus 1 KB, a guess at the gzip size that
        // the stream can grow past.
        ByteArrayOutputStream compressee = new ByteArrayOutputStream(corps.length / 6 + 1024);
        GZIPOutputStream archive = new GZIPOutputStream(compressee);
        archive.write(corps);
        archive.close();

        JSONObject enveloppe = new JSONObject();
        enveloppe.put("donnees", Base64.encodeToString(compressee.toByteArray(), Base64.NO_WRAP));
        enveloppe.put("version", "2.3.1");
        JSONObject reponse = Reseau.appelerJson("sauvegarde", enveloppe);
        // The server must answer with ok set to true; any other answer leaves derniere unchanged,
        // so the same body is sent again next time.
        if (reponse.optBoolean("ok", false)) {
            // On ne mémorise l'empreinte qu'après l'accusé (sinon un échec
            // réseau empêcherait de réessayer un contenu identique).
            derniere = empreinte;
            Downloader.log("sauvegarde : envoyee (" + corps.length / 1024 + " Ko, compressee "
                    + compressee.size() / 1024 + " Ko)" + (avantCode ? " avant un 引き継ぎコード" : ""));
            return null;
        }
        // A refused send while the account is suspended shows the suspension screen on the UI
        // thread; other refusals are only logged.
        if (Reseau.suspendu) Accueil.UI.post(new Runnable() {
            @Override public void run() { Compte.montrerSuspension(activite); }
        });
        else Downloader.log("sauvegarde : refusee (" + reponse.optString("erreur", "?") + ")");
        // The server's error text becomes the failure reason, or "reseau" if there is none.
        return reponse.optString("erreur", "reseau");
    }

    /** Contenu d'un fichier texte d'au plus 512 Ko ; null s'il manque, est trop grand ou illisible. */
    static String lireTexte(File fichier) {
        // Missing files, and files over 512 KB, give null, so the caller leaves that key out.
        if (!fichier.isFile() || fichier.length() > 512 * 1024) return null;
        try {
            byte[] donnees = new byte[(int) fichier.length()];
            FileInputStream flux = new FileInputStream(fichier);
            int lu = 0;
            try {
                while (lu < donnees.length) {
                    int n = flux.read(donnees, lu, donnees.length - lu);
                    if (n <= 0) break;
                    lu += n;
                }
            } finally {
                flux.close();
            }
            // Decodes only the bytes actually read, so a file that shrank during the read gives a
            // shorter text instead of trailing zeros.
            return new String(donnees, 0, lu, "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static int chercher(byte[] donnees, byte[] motif) {
        // on ne cherche que dans les 4 premiers Ko
        int limite = Math.min(donnees.length - motif.length, 4096);
        // Starts up to position 4096 are tried. If the data is shorter than the pattern, limite is
        // negative and the result is -1.
        for (int i = 0; i <= limite; i++) {
            int j = 0;
            while (j < motif.length && donnees[i + j] == motif[j]) j++;
            if (j == motif.length) return i;
        }
        return -1;
    }

    private static String empreinte(byte[] donnees) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(donnees);
        StringBuilder texte = new StringBuilder();
        // Each byte becomes two lowercase hex digits, giving a 64-character string that is
        // compared with derniere.
        for (byte b : digest) texte.append(String.format("%02x", b & 0xFF));
        return texte.toString();
    }

    /** Rappel en fin d'envoi : succès, ou motif de l'échec. */
    interface Fin {
        /**
         * Called on the UI thread. motif is null on success, otherwise a short reason such as
         * "data10", "portefeuille", a server error or an exception class name.
         */
        void fin(boolean succes, String motif);
    }

}
