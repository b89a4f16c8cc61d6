package com.evvera;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Appels au serveur du jeu, compte retenu localement et compteurs
 * remontes par le serveur pour l'accueil.
 */
final class Reseau {

    private Reseau() {}

    static final String PREFS = "evvera_compte";

    private static final int DELAI_CONNEXION = 8000; // 8 s
    private static final int DELAI_LECTURE = 15000; // 15 s
    private static final int REPONSE_MAX = 10 * 1024 * 1024;
    private static final long ECHEC_RECENT = 60000; // 60 s

    private static volatile Context ctx;

    /** Les reponses attendent ici qu'on les vienne chercher (prendre). */
    private static final ConcurrentHashMap<Integer, Object[]> RECUES = new ConcurrentHashMap<>();
    private static final AtomicInteger NUMEROS = new AtomicInteger();
    private static volatile long dernierSucces = 0;
    private static volatile long dernierEchec = -ECHEC_RECENT;

    /** Compteurs remontes par le serveur (-1 = inconnu). */
    static volatile int demandesAmis = -1;
    static volatile int guildeNonLus = -1;
    /** Demandes de la guilde en attente. */
    static volatile int guildeDemandes = 0;
    static volatile int mails = -1;
    /** Le serveur dit que notre jeton n'est plus accepte. */
    static volatile boolean sessionPerdue = false;
    /** Le compte a été suspendu (ban). */
    static volatile boolean suspendu = false;
    /** Le motif donne par le serveur. */
    static volatile String suspension = "";
    /** Un autre APPAREIL a ouvert le compte (引き継ぎ) :
     *  les donnees du jeu seront effacees au prochain lancement. */
    static volatile boolean transfere = false;
    /** Le compte n'existe plus sur le serveur : meme purge que le
     *  transfere, avec un autre message. */
    static volatile boolean supprime = false;
    /** L'id du compte transfere ou supprime. */
    static volatile int idTransfere = 0;

    /** Une connexion est deja en cours : un 401 transfere ou supprime
     *  n'efface alors rien. */
    static volatile boolean connexionEnCours = false;

    /** Deux fils demons pour les appels. */
    private static final ExecutorService FILS = Executors.newFixedThreadPool(2, new ThreadFactory() {
        private final AtomicInteger n = new AtomicInteger();
        // Daemon threads never keep the process alive. With two threads, replies can arrive in a
        // different order than the calls were launched.
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "evvera-reseau-" + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    static void init(Context c) {
        // The application context is kept so no Activity is held by this static field. Before
        // init, prefs() is null and every getter returns its empty default.
        if (c != null) ctx = c.getApplicationContext();
    }

    private static SharedPreferences prefs() {
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // -----------------------------------------------------------------------
    // LE COMPTE
    // -----------------------------------------------------------------------

    /** Le jeton retenu, vide sans compte. */
    static String jeton() {
        SharedPreferences p = prefs();
        return p == null ? "" : p.getString("jeton", "");
    }

    /** Le COMPTE : on a un jeton. Oui ou non, et c'est tout. */
    static boolean aCompte() {
        return jeton().length() > 0;
    }

    /** L'identité du compte, 0 sans compte. */
    static int idCompte() { return aCompte() ? id() : 0; }

    static int id() {
        SharedPreferences p = prefs();
        return p == null ? 0 : p.getInt("id", 0);
    }

    static String pseudo() {
        SharedPreferences p = prefs();
        return p == null ? "" : p.getString("pseudo", "");
    }

    /** Un reglage local, vide s'il n'existe pas. */
    static String reglage(String cle) {
        SharedPreferences p = prefs();
        return p == null ? "" : p.getString(cle, "");
    }

    /** L'ecriture d'un reglage, en arriere-plan (apply). */
    static void retenir(String cle, String valeur) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString(cle, valeur == null ? "" : valeur).apply();
    }

    /** La meme ecriture, faite tout de suite (commit). */
    static void retenirMaintenant(String cle, String valeur) {
        SharedPreferences p = prefs();
        // commit blocks until the write is on disk. Use it only off the main thread or when the
        // value must survive an immediate exit.
        if (p != null) p.edit().putString(cle, valeur == null ? "" : valeur).commit();
    }

    static void enregistrer(int idCompte, String jeton, String pseudo) {
        SharedPreferences p = prefs();
        // commit, not apply, so the next appeler on a worker thread already reads the new token.
        if (p != null) p.edit()
            .putInt("id", idCompte)
            .putString("jeton", jeton)
            .putString("pseudo", pseudo == null ? "" : pseudo)
            .commit();
        // Un compte accepte n'a plus de session perdue.
        sessionPerdue = false;
    }

    /** Le serveur ne connaît plus ce jeton. On le retire : l'app continue
     *  hors ligne ; id et pseudo restent. */
    static void oublierJeton() {
        // id and pseudo are kept, but idCompte still returns 0 because it depends on the token.
        demandesAmis = -1; mails = -1; suspendu = false;
        // L'etat de restauration part avec le jeton.
        SharedPreferences p = prefs();
        if (p != null) p.edit().remove("jeton").remove("restauration").remove("restauration_cartes").commit();
    }

    /** Compte transféré ou supprimé : jeton, id, pseudo et restauration effaces. */
    static void oublierTout() {
        demandesAmis = -1; mails = -1; suspendu = false;
        SharedPreferences p = prefs();
        if (p != null) p.edit().remove("jeton").remove("id").remove("pseudo")
            .remove("restauration").remove("restauration_cartes").commit();
        // sessionPerdue is cleared because the whole account is gone, not just the session.
        sessionPerdue = false;
    }

    // -----------------------------------------------------------------------
    // L'ETAT
    // -----------------------------------------------------------------------

    /** 0 = sans compte, 1 = hors ligne, 2 = relie. */
    static int etat() {
        if (!aCompte()) return 0;
        long maintenant = SystemClock.uptimeMillis();
        // Le reseau a échoué RECEMMENT et plus rien n'a réussi depuis : hors-ligne.
        return (dernierEchec > dernierSucces && maintenant - dernierEchec < ECHEC_RECENT)
            ? 1 : 2;
    }

    // -----------------------------------------------------------------------
    // LES APPELS EN ARRIERE-PLAN
    // -----------------------------------------------------------------------

    /**
     * On appelle. On rend un numero : la reponse arrivera plus tard dans RECUES,
     * a prendre avec ce numero. 0 si l'appel n'a pas pu partir.
     */
    static int lancer(final byte[] cheminOctets, final byte[] corpsOctets) {
        try {
            final String chemin = new String(cheminOctets, "UTF-8");
            // A null path or body throws here and lancer returns 0, so every call made through
            // lancer is a POST.
            final String corps = new String(corpsOctets, "UTF-8");
            // Numbers start at 1 because 0 is reserved for "the call could not start".
            final int numero = NUMEROS.incrementAndGet();

            // Expiry only runs when a new call is launched. Unclaimed replies stay in memory until
            // the next lancer.
            purger();
            FILS.execute(new Runnable() {
                public void run() {
                    String reponse = appeler(chemin, corps);
                    byte[] octets;
                    try { octets = reponse.getBytes("UTF-8"); } catch (Exception e) { octets = new byte[0]; }
                    // The upload time stored next to the bytes is what purger uses to expire the
                    // entry. A failed call still stores its error JSON, never nothing.
                    RECUES.put(numero, new Object[] { octets, SystemClock.uptimeMillis() });
                }
            });
            return numero;
        } catch (Throwable t) {
            Downloader.log("reseau : appel impossible : " + t);
            return 0;
        }
    }

    /** La reponse d'un appel -- ou null si rien encore. Elle est retiree en la prenant. */
    static byte[] prendre(int numero) {
        // remove makes each reply single use: a second prendre with the same number returns null.
        Object[] e = RECUES.remove(numero);
        return e == null ? null : (byte[]) e[0];
    }

    /** Les reponses jamais prises expirent apres 120 s. */
    private static void purger() {
        long maintenant = SystemClock.uptimeMillis();
        Iterator<Map.Entry<Integer, Object[]>> it = RECUES.entrySet().iterator();
        while (it.hasNext()) {
            // A reply is kept for 120 s after it arrives. One that is not picked up in time is
            // lost, and prendre then returns null forever.
            if (maintenant - ((Long) it.next().getValue()[1]).longValue() > 120000L) it.remove();
        }
    }

    /** Dernier ecart avec l'horloge du serveur transmis a l'accueil, en secondes. */
    private static long dernierEcart = Long.MIN_VALUE;

    // -----------------------------------------------------------------------
    // LES ERREURS
    // -----------------------------------------------------------------------

    static String erreur(String code, String message) {
        try {
            return new JSONObject().put("ok", false).put("erreur", code).put("message", message).toString();
        } catch (Exception e) {
            return "{\"ok\":false,\"erreur\":\"" + code + "\"}";
        }
    }

    // -----------------------------------------------------------------------
    // L'APPEL -- lui meme, sur son fil.
    // -----------------------------------------------------------------------

    /** Appelle l'API : POST JSON si un corps est donne, GET sinon. Rend le
     *  texte de la reponse, ou un JSON d'erreur si le reseau a echoue ou si la
     *  reponse n'est pas du JSON. Tout appelant doit donc tester "ok". */
    static String appeler(String chemin, String corps) {
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://serveur.example/api/" + chemin).openConnection();
            c.setConnectTimeout(DELAI_CONNEXION);
            c.setReadTimeout(DELAI_LECTURE);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "TojiNoMiko/2.3.1");
            c.setRequestProperty("Accept", "application/json");
            String jetonUtilise = jeton();
            if (jetonUtilise.length() > 0) {
                c.setRequestProperty("X-Jeton", jetonUtilise);
            }
            if (corps != null) {
                byte[] donnees = corps.getBytes("UTF-8");
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream os = c.getOutputStream();
                os.write(donnees);
                os.close();
            }
            int code = c.getResponseCode();
            // Error bodies (400 and above) are read too, because the server puts its error code in
            // JSON there. A null error stream becomes "", which fails to parse and is treated as
            // unreadable.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String texte = (in == null) ? "" : lire(in);

            JSONObject json;
            try { json = new JSONObject(texte); }
            catch (Exception e) {
                // Page HTML d'erreur, corps vide : le serveur n'a rien dit de lisible.
                dernierEchec = SystemClock.uptimeMillis();
                Downloader.log("reseau : " + chemin + " -> HTTP " + code + ", reponse illisible");
                return erreur("reseau", "\u30b5\u30fc\u30d0\u30fc\u304b\u3089\u6b63\u3057\u3044\u5fdc\u7b54\u304c\u3042\u308a\u307e\u305b\u3093");
            }
            // Any parsable reply counts as a success for etat, including a refusal or a 401. Only
            // network errors and unreadable bodies count as failures.
            dernierSucces = SystemClock.uptimeMillis();

            // Counters are updated before the 401 handling below, so a "suspendu" error is
            // recorded even when the same reply also drops the token.
            noter(chemin, json);

            String err = json.optString("erreur", "");

            // Le serveur ne connait plus notre jeton : on le retire, mais
            // seulement si c'est le jeton qui etait la quand l'appel est parti.
            if (code == 401 && ("session".equals(err) || "jeton".equals(err))
                && jeton().equals(jetonUtilise) && jetonUtilise.length() > 0) {
                oublierJeton();
                sessionPerdue = true;
            }
            // Compte ouvert sur un autre appareil (引き継ぎ) ou supprime : purge
            // locale, une seule fois, sous le verrou de classe. Rien n'est fait
            // pendant une connexion en cours.
            boolean tombe = "transfere".equals(err) || "compte_supprime".equals(err);
            // The transfer or deletion purge waits while connexionEnCours is set, so a 401
            // arriving during a login cannot erase the new account.
            if (code == 401 && tombe
                    && !connexionEnCours
                    && jeton().equals(jetonUtilise) && jetonUtilise.length() > 0) {
                // The class lock and the transfere flag together let only one thread purge, once
                // per process. Later 401s of this kind change nothing, even after oublierTout has
                // cleared the token.
                synchronized (Reseau.class) {
                    if (!transfere) {
                        // The id has to be read before oublierTout below removes the "id" key;
                        // read afterwards it would be 0.
                        idTransfere = id();
                        supprime = "compte_supprime".equals(err);
                        Watermark.demanderEffacement(ctx,
                            supprime ? "compte supprime" : "compte transfere sur un autre appareil");
                        oublierTout();
                        transfere = true;
                        Downloader.log(supprime
                            ? "compte : supprime sur le serveur : donnees du jeu effacees au prochain lancement"
                            : "compte : ouvert sur un autre appareil (\u5f15\u304d\u7d99\u304e) : donnees du jeu effacees au prochain lancement");
                    }
                }
            }

            // Les reponses refusees sont journalisees.
            if (!json.optBoolean("ok", false)) {
                Downloader.log("reseau : " + chemin + " -> " + code + " " + err);
            }
            return texte;

        } catch (Exception e) {
            dernierEchec = SystemClock.uptimeMillis();
            Downloader.log("reseau : " + chemin + " : " + e.getClass().getSimpleName());
            return erreur("reseau", "\u30b5\u30fc\u30d0\u30fc\u306b\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093\u3002\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044");
        } finally {
            if (c != null) c.disconnect();
        }
    }

    /** On lit ce qu'on a vu passer, pour que l'accueil l'affiche. */
    private static void noter(String chemin, JSONObject json) {
        // Le compte est suspendu : le signal peut venir de n'importe quel appel.
        if ("suspendu".equals(json.optString("erreur", ""))) {
            suspendu = true;
            suspension = json.optString("message", "");
            return;
        }

        // Reponse refusee : les compteurs ne bougent pas.
        if (!json.optBoolean("ok", false)) return;

        if (chemin.equals("ping") || chemin.equals("sync")) {
            suspendu = false; // un ping accepte, le compte n'est plus suspendu
            // L'heure du serveur : a la racine, ou sinon dans "serveur".
            String maintenant = json.has("heure")
                ? json.optString("heure", "")
                : (json.optJSONObject("serveur") == null ? ""
                    : json.optJSONObject("serveur").optString("heure", ""));
            heureServeur(maintenant);
        }

        if (chemin.equals("ping") && json.has("demandes")) {
            demandesAmis = json.optInt("demandes", 0);
        } else if ((chemin.equals("sync") || chemin.equals("amis/liste"))
                && json.optJSONArray("demandes_recues") != null) {
            demandesAmis = json.optJSONArray("demandes_recues").length();
        }

        // La guilde -- messages non lus et demandes.
        if (chemin.equals("ping") || chemin.equals("sync")) {
            // Sans objet "guilde" lisible, les non lus restent inconnus (-1).
            if (json.has("guilde")) {
                JSONObject jg = json.optJSONObject("guilde");
                guildeNonLus = jg != null ? jg.optInt("non_lus", 0) : -1;
                guildeDemandes = jg != null ? jg.optInt("demandes", 0) : 0;
            }
        }
        if ((chemin.equals("ping") || chemin.equals("sync")) && json.has("mails")) {
            mails = json.optInt("mails", 0);
        } else if (chemin.equals("mails/liste") && json.optJSONArray("mails") != null) {
            mails = json.optJSONArray("mails").length();
        } else if (chemin.equals("mails/recevoir") && json.has("restants")) {
            mails = json.optInt("restants", 0);
        } else if (chemin.equals("missions/recevoir") && json.has("mails")) {
            mails = json.optInt("mails", 0);
        }
    }

    /** L'ecart avec l'horloge du serveur : transmis a l'accueil seulement
     *  s'il a bouge d'au moins 5 s. */
    private static void heureServeur(String texte) {
        if (texte == null || texte.length() < 19) return;
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Only the first 19 characters are parsed, as UTC, so any fractional or zone suffix is
            // ignored. Strings shorter than 19 are skipped.
            long quand = f.parse(texte.substring(0, 19)).getTime() / 1000;
            long ecart = quand - System.currentTimeMillis() / 1000;
            // Example: the first offset of -3 s is always sent. A later -6 differs by 3 and is
            // dropped, while -9 differs by 6 and is sent. The server time itself is sent, not the
            // offset.
            if (dernierEcart != Long.MIN_VALUE && Math.abs(ecart - dernierEcart) < 5) return;
            dernierEcart = ecart;
            Accueil.commande("heure_serveur " + quand, null);
        } catch (Exception ignore) {}
    }

    // -----------------------------------------------------------------------
    // Aide
    // -----------------------------------------------------------------------

    /** Le meme appel, la reponse lue en JSON. */
    static JSONObject appelerJson(String chemin, JSONObject corps) {
        try {
            // A null corps sends a GET. Any parse failure falls back to the same network error
            // shape, so "ok" can always be tested.
            return new JSONObject(appeler(chemin, corps == null ? null : corps.toString()));
        } catch (Exception e) {
            try {
                return new JSONObject(erreur("reseau", "\u30b5\u30fc\u30d0\u30fc\u306b\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093"));
            } catch (Exception e2) {
                return new JSONObject();
            }
        }
    }

    private static String lire(InputStream in) throws IOException {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        int lus, total = 0;
        // Past REPONSE_MAX the remaining bytes are not kept, so an oversized body is cut short and
        // usually fails to parse above.
        while ((lus = in.read(tampon)) > 0) {
            total += lus;
            if (total > REPONSE_MAX) break;
            sortie.write(tampon, 0, lus);
        }
        in.close();
        return sortie.toString("UTF-8");
    }
}
