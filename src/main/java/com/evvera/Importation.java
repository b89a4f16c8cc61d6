/*
 * Activity that takes a save the player picks in the system document picker and makes it the
 * game's save. onCreate opens the picker once, and onActivityResult passes the chosen document to
 * importer. importer reads the document and refuses anything that is not a save, or that is the
 * distributed full-collection save. It then archives the current data through Watermark, writes
 * both save files, removes the other game files, records the import through Reseau and shows a
 * dialog. The dialog's OK, or back while the dialog is open, either restarts the game through
 * Relance or just closes this screen.
 */
package com.evvera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// Importation de la sauvegarde de la version officielle (data10).
public class Importation extends Activity {

    /**
     * Request code that onActivityResult matches before handling a result.
     */
    private static final int CHOIX = 1;
    /** Au-dela, le fichier n'est pas une sauvegarde (meme borne que Watermark). */
    private static final int TAILLE_MAX = 64 * 1024 * 1024;
    /** Date de creation de toutes les cartes de l'ancienne partie complete. */
    private static final String DATE_COMPLETE = "\"created\":\"2021-10-18 16:03:35\"";

    /** Suite de la fenetre ouverte (relance ou fin) ; la touche retour la lance aussi. */
    private Runnable suite;

    /** Le fichier entier, null s'il est illisible. */
    static byte[] lire(File fichier) {
        // Delegates to Accueil.lireOctets; a null result stands for an unreadable file.
        return Accueil.lireOctets(fichier);
    }

    /** Nombre d'occurrences du texte a partir de l'octet donne (80 : apres l'entete). */
    static int compter(byte[] brut, String texte, int debut) {
        // Each search resumes just past the previous match, so matches never overlap. The count
        // ends when Watermark.chercher returns a negative index.
        byte[] aiguille = texte.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        int n = 0;
        for (int i = Watermark.chercher(brut, aiguille, debut); i >= 0; i = Watermark.chercher(brut, aiguille, i + aiguille.length))
            n++;
        return n;
    }

    /**
     * Vrai pour l'ancienne partie complete distribuee : toutes les cartes de card_list
     * portent sa date de creation. Faux sans card_list ou sans carte.
     */
    static boolean empreinteComplete(byte[] brut) {
        // Un octet par caractere : les positions du texte sont celles du fichier.
        String texte = new String(brut, java.nio.charset.StandardCharsets.ISO_8859_1);
        // The search starts at offset 80, so header bytes are never taken for JSON text.
        int i = texte.indexOf("\"card_list\"", 80);
        if (i < 0)
            return false;
        // Skips the 11 characters of the quoted key, then the colon and any whitespace or control
        // characters before the value.
        for (i += 11; i < texte.length() && (texte.charAt(i) == ':' || texte.charAt(i) <= ' ');)
            i++;
        // The value must be an array; anything else gives no cards to judge.
        if (i >= texte.length() || texte.charAt(i) != '[')
            return false;
        // profondeur counts open brackets inside the array, and debut marks where the current
        // top-level element started.
        int cartes = 0, profondeur = 0, debut = 0;
        boolean chaine = false;
        for (i++; i < texte.length(); i++) {
            char c = texte.charAt(i);
            if (chaine) {
                // Inside a string, a backslash skips the next character, so an escaped quote does
                // not end the string. Brackets inside strings are ignored.
                if (c == '\\')
                    i++;
                else if (c == '"')
                    chaine = false;
            } else if (c == '"') {
                chaine = true;
            } else if (c == '{' || c == '[') {
                // Only a bracket opened at depth 0 starts a new card.
                if (profondeur++ == 0)
                    debut = i;
            } else if (c == '}' || c == ']') {
                // Fin de card_list.
                if (profondeur-- == 0)
                    return cartes > 0;
                // Depth back at 0 closes one card, and the date text must start between its
                // opening and its end. With cards at 100–200 and 210–300 and the date found only
                // at 250, the first card fails.
                if (profondeur == 0) {
                    // Une carte, de debut a i : creee ailleurs qu'a la date, c'est une partie jouee.
                    int date = texte.indexOf(DATE_COMPLETE, debut);
                    if (date < 0 || date > i)
                        return false;
                    cartes++;
                }
            }
        }
        // Input ended inside the array, so the save is not recognized as the full one.
        return false;
    }

    @Override
    protected void onCreate(Bundle etat) {
        super.onCreate(etat);
        // Recreee apres une rotation : le selecteur est deja ouvert.
        if (etat != null)
            return;
        // The picker accepts any file type; the content checks in importer decide whether the file
        // is a save.
        Intent choix = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        choix.addCategory(Intent.CATEGORY_OPENABLE);
        choix.setType("*/*");
        try {
            startActivityForResult(choix, CHOIX);
            Downloader.log("import : selecteur de fichiers ouvert");
        } catch (Throwable e) {
            Downloader.log("import : selecteur de fichiers impossible : " + e);
            // When the picker cannot be opened, the dialog is created with relancer false, so its
            // OK only closes this screen.
            fenetre("エラー", "ファイル選択画面を開けませんでした。", false);
        }
    }

    @Override
    protected void onActivityResult(int demande, int resultat, Intent donnees) {
        super.onActivityResult(demande, resultat, donnees);
        if (demande != CHOIX)
            return;
        // Cancelling, or a result without a URI, changes nothing and closes the screen.
        Uri uri = donnees == null ? null : donnees.getData();
        if (resultat != RESULT_OK || uri == null) {
            Downloader.log("import : annule, rien n'est change");
            finish();
            return;
        }
        importer(uri);
    }

    @Override
    public void onBackPressed() {
        // While a dialog is shown, back runs the same step as OK: restart or finish.
        if (suite != null)
            suite.run();
        else
            super.onBackPressed();
    }

    /** Controle, copie de surete, puis la sauvegarde choisie devient celle du jeu. */
    private void importer(Uri uri) {
        // The name is used only in the log and in the record kept through Reseau.
        String nom = nom(uri);
        byte[] brut = lireDocument(uri);
        String motif = null, texte = null;
        // The first failing check gives the reason. Nothing on disk has been touched at this
        // point.
        if (brut == null) {
            motif = "illisible";
            texte = "ファイルを読み込めませんでした。";
        } else if (!sauvegarde(brut)) {
            motif = "pas une sauvegarde du jeu";
            texte = "このファイルは公式版のセーブデータではありません。\n「data10」ファイルを選んでください。";
        } else if (empreinteComplete(brut)) {
            motif = "ancienne partie complete";
            texte = "このファイルは旧バージョンの配布データ（すべてのカードを所持）のため、引き継げません。"
                    + "\n公式版でご自身が遊んだ data10 ファイルを選んでください。";
        }
        if (motif != null) {
            Downloader.log("import : " + nom + " refuse (" + motif + ") : rien n'est change");
            fenetre("エラー", texte, false);
            return;
        }
        // The current data must be archived before anything is overwritten; a null result stops
        // the import.
        if (Watermark.archiver(this, "import_officiel") == null) {
            Downloader.log("import : copie de surete impossible : rien n'est remplace");
            fenetre("エラー", "この端末の現在のデータを保存（バックアップ）できなかったため、引き継ぎを中止しました。", false);
            return;
        }
        // On a write failure, the archive made just before still holds the earlier data, as the
        // message tells the player.
        if (!poser(brut)) {
            fenetre("エラー", "データを書き込めませんでした。\n現在のデータは保存（バックアップ）されています。", false);
            return;
        }
        // Les deux sauvegardes restent : seuls les autres fichiers de la partie partent.
        int efface = Watermark.retirerFichiersPartie(this, false);
        // Counts card_master_id keys after the header; the count goes to the log and to the
        // record.
        int cartes = compter(brut, "\"card_master_id\"", 80);
        // Reseau is initialized before retenirMaintenant uses it.
        Reseau.init(this);
        // commit : la valeur doit survivre a la relance qui suit.
        Reseau.retenirMaintenant("import_officiel", nom + " (" + brut.length + " octets, " + cartes
                + " cartes, importe le "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + ")");
        Downloader.log("import : " + nom + " pose en data10 et tempUserData00 (" + cartes + " cartes), "
                + efface + " autre(s) fichier(s) retire(s), redemarrage");
        // true makes OK restart the game, so a new process loads the imported save.
        fenetre("公式版データ引き継ぎ", "公式版のデータを取り込みました。"
                + "\nゲームを再起動します。再起動後に「新規登録」を行うと、"
                + "\nこのデータがアカウントのデータとしてサーバーに保存されます。", true);
    }

    /** Entete «TJM\0», bit 0 des drapeaux, somme de controle a l'octet 12 et card_list, comme Watermark. */
    private static boolean sauvegarde(byte[] brut) {
        // At least 81 bytes: an 80-byte header plus a body. The bytes T, J, M, 0 must open the
        // file, and bit 0 of the flags byte at offset 8 must be set.
        if (brut.length <= 80 || brut[0] != 'T' || brut[1] != 'J' || brut[2] != 'M' || brut[3] != 0
                || (brut[8] & 1) == 0)
            return false;
        // Sums every body byte as unsigned. The sum, xored with a fixed constant and cut to 32
        // bits, must equal the int that Watermark.intLe reads at offset 12, so changing one body
        // byte fails the check.
        long somme = 0;
        for (int i = 80; i < brut.length; i++)
            somme += brut[i] & 0xff;
        // The save must also contain card_list after the header.
        return (int) ((somme ^ 0x03020100L) & 0xffffffffL) == Watermark.intLe(brut, 12) && compter(brut, "\"card_list\"", 80) > 0;
    }

    /** data10 et tempUserData00 ecrits a cote puis renommes ; faux si l'ecriture echoue. */
    private boolean poser(byte[] brut) {
        // Both files are fully written and synced under .import names; the renames start only
        // after both writes succeed.
        File racine = getFilesDir();
        String[] noms = { "data10", "tempUserData00" };
        try {
            for (String nom : noms) {
                FileOutputStream out = new FileOutputStream(new File(racine, nom + ".import"));
                try {
                    out.write(brut);
                    out.getFD().sync();
                } finally {
                    out.close();
                }
            }
            for (String nom : noms)
                if (!new File(racine, nom + ".import").renameTo(new File(racine, nom)))
                    throw new IOException("renommage de " + nom + " impossible");
            return true;
        } catch (Exception e) {
            Downloader.log("import : ecriture impossible : " + e);
            // Any failure removes the .import leftovers; deleting a missing file just returns
            // false.
            for (String nom : noms)
                new File(racine, nom + ".import").delete();
            return false;
        }
    }

    /** Le document choisi entier ; null s'il est illisible ou trop grand. */
    private byte[] lireDocument(Uri uri) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            try {
                // Un octet de plus que la borne : un fichier plus grand se voit.
                byte[] brut = Plantage.lireTout(in, TAILLE_MAX + 1);
                // A file of exactly TAILLE_MAX bytes passes. Any extra byte read makes the result
                // null, which importer reports as unreadable.
                return brut.length > TAILLE_MAX ? null : brut;
            } finally {
                // The stream is closed even when reading throws.
                in.close();
            }
        } catch (Exception e) {
            Downloader.log("import : lecture impossible : " + e);
            return null;
        }
    }

    /** Nom affiche du document, sinon le dernier segment de l'adresse. */
    private String nom(Uri uri) {
        try {
            // A query that fails, finds no row or returns a null name falls back to the URI's last
            // path segment.
            Cursor c = getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null);
            if (c != null)
                try {
                    if (c.moveToFirst() && c.getString(0) != null)
                        return c.getString(0);
                } finally {
                    c.close();
                }
        } catch (Exception ignore) {
        }
        // String.valueOf turns a null segment into the text null instead of failing.
        return String.valueOf(uri.getLastPathSegment());
    }

    /** Fenetre pour le joueur ; OK relance le jeu, ou ferme l'ecran sans rien changer. */
    private void fenetre(String titre, String texte, final boolean relancer) {
        float u = Accueil.unite(this);
        LinearLayout boite = Accueil.cadre(this, titre, u);
        if (boite == null) {
            // Un autre dialogue est ouvert : le message passe en toast.
            Toast.makeText(this, texte, Toast.LENGTH_LONG).show();
            terminer(relancer);
            return;
        }
        // suite clears itself first, so back after the dialog closes falls through to the default
        // behaviour.
        suite = new Runnable() {
            public void run() {
                suite = null;
                Accueil.fermerDialogue();
                terminer(relancer);
            }
        };
        TextView message = Accueil.texte(this, texte, 0f, 0xFF333333, false);
        message.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * u);
        message.setGravity(Gravity.CENTER);
        // Sizes are in units from Accueil.unite, so the dialog scales with the screen.
        boite.addView(message, new LinearLayout.LayoutParams((int) (560 * u), LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (200 * u), (int) (68 * u));
        lp.topMargin = (int) (24 * u);
        boite.addView(Accueil.boutonRouge(this, "OK", u, suite), lp);
        Accueil.montrerDialogue(this, boite);
    }

    private void terminer(boolean relancer) {
        if (relancer)
            Relance.relancer(this);
        else
            finish();
    }
}
