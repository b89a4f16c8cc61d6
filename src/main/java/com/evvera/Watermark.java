package com.evvera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// Point d'entree des patchs : filigrane par-dessus le jeu, sauvegarde de depart,
// nettoyages et verification du cache Unity au lancement.
public class Watermark extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * The header is the first 80 bytes. The checksum covers only the bytes after it and is stored
     * at bytes 12 to 15.
     */
    private static final int ENTETE = 80;

    // Fichiers de la partie du joueur, a la racine du dossier interne.
    private static final String[] DONNEES = { "data10", "tempUserData00", "evvera_portefeuille.txt",
            "evvera_endurance.txt", "evvera_equipes.json", "evvera_soutiens.txt",
            "evvera_pvp.txt", "evvera_restaurer.json", "evvera_missions.txt" };
    // Fichiers de la partie reconnus a leur prefixe.
    private static final String[] DONNEES_PREFIXES = { "data10.", "tempUserData00.",
            "evvera_portefeuille.txt.", "evvera_endurance.txt.", "evvera_soutiens.txt.",
            "evvera_equipes.json.", "evvera_farm_", "evvera_materiaux_", "evvera_titres_depart_",
            "evvera_missions.txt." };
    private static final byte[] FAVORITE_OUI = ascii("\"is_favorite\":1");
    private static final byte[] FAVORITE_NON = ascii("\"is_favorite\":0");
    /** La carte mise en favorite de preference. */
    private static final byte[] CARTE_ORIGINE = ascii("\"card_master_id\":\"CARD_0006_03\"");
    private static final byte[] DEBUT_CARTE = ascii("\"user_card_id\":");

    @Override
    public void onCreate() {
        super.onCreate();
        // Un processus secondaire rejoue onCreate : on n'y installe rien.
        if (processusSecondaire())
            return;
        Plantage.installer(this);
        // The wipe must run before installSave: once data10 is removed, installSave finds no save
        // and lays down the starter save, which gives a fresh game.
        effacerSiDemande();
        installSave();
        // This runs after installSave so a starter save that was just copied is checked too.
        reparerFavori();
        retelechargerSiDemande();
        viderCacheSiDemande();
        try {
            // Copies d'AssetBundles sur l'externe, sous UnityCache/Shared.
            File racine = getExternalFilesDir(null);
            // External storage can be unavailable, which gives null; only the internal cache is
            // checked then.
            if (racine != null)
                journal(reparerCacheUnity(new File(new File(racine, "UnityCache"), "Shared"), "cache Unity"));
            // Cache court dans le dossier interne de l'application.
            journal(reparerCacheUnity(new File(getApplicationInfo().dataDir, "c"), "cache Unity court"));
        } catch (Throwable e) {
            // Throwable is caught so a cache check failure never stops the game from launching.
            journal("verification du cache Unity impossible : " + e);
        }
        registerActivityLifecycleCallbacks(this);
    }

    /** Compte rendu : journal du telechargeur + journal systeme. */
    static void journal(String message) {
        Downloader.log(message);
        Log.i("evvera", message);
    }

    /**
     * Verifie la copie de chaque bundle du cache et efface celles qui ne valent rien :
     * chemin trop long, fichier «__data» absent ou tronque.
     */
    static String reparerCacheUnity(File shared, String titre) {
        File[] librairies = shared.listFiles();
        // A missing folder, or a path that is not a folder, gives null here.
        if (librairies == null)
            return titre + " : vide";
        int verifiees = 0;
        int supprimees = 0;
        int illisibles = 0;
        long debut = System.currentTimeMillis();
        for (File librairie : librairies) {
            File[] copies = librairie.listFiles();
            if (copies == null)
                continue;
            for (File copie : copies) {
                if (!copie.isDirectory())
                    continue;
                verifiees++;
                File fichier = new File(copie, "__data");
                // This is the length of the absolute path of __data, not of the copy folder.
                if (fichier.getAbsolutePath().length() >= CHEMIN_MAX_UNITY) {
                    // Chemin trop long pour Unity : la copie est supprimee.
                    supprimer(copie);
                    supprimees++;
                } else if (!fichier.exists() || !copieValide(fichier)) {
                    supprimer(copie);
                    illisibles++;
                }
            }
            // Borne : la verification s'arrete au-dela de 5 s.
            if (System.currentTimeMillis() - debut > 5000)
                break;
        }
        return titre + " : " + verifiees + " copie(s) verifiee(s), " + illisibles
                + " abimee(s) et " + supprimees + " au chemin trop long supprimee(s)"
                + " (" + (System.currentTimeMillis() - debut) + " ms)";
    }

    /** Vrai si l'entete du fichier est celle d'un bundle Unity et que sa taille annoncee est atteinte. */
    static boolean copieValide(File fichier) {
        long poids = fichier.length();
        byte[] tete = new byte[128];
        FileInputStream in = null;
        int lus = 0;
        try {
            in = new FileInputStream(fichier);
            // read may return fewer bytes than asked, so the loop fills up to 128 bytes or stops
            // at end of file.
            while (lus < tete.length) {
                int n = in.read(tete, lus, tete.length - lus);
                if (n <= 0)
                    break;
                lus += n;
            }
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (Exception ignore) {
            }
        }
        if (lus < 5)
            return false;
        if (tete[0] == 'U' && tete[1] == 'n' && tete[2] == 'i' && tete[3] == 't' && tete[4] == 'y') {
            if (lus >= 8 && tete[5] == 'F' && tete[6] == 'S' && tete[7] == 0) {
                // Entete UnityFS : a partir de l'octet 12, deux chaines terminees par
                // un zero, puis la taille totale sur 8 octets.
                int p = 12;
                for (int champ = 0; champ < 2; champ++) {
                    while (p < lus && tete[p] != 0)
                        p++;
                    p += 1;
                }
                // Both strings must end inside the 128 bytes read; otherwise the size cannot be
                // read and the copy is rejected.
                if (p + 8 > lus)
                    return false;
                long attendu = 0;
                for (int o = 0; o < 8; o++)
                    attendu = (attendu << 8) | (tete[p + o] & 0xff);
                // A file longer than the announced size is accepted; only a shorter one is treated
                // as truncated.
                return attendu <= poids;
            }
            // Other headers starting with "Unity" are accepted without a size check.
            return true;
        }
        return false;
    }

    static final String TAG = "evvera_wm";
    static final int CHEMIN_MAX_UNITY = 257;

    /** Vrai dans un processus secondaire de l'application (nom de processus contenant «:»). */
    private boolean processusSecondaire() {
        String nom = null;
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                nom = Application.getProcessName();
            } else {
                FileInputStream in = new FileInputStream("/proc/self/cmdline");
                byte[] brut = new byte[256];
                int lus = in.read(brut);
                in.close();
                int fin = 0;
                // Math.max handles read returning -1. The name ends at the first zero byte and is
                // cut at 256 bytes.
                while (fin < Math.max(lus, 0) && brut[fin] != 0)
                    fin++;
                nom = new String(brut, 0, fin, "UTF-8");
            }
        } catch (Throwable ignore) {
            return false;       // ne connait pas son processus : traite comme le principal
        }
        return nom != null && nom.indexOf(':') >= 0;
    }

    /** Supprime les OBB pour un nouveau telechargement si le drapeau est pose. */
    private void retelechargerSiDemande() {
        try {
            File drapeau = new File(getFilesDir(), "evvera_retelecharger");
            if (!drapeau.exists())
                return;
            // The flag is removed first, so a failure below is not retried at every launch.
            drapeau.delete();

            File dossier = getObbDir();
            int supprimes = 0;
            for (String nom : Downloader.NAMES) {
                // With no OBB folder nothing is deleted and the count stays 0.
                if (dossier == null)
                    break;
                if (new File(dossier, nom).delete())
                    supprimes++;
                // Partial downloads are removed as well but are not counted.
                new File(dossier, nom + ".part").delete();
            }
            journal("donnees du jeu : " + supprimes + " OBB supprime(s) pour un nouveau telechargement (データ再ダウンロード)");
        } catch (Throwable e) {
            journal("suppression des OBB impossible : " + e);
        }
    }

    /** Drapeau demandant l'effacement des donnees au prochain lancement du jeu. */
    static File drapeauEffacer(Context ctx) {
        return new File(ctx.getFilesDir(), "evvera_effacer");
    }

    /** Demande l'effacement pour un compte transfere sur un autre appareil. */
    static void demanderEffacement(Context ctx) {
        demanderEffacement(ctx, "compte transfere sur un autre appareil");
    }

    /** Pose le drapeau d'effacement avec sa raison et la date. */
    static void demanderEffacement(Context ctx, String detail) {
        if (ctx == null)
            return;
        try {
            FileOutputStream out = new FileOutputStream(drapeauEffacer(ctx));
            // The line is "detail : date". effacerSiDemande keeps only the text before the first "
            // : ", so a detail that contains " : " is cut short.
            out.write((detail + " : " + new Date() + "\n").getBytes("UTF-8"));
            out.close();
        } catch (Throwable e) {
            journal("drapeau d'effacement impossible : " + e);
        }
    }

    /**
     * Efface les donnees du jeu si le drapeau est pose. Rien n'est efface si la copie
     * de surete n'a pas pu etre faite.
     */
    private void effacerSiDemande() {
        try {
            File drapeau = drapeauEffacer(this);
            if (!drapeau.exists())
                return;
            String detail = "compte parti sur un autre appareil";
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(drapeau), "UTF-8"));
                String ligne = in.readLine();
                in.close();
                // indexOf must be greater than 0, so an empty detail keeps the default text.
                if (ligne != null && ligne.indexOf(" : ") > 0)
                    detail = ligne.substring(0, ligne.indexOf(" : "));
            } catch (Throwable ignore) {
            }
            // The flag is removed before the backup. If the backup fails, the data is kept and the
            // wipe is not asked for again.
            drapeau.delete();

            File copie = archiver(this, "effacement");
            if (copie == null) {
                journal("effacement demande (" + detail + ") mais copie de surete impossible : donnees du jeu GARDEES");
                return;
            }
            // true also removes data10 and tempUserData00, unlike the call without a backup.
            int efface = retirerFichiersPartie(this, true);
            SharedPreferences prefs = getSharedPreferences("evvera_compte", MODE_PRIVATE);
            // commit writes synchronously, so the keys are gone before the game starts.
            prefs.edit()
                    .remove("jeton").remove("id").remove("pseudo")
                    .remove("titres_speciaux").remove("nom_a_poser")
                    .remove("restauration").remove("import_officiel")
                    .commit();
            journal("donnees du jeu effacees (" + detail + ") : " + efface + " fichier(s), copie dans " + copie.getName() + ", partie neuve");
        } catch (Throwable e) {
            journal("effacement des donnees impossible : " + e);
        }
    }

    private static final int ARCHIVES_MAX = 10;

    /** Dossier des copies de surete des donnees du jeu. */
    static File dossierArchives(Context ctx) {
        return new File(ctx.getFilesDir(), "evvera_archives");
    }

    /**
     * Copie la partie du joueur dans {@code evvera_archives/<date>_<nom>/}. Rend null
     * si un seul fichier ne se copie pas entierement.
     */
    static File archiver(Context ctx, String nom) {
        try {
            File racine = ctx.getFilesDir();
            File archives = dossierArchives(ctx);
            if (!archives.isDirectory() && !archives.mkdirs()) {
                journal("archive : dossier impossible a creer");
                return null;
            }
            // A yyyyMMdd_HHmmss prefix sorts by name in time order, which the pruning below
            // depends on. Characters outside [A-Za-z0-9_] in the name become '_'.
            String base = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + "_"
                    + nom.replaceAll("[^A-Za-z0-9_]", "_");
            File dossier = new File(archives, base);
            // Two backups in the same second get base, then base_2, base_3 and so on.
            int serie = 2;
            while (dossier.exists())
                dossier = new File(archives, base + "_" + (serie++));
            if (!dossier.mkdirs()) {
                journal("archive : " + dossier.getName() + " impossible a creer");
                return null;
            }
            int copies = 0;
            for (File source : fichiersPartie(ctx)) {
                // Le chemin relatif sert de nom a plat dans le dossier d'archive.
                String relatif = source.getAbsolutePath().substring(racine.getAbsolutePath().length() + 1).replace(File.separatorChar, '/');
                if (!copier(source, new File(dossier, relatif.replace('/', '_')))) {
                    journal("archive : copie de " + relatif + " impossible : rien n'est efface");
                    return null;
                }
                copies++;
            }
            journal("archive : " + copies + " fichier(s) copie(s) dans evvera_archives/" + dossier.getName() + " (" + nom + ")");
            // On ne garde que les ARCHIVES_MAX plus recentes : les noms commencent par la date.
            File[] tous = archives.listFiles();
            if (tous != null && tous.length > ARCHIVES_MAX) {
                // Files sort by path, so the oldest dated folders come first and are the ones
                // deleted.
                Arrays.sort(tous);
                for (int i = 0; i < tous.length - ARCHIVES_MAX; i++)
                    supprimer(tous[i]);
            }
            return dossier;
        } catch (Throwable e) {
            journal("archive impossible : " + e);
            return null;
        }
    }

    /** Copie un fichier ; faux si la copie n'a pas la taille de la source. */
    private static boolean copier(File source, File destination) {
        try {
            FileInputStream in = new FileInputStream(source);
            FileOutputStream out = new FileOutputStream(destination);
            long copie = 0;
            try {
                byte[] tampon = new byte[65536];
                for (int lu; (lu = in.read(tampon)) > 0; copie += lu)
                    out.write(tampon, 0, lu);
                // sync runs before the sizes are compared, so a true result means the bytes
                // reached storage.
                out.getFD().sync();
            } finally {
                out.close();
                in.close();
            }
            // Both the bytes read and the destination length must equal the source length.
            return copie == source.length() && destination.length() == copie;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Tous les fichiers de la partie du joueur. */
    private static List<File> fichiersPartie(Context ctx) {
        File racine = ctx.getFilesDir();
        List<File> fichiers = new ArrayList<File>();
        for (String nom : DONNEES) {
            File f = new File(racine, nom);
            if (f.isFile())
                fichiers.add(f);
        }
        // Every prefix ends in '.' or '_', and no exact name in DONNEES does, so no file is listed
        // twice.
        File[] tous = racine.listFiles();
        if (tous != null)
            for (File f : tous)
                for (String prefixe : DONNEES_PREFIXES)
                    if (f.isFile() && f.getName().startsWith(prefixe)) {
                        fichiers.add(f);
                        break;
                    }
        File quete = new File(new File(racine, "evvera_quetes"), "progression.txt");
        if (quete.isFile())
            fichiers.add(quete);
        File[] evenements = new File(racine, "evvera_evenements").listFiles();
        if (evenements != null)
            for (File e : evenements)
                if (e.isFile() && e.getName().startsWith("etat_"))
                    fichiers.add(e);
        return fichiers;
    }

    /**
     * Supprime les fichiers de la partie et rend leur nombre. Sans {@code archiver},
     * les sauvegardes data10 et tempUserData00 restent.
     */
    static int retirerFichiersPartie(Context ctx, boolean archiver) {
        int efface = 0;
        for (File f : fichiersPartie(ctx)) {
            String nom = f.getName();
            // Without a backup, the two saves stay and only the other game files are deleted.
            if (archiver || (!nom.equals("data10") && !nom.equals("tempUserData00")))
                efface += f.delete() ? 1 : 0;
        }
        return efface;
    }

    /** Drapeau demandant le vidage du cache Unity au lancement suivant du jeu. */
    static File drapeauCache(Context ctx) {
        return new File(ctx.getFilesDir(), "evvera_vider_cache");
    }

    /** Vide les caches d'AssetBundles si le drapeau est pose. */
    private void viderCacheSiDemande() {
        try {
            File drapeau = drapeauCache(this);
            if (!drapeau.exists())
                return;
            // The flag is removed first, so a failed clear is not retried at the next launch.
            drapeau.delete();
            int efface = 0;
            // Cache externe, cache court dataDir/c et dossier evvera_ab.
            File racine = getExternalFilesDir(null);
            if (racine != null)
                efface += supprimer(new File(racine, "UnityCache"));
            efface += supprimer(new File(getApplicationInfo().dataDir, "c"));
            efface += supprimer(new File(getFilesDir(), "evvera_ab"));
            journal("cache Unity vide : " + efface + " fichier(s) supprime(s)");
        } catch (Throwable e) {
            journal("vidage du cache Unity impossible : " + e);
        }
    }

    /** Supprime un fichier ou un dossier recursivement ; rend le nombre de fichiers supprimes. */
    private static int supprimer(File dossier) {
        int efface = 0;
        // Only files are counted, not folders. A file is counted when it exists, before its delete
        // is attempted.
        if (dossier.isDirectory()) {
            File[] contenu = dossier.listFiles();
            if (contenu != null)
                for (File f : contenu)
                    efface += supprimer(f);
        } else if (dossier.exists()) {
            efface++;
        }
        dossier.delete();
        return efface;
    }

    /** Pose la sauvegarde de depart si le joueur n'en a aucune. */
    private void installSave() {
        try {
            File racine = getFilesDir();
            // Only data10 decides. If data10 exists, a missing tempUserData00 is not restored.
            if (new File(racine, "data10").exists())
                return;
            copyAsset("data10", racine);
            copyAsset("tempUserData00", racine);
            Downloader.log("sauvegarde de depart installee (partie neuve : cartes et supports ★1)");
        } catch (Throwable e) {
            Downloader.log("installation de la sauvegarde impossible : " + e);
        }
    }

    /** Remet une carte favorite dans les sauvegardes qui n'en ont aucune. */
    private void reparerFavori() {
        File racine = getFilesDir();
        for (String nom : new String[] { "data10", "tempUserData00" }) {
            // Each save is handled on its own, so a failure on one does not skip the other.
            try {
                String carte = favoriParDefaut(new File(racine, nom));
                if (carte != null)
                    Downloader.log("sauvegarde " + nom + " sans carte favorite : " + carte
                            + " mise en favorite (accueil)");
            } catch (Throwable e) {
                Downloader.log("sauvegarde " + nom + " : carte favorite impossible a remettre : " + e);
            }
        }
    }

    private static byte[] ascii(String s) {
        try {
            return s.getBytes("US-ASCII");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Met une carte en favorite si la sauvegarde n'en a aucune : la carte d'origine de
     * preference, sinon la premiere carte non favorite.
     *
     * <p>Rend le nom de la carte choisie si le fichier a ete reecrit, null sinon. La
     * somme de controle de l'entete est verifiee avant et recalculee apres.
     */
    static String favoriParDefaut(File fichier) throws IOException {
        long poids = fichier.length();
        // The file must be bigger than the 80-byte header. The 64 MiB cap keeps the int cast and
        // the array size valid.
        if (!fichier.isFile() || poids <= ENTETE || poids > 64L * 1024 * 1024)
            return null;

        byte[] brut = new byte[(int) poids];
        FileInputStream in = new FileInputStream(fichier);
        try {
            for (int lu = 0; lu < brut.length;) {
                int vus = in.read(brut, lu, brut.length - lu);
                // read returns -1 if the file got shorter after its length was taken.
                if (vus < 0)
                    return null; // fichier plus court que prevu
                lu += vus;
            }
        } finally {
            in.close();
        }
        // Entete «TJM\0», bit 0 des drapeaux, somme des octets apres l'entete a l'octet 12.
        if (brut[0] != 'T' || brut[1] != 'J' || brut[2] != 'M' || brut[3] != 0
                || (intLe(brut, 8) & 1) == 0)
            return null;
        long somme = 0;
        for (int i = ENTETE; i < brut.length; i++)
            somme += brut[i] & 0xff;
        // The sum is XORed with 0x03020100 and compared to the little-endian int at 12. For
        // example, a sum of 0x1234 must be stored as 0x03021334.
        if ((int) ((somme ^ 0x03020100L) & 0xffffffffL) != intLe(brut, 12))
            return null; // somme de controle invalide
        // Any favorite anywhere after the header leaves the file untouched.
        if (chercher(brut, FAVORITE_OUI, ENTETE) >= 0)
            return null; // deja pourvue

        int ou = chercher(brut, CARTE_ORIGINE, ENTETE);
        int fin = -1;
        if (ou >= 0) {
            // The first "is_favorite":0 after the origin card is taken as its own flag, unless
            // another card begins first.
            fin = chercher(brut, FAVORITE_NON, ou);
            int debut = chercher(brut, DEBUT_CARTE, ou);
            // Un «user_card_id» avant ce «is_favorite» : on ne le prend pas pour celui
            // de la carte d'origine.
            if (fin >= 0 && debut >= 0 && debut < fin)
                fin = -1;
        }
        String carte;
        if (fin < 0) {
            // A defaut, la premiere carte non favorite de la sauvegarde.
            fin = chercher(brut, FAVORITE_NON, ENTETE);
            int id0 = -1;
            if (fin >= 0)
                id0 = dernier(brut, ascii("\"card_master_id\":\""), fin);
            if (id0 >= 0) {
                // 18 is the length of "card_master_id":" including its quotes and colon, so id0
                // points to the first character of the id.
                id0 += 18;
                int id1 = id0;
                while (id1 < fin && brut[id1] != '"')
                    id1++;
                carte = new String(brut, id0, id1 - id0, "US-ASCII");
            } else {
                carte = "la premiere carte";
            }
        } else {
            carte = "CARD_0006_03";
        }
        // With no card that is not a favorite, nothing is written and null is returned.
        if (fin < 0)
            return null;
        // This changes the last character of "is_favorite":0 from '0' to '1'.
        brut[fin + FAVORITE_NON.length - 1] = '1';

        // '0' is 0x30 and '1' is 0x31, so the byte sum after the header goes up by exactly 1.
        somme++;
        int empreinte = (int) ((somme ^ 0x03020100L) & 0xffffffffL);
        // The checksum is written little-endian, which is the order intLe reads it back.
        brut[12] = (byte) empreinte;
        brut[13] = (byte) (empreinte >>> 8);
        brut[14] = (byte) (empreinte >>> 16);
        brut[15] = (byte) (empreinte >>> 24);

        // The full content goes to a synced copy first. The save is replaced only by rename, so a
        // failed write leaves the old file whole.
        File tmp = new File(fichier.getPath() + ".favori");
        FileOutputStream out = new FileOutputStream(tmp);
        try {
            out.write(brut);
            out.getFD().sync();
        } finally {
            out.close();
        }
        // Remplacement du fichier par renommage de la copie.
        if (!tmp.renameTo(fichier)) {
            tmp.delete();
            throw new IOException("renommage de " + tmp.getName() + " impossible");
        }
        return carte;
    }

    static int intLe(byte[] brut, int debut) {
        return (brut[debut] & 0xff) | (brut[debut + 1] & 0xff) << 8
                | (brut[debut + 2] & 0xff) << 16 | (brut[debut + 3] & 0xff) << 24;
    }

    static int chercher(byte[] brut, byte[] aiguille, int apartir) {
        // A needle longer than the data gives -1 without any access.
        for (int i = Math.max(0, apartir); i <= brut.length - aiguille.length; i++) {
            int j = 0;
            while (j < aiguille.length && brut[i + j] == aiguille[j])
                j++;
            if (j == aiguille.length)
                return i;
        }
        return -1;
    }

    private static int dernier(byte[] brut, byte[] aiguille, int avant) {
        // Only matches that end at or before the index avant are found, and the last such match is
        // returned.
        for (int i = Math.min(avant, brut.length) - aiguille.length; i >= 0; i--) {
            int j = 0;
            while (j < aiguille.length && brut[i + j] == aiguille[j])
                j++;
            if (j == aiguille.length)
                return i;
        }
        return -1;
    }

    private void copyAsset(String nom, File racine) throws Exception {
        InputStream in = getAssets().open("evvera/" + nom);
        FileOutputStream out = new FileOutputStream(new File(racine, nom));
        try {
            byte[] tampon = new byte[8192];
            for (int lu; (lu = in.read(tampon)) > 0;)
                out.write(tampon, 0, lu);
        } finally {
            out.close();
            in.close();
        }
    }

    // Filigrane par-dessus chaque ecran du jeu, pose une seule fois par activite.
    @Override
    public void onActivityResumed(Activity a) {
        // The downloader screen gets neither the watermark nor Accueil.
        if (a instanceof Downloader) {
            // Rien sur l'ecran du telechargeur.
            return;
        }
        try {
            View decor = a.getWindow().getDecorView();
            // The tag keeps repeated resumes from stacking watermarks. Returning here also skips
            // Accueil.attach, so Accueil.attach runs only on the first resume of each activity, or
            // again when the watermark failed to appear.
            if (decor.findViewWithTag(TAG) != null)
                return;
            TextView marque = new TextView(a);
            marque.setTag(TAG);
            marque.setText("filigrane.example/patch");
            marque.setTextColor(0x80FFFFFF);   // blanc, moitie d'opacite
            marque.setTextSize(12);
            marque.setGravity(Gravity.RIGHT);
            // Lisible quelle que soit la scene : ombre autour des glyphes.
            marque.setShadowLayer(2f, 0f, 0f, 0x80000000);
            marque.setPadding(24, 24, 24, 24);
            marque.setClickable(false);        // ne vole jamais le toucher au jeu
            marque.setFocusable(false);
            // Placed in the bottom-right corner, sized to its text.
            a.addContentView(marque, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.RIGHT | Gravity.BOTTOM));
        } catch (Throwable e) {
            // Le filigrane ne doit jamais empecher le jeu de se lancer.
        }
        // L'accueil, independant du filigrane.
        try {
            Accueil.attach(a);
        } catch (Throwable e) {
            Downloader.log("accueil impossible : " + e);
        }
    }

    @Override public void onActivityCreated(Activity a, Bundle b) {}
    @Override public void onActivityPaused(Activity a) {}
    @Override public void onActivityStopped(Activity a) {}
    @Override public void onActivityStarted(Activity a) {}
    @Override public void onActivitySaveInstanceState(Activity a, Bundle b) {}
    @Override public void onActivityDestroyed(Activity a) {}
}
