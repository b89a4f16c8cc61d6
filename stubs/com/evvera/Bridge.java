package com.evvera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Stand-in for the game's command channel (the game's native side, libyuudachi.so), which is not
// rebuilt. It answers each command the mod sends from a small game state kept here; the start
// command and tests may set that state (screen, stamina, wallet, team, notice). See README.
public class Bridge {

    static final int PERIODE = 300;   // secondes pour regagner un point d'endurance
    static final Map<String, Integer> MENUS = new HashMap<>();
    static { MENUS.put("Home", 0); MENUS.put("Party", 2); MENUS.put("Gacha", 11); MENUS.put("NewPvEMatchMenu", 56); }
    /** Commandes recues, la plus recente en dernier (500 au plus). */
    public static final List<String> RECUS = Collections.synchronizedList(new ArrayList<String>());

    public static volatile int menu, sousEcran, occupe, pourcent, visible, etatTitre;
    public static volatile int endurance, enduranceMax, pierres, argent, missions, expeditions;
    public static volatile boolean equipe;
    public static volatile String notification, pseudo, titres, mode, fichierPortefeuille;
    static long recharge;   // instant (ms) du prochain point d'endurance, 0 si pleine

    static { reinitialiser(); }

    /** Etat de depart : accueil, un peu d'endurance, de pierres et d'argent, un deck pose. */
    public static synchronized void reinitialiser() {
        menu = sousEcran = occupe = 0;
        pourcent = 100;
        visible = 1;
        etatTitre = -1;
        endurance = 60;
        enduranceMax = 80;
        pierres = 150;
        argent = 12000;
        missions = expeditions = 0;
        equipe = true;
        notification = null;
        pseudo = "\u5200\u4f7f";
        titres = "-";
        mode = "infinie";
        fichierPortefeuille = null;
        recharge = 0;
        RECUS.clear();
    }

    public static synchronized String call(String commande) {
        RECUS.add(commande);
        if (RECUS.size() > 500) RECUS.remove(0);
        final String[] c = commande.trim().split(" ", 2);
        final String arg = c.length > 1 ? c[1].trim() : "";
        try {
            switch (c[0]) {
                case "etat_menu": return etat();
                case "menu":
                    Integer n = MENUS.get(arg);
                    if (n == null) MENUS.put(arg, n = 100 + MENUS.size());
                    menu = n;
                    sousEcran = occupe = 0;
                    return "menu : " + arg + " (" + n + ") ok";
                case "endurance_payer":
                    etat();
                    final int cout = Integer.parseInt(arg);
                    if (endurance < cout) return "endurance_payer : manque (" + endurance + " < " + cout + ")";
                    endurance -= cout;
                    return "endurance_payer : ok (reste " + endurance + ")";
                case "endurance_rendre":
                    endurance += Integer.parseInt(arg);
                    return "endurance_rendre : ok (" + endurance + ")";
                case "combat":
                    if (!equipe) return "combat : EQUIPE_VIDE";
                    if (!new File(arg).isFile()) return "combat : fichier introuvable " + arg;
                    return "combat : preparation des ressources lancee";
                case "profil": return "ok\nPROFIL " + new JSONObject().put("pseudo", pseudo).put("pierres", pierres)
                        .put("argent", argent).put("endurance", endurance);
                case "nom_joueur":
                    pseudo = arg;
                    return "nom_joueur : jeu ok";
                case "titres_speciaux":
                    if (menu < 0) return "titres_speciaux : donnees pas pretes";
                    titres = arg;
                    return "titres_speciaux : " + (arg.equals("-") ? 0 : arg.split(",").length) + " titre(s)";
                case "economie":
                    mode = arg.split(" ", 2)[0];
                    fichierPortefeuille = arg.indexOf(' ') > 0 ? arg.substring(arg.indexOf(' ') + 1) : null;
                    // fall through: le jeu ecrit son portefeuille dans le fichier nomme
                case "portefeuille":
                    final String ligne = mode + " " + pierres + " " + argent;
                    if (fichierPortefeuille != null) ecrire(new File(fichierPortefeuille), (ligne + "\n").getBytes("UTF-8"));
                    return ligne;
                case "sauvegarde_restaurer": return restaurer(new File(arg));
                case "notif":
                    final String t = notification;
                    notification = null;
                    return t == null ? "" : t;
                case "web": return "web : pas de navigateur dans le jeu";
                default: return "ok";
            }
        } catch (Exception e) {
            return c[0] + " : erreur " + e;
        }
    }

    /** Les 15 nombres de "etat_menu" ; l'endurance remonte d'un point toutes les PERIODE s. */
    static String etat() {
        final long now = System.currentTimeMillis();
        if (endurance >= enduranceMax) recharge = 0;
        else if (recharge == 0) recharge = now + PERIODE * 1000L;
        while (recharge > 0 && recharge <= now) {
            endurance++;
            recharge = endurance < enduranceMax ? recharge + PERIODE * 1000L : 0;
        }
        final int prochain = recharge > 0 ? (int) ((recharge - now + 999) / 1000) : 0;
        final int plein = recharge > 0 ? prochain + (enduranceMax - endurance - 1) * PERIODE : 0;
        return menu + " " + sousEcran + " " + occupe + " " + pourcent + " " + visible + " " + endurance + " "
                + pierres + " " + argent + " " + (menu == 11 ? 0 : -1) + " " + etatTitre + " " + enduranceMax
                + " " + prochain + " " + plein + " " + missions + " " + expeditions;
    }

    /** Pose une sauvegarde JSON comme data10 du jeu (entete TJM de 80 octets), a cote du fichier lu. */
    static String restaurer(File f) throws Exception {
        final FileInputStream in = new FileInputStream(f);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        String json = out.toString("UTF-8");
        if (!new JSONObject(json).has("card_list")) return "sauvegarde_restaurer : erreur (pas de card_list)";
        // le bloc "yuu" est au mod, pas au jeu
        final int yuu = json.lastIndexOf(",\"yuu\":{");
        if (yuu > 0) json = json.substring(0, yuu) + "}";
        final byte[] corps = json.getBytes("UTF-8");
        final byte[] data = new byte[80 + corps.length];
        data[0] = 'T'; data[1] = 'J'; data[2] = 'M';
        data[8] = 1;
        long somme = 0;
        for (int i = 0; i < corps.length; i++) somme += (data[80 + i] = corps[i]) & 0xff;
        final int v = (int) (somme ^ 0x03020100L);
        for (int i = 0; i < 4; i++) data[12 + i] = (byte) (v >>> (8 * i));
        ecrire(new File(f.getParentFile(), "data10"), data);
        return "sauvegarde_restaurer : ok (" + data.length + " octets)";
    }

    static void ecrire(File f, byte[] data) throws Exception {
        final FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
