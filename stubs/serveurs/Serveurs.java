// Stand-in for the game's servers, which cannot be had here: the game API
// (https://serveur.example/api/...), the game site (https://jeu.example and
// https://site-jeu.example, static files from stubs/serveurs/site/) and the bug-report
// webhook (https://rapports.example/api/rapport). One HTTPS server for the four names,
// state kept in memory. See README.
package serveurs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Serveurs {

    private Serveurs() {}

    /** Les rapports recus par le webhook (corps en ISO-8859-1), le dernier a la fin. */
    public static final List<String> RAPPORTS = Collections.synchronizedList(new ArrayList<String>());
    /** Controles pour la commande de demarrage et les tests ; l'appli n'y touche pas. */
    public static volatile boolean maintenance;
    public static volatile String message = "";
    /** Noms d'hotes dont la connexion est coupee sans reponse (l'appel echoue). */
    public static final Set<String> INJOIGNABLES = Collections.synchronizedSet(new HashSet<String>());
    /** Code HTTP du webhook ; un rapport n'est garde que pour un code 2xx. */
    public static volatile int codeRapports = 204;

    private static final long JOUR = 86_400_000L;
    private static final String LETTRES = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final SecureRandom HASARD = new SecureRandom();
    private static HttpsServer serveur;
    private static long origineSaison;
    private static int prochainMail;
    private static byte[] obb;
    private static final Map<Integer, Joueur> JOUEURS = new LinkedHashMap<>();
    /** jeton -> Joueur, ou la raison du refus ("transfere", "compte_supprime"). */
    private static final Map<String, Object> JETONS = new HashMap<>();

    /** Un compte du serveur. */
    public static final class Joueur {
        public final int id;
        public String pseudo, appareil, importOfficiel, jeton, code, sauvegarde;
        public boolean pseudoChoisi, supprime;
        public long codeExpire;
        /** Motif de la suspension, null sans suspension. */
        public String suspension;
        public JSONObject profil = new JSONObject();
        public String dernierBonus = "";
        public int joursBonus, guildeNonLus, guildeDemandes;
        public final List<String> titres = new ArrayList<>();
        public final List<JSONObject> mails = new ArrayList<>();
        public final List<Integer> demandes = new ArrayList<>();
        public final List<Integer> amis = new ArrayList<>();

        Joueur(int id) { this.id = id; }
    }

    static { reinitialiser(); }

    public static synchronized void demarrer() {
        if (serveur != null) return;
        try {
            char[] mdp = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
            KeyStore cles = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                cles.load(in, mdp);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(cles, mdp);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer s = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("serveur.example"), 443), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(ssl));
            s.createContext("/", new HttpHandler() {
                public void handle(HttpExchange e) { repondre(e); }
            });
            s.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "serveurs");
                    t.setDaemon(true);
                    return t;
                }
            }));
            s.start();
            serveur = s;
        } catch (Exception e) {
            throw new IllegalStateException("serveurs : demarrage impossible", e);
        }
    }

    // ----- Controles -----

    /** Aucun compte, pas de maintenance, message et saison d'origine, rapports vides. */
    public static synchronized void reinitialiser() {
        JOUEURS.clear();
        JETONS.clear();
        RAPPORTS.clear();
        INJOIGNABLES.clear();
        codeRapports = 204;
        maintenance = false;
        message = donnees("serveur.json").optString("message", "");
        // Par defaut le 予選 a commence hier, a l'heure pile.
        origineSaison = (System.currentTimeMillis() - JOUR) / 3_600_000L * 3_600_000L;
    }

    /** Suspend le compte (motif null : leve la suspension). */
    public static synchronized void suspendre(int id, String motif) {
        Joueur j = JOUEURS.get(id);
        if (j != null) j.suspension = motif == null ? null
                : motif.length() > 0 ? motif : "このアカウントはオンライン機能の利用を停止されています。";
    }

    /** Deplace le cycle de la saison de ms (negatif : la saison a commence plus tot). */
    public static synchronized void deplacerSaison(long ms) {
        origineSaison += ms;
    }

    public static synchronized Joueur joueur(int id) {
        return JOUEURS.get(id);
    }

    // ----- Aiguillage -----

    private static void repondre(HttpExchange e) {
        try {
            String hote = String.valueOf(e.getRequestHeaders().getFirst("Host")).toLowerCase(Locale.US);
            if (hote.indexOf(':') > 0) hote = hote.substring(0, hote.indexOf(':'));
            String chemin = e.getRequestURI().getPath();
            // The body is read before the unreachable check, so the whole request reaches this
            // server; a truly unreachable host fails before any of it is sent.
            byte[] corps = lire(e.getRequestBody());
            // Hote injoignable : la connexion est fermee sans reponse (close, plus bas).
            if (INJOIGNABLES.contains(hote)) return;
            e.getResponseHeaders().set("Date", dateHttp(System.currentTimeMillis()));
            if (hote.equals("serveur.example") && chemin.startsWith("/api/")) {
                JSONObject r;
                try {
                    r = api(chemin.substring(5), e.getRequestHeaders().getFirst("X-Jeton"),
                            new String(corps, "UTF-8"));
                } catch (org.json.JSONException x) {
                    r = erreur("requete", "リクエストが正しくありません。");
                }
                envoyer(e, r.optBoolean("ok") ? 200 : statut(r.optString("erreur")),
                        "application/json; charset=utf-8", r.toString().getBytes("UTF-8"));
            } else if (hote.equals("rapports.example") && chemin.equals("/api/rapport")
                    && e.getRequestMethod().equals("POST")) {
                int code = codeRapports;
                if (code / 100 == 2) RAPPORTS.add(new String(corps, "ISO-8859-1"));
                envoyer(e, code, null, code == 204 ? null : new byte[0]);
            } else if (hote.equals("jeu.example") || hote.equals("site-jeu.example")) {
                site(e, chemin);
            } else {
                envoyer(e, 404, "text/plain", "not found".getBytes("UTF-8"));
            }
        } catch (Throwable t) {
            try { envoyer(e, 500, "text/plain", String.valueOf(t).getBytes("UTF-8")); } catch (Exception ignore) {}
        } finally {
            e.close();
        }
    }

    private static int statut(String erreur) {
        if (erreur.equals("session") || erreur.equals("transfere") || erreur.equals("compte_supprime")) return 401;
        if (erreur.equals("suspendu")) return 403;
        if (erreur.equals("inconnu")) return 404;
        if (erreur.equals("maintenance")) return 503;
        return 400;
    }

    private static void envoyer(HttpExchange e, int code, String type, byte[] corps) throws Exception {
        if (type != null) e.getResponseHeaders().set("Content-Type", type);
        boolean tete = e.getRequestMethod().equals("HEAD");
        if (corps != null) e.getResponseHeaders().set("Content-Length", String.valueOf(corps.length));
        e.sendResponseHeaders(code, corps == null || corps.length == 0 || tete || code == 204 ? -1 : corps.length);
        if (corps != null && !tete && code != 204) {
            OutputStream out = e.getResponseBody();
            out.write(corps);
            out.close();
        }
    }

    // ----- Le site : fichiers de stubs/serveurs/site/ -----

    private static void site(HttpExchange e, String chemin) throws Exception {
        File f = new File(dossier(), "site" + chemin);
        byte[] corps = null;
        if (!chemin.contains("..") && f.isFile()) corps = Files.readAllBytes(f.toPath());
        else if (!chemin.contains("..") && chemin.startsWith("/tojinomiko/") && chemin.endsWith(".obb")) corps = obb();
        if (corps == null) {
            envoyer(e, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        String n = chemin.toLowerCase(Locale.US);
        String type = n.endsWith(".txt") ? "text/plain; charset=utf-8" : n.endsWith(".json") ? "application/json"
                : n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        envoyer(e, 200, type, corps);
    }

    /** Le fichier de donnees du jeu du lanceur : une petite archive zip, les memes octets a chaque fois. */
    public static synchronized byte[] obb() {
        if (obb != null) return obb;
        try {
            ByteArrayOutputStream sortie = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(sortie);
            byte[] donnees = new byte[4096];
            new Random(231).nextBytes(donnees);
            CRC32 crc = new CRC32();
            crc.update(donnees);
            ZipEntry entree = new ZipEntry("assets/bin/Data/data.unity3d");
            entree.setMethod(ZipEntry.STORED);
            entree.setSize(donnees.length);
            entree.setCrc(crc.getValue());
            entree.setTime(1_600_000_000_000L);
            zip.putNextEntry(entree);
            zip.write(donnees);
            zip.closeEntry();
            zip.close();
            obb = sortie.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return obb;
    }

    // ----- L'API du jeu -----

    private static synchronized JSONObject api(String chemin, String jeton, String texte) throws Exception {
        JSONObject in = texte.trim().length() > 0 ? new JSONObject(texte) : new JSONObject();
        Joueur j = null;
        // inscrire et transferer ouvrent une nouvelle session : le jeton envoye n'y compte pas.
        if (jeton != null && jeton.length() > 0
                && !chemin.equals("compte/inscrire") && !chemin.equals("compte/transferer")) {
            Object o = JETONS.get(jeton);
            if (!(o instanceof Joueur)) {
                String raison = o == null ? "session" : (String) o;
                return erreur(raison, raison.equals("session") ? "ログインの有効期限が切れました。"
                        : raison.equals("transfere") ? "このアカウントは別の端末に引き継がれました。"
                        : "このアカウントは削除されました。");
            }
            j = (Joueur) o;
            if (j.suspension != null) return erreur("suspendu", j.suspension);
        }
        if (chemin.equals("etat")) {
            JSONObject s = donnees("serveur.json");
            return ok().put("maintenance", maintenance).put("message", message)
                    .put("discord", s.optString("discord", "")).put("saison", saison())
                    .put("notes", derniereNote()).put("raids", raids(s.optJSONObject("raids")));
        }
        if (chemin.equals("notes")) return ok().put("notes", notes());
        if (chemin.equals("evenements")) return ok().put("evenements", evenements());
        if (maintenance) return erreur("maintenance", message);
        if (chemin.equals("compte/inscrire")) return inscrire(in);
        if (chemin.equals("compte/transferer")) return transferer(in);
        if (j == null) return erreur("session", "ログインしてください。");
        switch (chemin) {
            case "compte/pseudo": {
                String refus = refusNom(in.optString("pseudo", "").trim(), j);
                if (refus != null) return erreur("pseudo", refus);
                j.pseudo = in.optString("pseudo", "").trim();
                j.pseudoChoisi = true;
                return ok().put("pseudo", j.pseudo);
            }
            case "compte/code": {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 16; i++) code.append(LETTRES.charAt(HASARD.nextInt(LETTRES.length())));
                j.code = code.toString();
                j.codeExpire = System.currentTimeMillis() + JOUR;
                return ok().put("id", j.id).put("expire", date(j.codeExpire)).put("code",
                        j.code.substring(0, 4) + "-" + j.code.substring(4, 8) + "-" + j.code.substring(8, 12)
                                + "-" + j.code.substring(12));
            }
            case "compte/deconnecter":
                JETONS.remove(j.jeton);
                j.jeton = null;
                return ok();
            case "compte/supprimer":
                JETONS.put(j.jeton, "compte_supprime");
                j.jeton = null;
                j.code = null;
                j.supprime = true;
                return ok();
            case "compte/transfert_fait":
                return ok();
            case "sauvegarde":
                if (in.optString("donnees", "").length() == 0) return erreur("donnees", "ゲームデータがありません。");
                j.sauvegarde = in.getString("donnees");
                return ok();
            case "sauvegarde/lire":
                return j.sauvegarde == null ? ok().put("aucune", true) : ok().put("donnees", j.sauvegarde);
            case "sync":
                return sync(j, in);
            case "ping":
                return ok().put("demandes", j.demandes.size()).put("mails", j.mails.size())
                        .put("guilde", new JSONObject().put("non_lus", j.guildeNonLus).put("demandes", j.guildeDemandes))
                        .put("heure", date(System.currentTimeMillis()));
            case "amis/liste":
                return ok().put("amis", liste(j.amis)).put("demandes_recues", liste(j.demandes));
            case "mails/liste":
                return ok().put("mails", new JSONArray(j.mails));
            case "mails/recevoir": {
                JSONArray recus = new JSONArray();
                for (int i = j.mails.size() - 1; i >= 0; i--) {
                    if (in.optInt("id", 0) == 0 || j.mails.get(i).optInt("id") == in.optInt("id")) {
                        recus.put(j.mails.remove(i));
                    }
                }
                return ok().put("recus", recus).put("restants", j.mails.size());
            }
            case "missions/recevoir":
                mail(j, "ミッション報酬", in.optString("mission", ""));
                return ok().put("mails", j.mails.size());
            default:
                return erreur("inconnu", "不明なリクエストです。");
        }
    }

    private static JSONObject inscrire(JSONObject in) throws Exception {
        String nom = in.optString("pseudo", "").trim();
        boolean obligatoire = in.optBoolean("pseudo_obligatoire", false);
        // Sans pseudo_obligatoire (anciennes versions), le nom est pris tel quel, a confirmer plus tard.
        String refus = refusNom(nom, null);
        if (refus != null && (obligatoire || nom.codePointCount(0, nom.length()) > 10)) return erreur("pseudo", refus);
        Joueur j = new Joueur(10000001 + JOUEURS.size());
        j.pseudo = nom;
        j.pseudoChoisi = obligatoire;
        j.appareil = in.optString("appareil", "");
        j.importOfficiel = in.optString("import_officiel", null);
        j.jeton = nouveauJeton(j);
        JOUEURS.put(j.id, j);
        return ok().put("id", j.id).put("jeton", j.jeton).put("pseudo", j.pseudo);
    }

    private static JSONObject transferer(JSONObject in) throws Exception {
        Joueur j = JOUEURS.get(in.optInt("id", 0));
        String code = in.optString("code", "").replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.US);
        if (j == null || j.supprime || j.code == null || !j.code.equals(code)
                || System.currentTimeMillis() > j.codeExpire) {
            return erreur("code", "IDまたは引き継ぎコードが正しくありません。（有効期限切れ・使用済みのコードは使えません）");
        }
        // L'ancien appareil apprendra au prochain appel que le compte est parti.
        if (j.jeton != null) JETONS.put(j.jeton, "transfere");
        j.code = null;
        j.appareil = in.optString("appareil", "");
        j.jeton = nouveauJeton(j);
        return ok().put("id", j.id).put("jeton", j.jeton).put("pseudo", j.pseudo);
    }

    private static JSONObject sync(Joueur j, JSONObject in) throws Exception {
        in.remove("version");
        j.profil = in;
        JSONObject profil = new JSONObject(in.toString()).put("id", j.id).put("pseudo", j.pseudo);
        long maintenant = System.currentTimeMillis();
        JSONObject s = donnees("serveur.json");
        JSONObject r = ok().put("profil", profil)
                .put("serveur", new JSONObject().put("discord", s.optString("discord", ""))
                        .put("saison", saison()).put("message", message).put("notes", derniereNote())
                        .put("heure", date(maintenant)))
                .put("demandes_recues", liste(j.demandes)).put("pseudo_choisi", j.pseudoChoisi ? 1 : 0)
                .put("titres_speciaux", new JSONArray(j.titres));
        // Bonus de connexion : une fois par jour (heure du Japon), envoye dans la boite.
        SimpleDateFormat jour = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        jour.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        String aujourdhui = jour.format(new Date(maintenant));
        JSONArray bonus = new JSONArray();
        JSONArray lots = s.optJSONArray("bonus");
        if (!aujourdhui.equals(j.dernierBonus) && lots != null && lots.length() > 0) {
            j.dernierBonus = aujourdhui;
            j.joursBonus = j.joursBonus % lots.length() + 1;
            String lot = lots.optString(j.joursBonus - 1);
            mail(j, "ログインボーナス " + j.joursBonus + "日目", lot);
            bonus.put(new JSONObject().put("titre", "ログインボーナス").put("jour", j.joursBonus)
                    .put("total", lots.length()).put("texte", lot));
        }
        return r.put("bonus", bonus).put("mails", j.mails.size());
    }

    // ----- Aides -----

    private static String refusNom(String nom, Joueur soi) {
        if (nom.length() == 0) return "プレイヤー名を入力してください。";
        if (nom.codePointCount(0, nom.length()) > 10) return "プレイヤー名は10文字以内にしてください。";
        for (Joueur autre : JOUEURS.values()) {
            if (autre != soi && !autre.supprime && nom.equalsIgnoreCase(autre.pseudo)) {
                return "この名前はすでに使われています。ほかの名前を入力してください。";
            }
        }
        return null;
    }

    private static String nouveauJeton(Joueur j) {
        byte[] octets = new byte[16];
        HASARD.nextBytes(octets);
        StringBuilder t = new StringBuilder();
        for (byte b : octets) t.append(String.format("%02x", b & 0xFF));
        JETONS.put(t.toString(), j);
        return t.toString();
    }

    private static void mail(Joueur j, String titre, String texte) throws Exception {
        j.mails.add(new JSONObject().put("id", ++prochainMail).put("titre", titre).put("texte", texte)
                .put("date", date(System.currentTimeMillis())));
    }

    private static JSONArray liste(List<Integer> ids) throws Exception {
        JSONArray a = new JSONArray();
        for (int id : ids) {
            Joueur autre = JOUEURS.get(id);
            if (autre != null && !autre.supprime) a.put(new JSONObject().put("id", id).put("pseudo", autre.pseudo));
        }
        return a;
    }

    /** Le cycle en cours : 予選, 本戦 puis repos, durees en jours dans serveur.json. */
    private static JSONObject saison() throws Exception {
        JSONArray jours = donnees("serveur.json").optJSONArray("saison_jours");
        long yosen = (jours != null ? jours.optLong(0, 4) : 4) * JOUR;
        long honsen = (jours != null ? jours.optLong(1, 3) : 3) * JOUR;
        long cycle = yosen + honsen + (jours != null ? jours.optLong(2, 7) : 7) * JOUR;
        long debut = origineSaison + Math.floorDiv(System.currentTimeMillis() - origineSaison, cycle) * cycle;
        return new JSONObject().put("debut", date(debut)).put("fin_yosen", date(debut + yosen))
                .put("fin", date(debut + yosen + honsen)).put("suivante", date(debut + cycle));
    }

    /** 共闘戦 : ouverts pendant l'heure (UTC) de chaque depart listee dans serveur.json. */
    private static JSONObject raids(JSONObject config) throws Exception {
        JSONArray heures = config != null ? config.optJSONArray("heures_utc") : null;
        long maintenant = System.currentTimeMillis();
        long heure = maintenant / 3_600_000L * 3_600_000L;
        boolean ouvert = false;
        long prochain = 0;
        for (int i = 0; heures != null && i < heures.length(); i++) {
            long depart = maintenant / JOUR * JOUR + heures.optInt(i) * 3_600_000L;
            if (depart == heure) ouvert = true;
            if (depart <= maintenant) depart += JOUR;
            if (prochain == 0 || depart < prochain) prochain = depart;
        }
        SimpleDateFormat f = new SimpleDateFormat("M月d日 H:mm", Locale.JAPAN);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
        return new JSONObject().put("actif", config != null && config.optBoolean("actif", false))
                .put("ouvert", ouvert).put("prochain", prochain > 0 ? f.format(new Date(prochain)) : "");
    }

    private static JSONArray notes() {
        JSONArray notes = donnees("notes.json").optJSONArray("notes");
        return notes != null ? notes : new JSONArray();
    }

    private static int derniereNote() {
        int n = 0;
        JSONArray notes = notes();
        for (int i = 0; i < notes.length(); i++) n = Math.max(n, notes.optJSONObject(i).optInt("publication", 0));
        return n;
    }

    /** Les evenements du fichier ; une date donnee en nombre compte en jours depuis aujourd'hui 00:00 UTC. */
    private static JSONArray evenements() throws Exception {
        JSONArray liste = donnees("evenements.json").optJSONArray("evenements");
        if (liste == null) return new JSONArray();
        long aujourdhui = System.currentTimeMillis() / JOUR * JOUR;
        for (int i = 0; i < liste.length(); i++) {
            JSONObject ev = liste.getJSONObject(i);
            for (String cle : new String[] { "debut", "fin", "fin_echange" }) {
                Object v = ev.opt(cle);
                if (v instanceof Number) ev.put(cle, date(aujourdhui + ((Number) v).longValue() * JOUR));
            }
        }
        return liste;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private static JSONObject erreur(String code, String texte) throws Exception {
        return new JSONObject().put("ok", false).put("erreur", code).put("message", texte);
    }

    private static String date(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static String dateHttp(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    private static File dossier() {
        return new File(System.getProperty("serveurs.dossier", "stubs/serveurs"));
    }

    /** Un fichier de donnees JSON de stubs/serveurs/, relu a chaque appel ; vide s'il manque. */
    private static JSONObject donnees(String nom) {
        try {
            return new JSONObject(new String(Files.readAllBytes(new File(dossier(), nom).toPath()), "UTF-8"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static byte[] lire(InputStream in) throws Exception {
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        int n;
        while ((n = in.read(tampon)) > 0) sortie.write(tampon, 0, n);
        in.close();
        return sortie.toByteArray();
    }
}
