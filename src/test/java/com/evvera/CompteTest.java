/*
 * Robolectric tests of the account flow (Compte, Reseau, Sauvegarde) against the Serveurs server
 * running in the same process. Every test starts from preparer, which resets the server and home
 * screen, clears per-process statics through reflection and writes a data10 save holding two
 * cards. apres then waits for the app's worker threads, so no dialog spills into the next test.
 * Tests drive dialogs by their visible text: voir polls the open dialog, saisir fills its
 * EditTexts in order and Ecran.toucher presses buttons. Results are checked on the Serveurs player
 * record, the Reseau settings and Bridge.RECUS.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import serveurs.Serveurs;

// Le compte (Compte, Reseau, Sauvegarde) contre le serveur de remplacement.
@RunWith(RobolectricTestRunner.class)
public class CompteTest {

    /**
     * The activity built by preparer before each test.
     */
    Activity a;

    @Before
    public void avant() throws Exception {
        a = preparer();
    }

    @After
    public void apres() throws Exception {
        // Les appels encore en route (fils du compte, jeu, boucle) finissent ici : leurs fenetres
        // ne s'ouvrent pas sur l'accueil du test suivant.
        for (int tour = 0; tour < 4; tour++) {
            // Threads whose name starts with "evvera-reseau" are skipped, and every other
            // "evvera-" thread gets up to 20 s. Four rounds with 100 ms steps also catch threads
            // started by work that only just ended.
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getName().startsWith("evvera-") && !t.getName().startsWith("evvera-reseau")) t.join(20000);
            AccueilTest.pas(100);
        }
        Accueil.fermerDialogue();
    }

    /** Serveur, jeu et accueil remis a zero (sans premiere arrivee : chaque test lance Compte.demarrer
     *  lui-meme), etats « une fois par processus » du compte effaces, un ecran du jeu sur l'accueil. */
    static Activity preparer() throws Exception {
        EcranAccueil.neuf();
        // Static flags are reset to false by field name. Renaming one of these fields in Compte
        // makes every test here fail during setup with NoSuchFieldException.
        poser(Compte.class, "demarre", "connexionVue", "invitationVue", "suspensionVue", "transfertMontre",
                "pseudoDemande", "horsLigneVu", "notesEnCours", "occupe");
        ((List<?>) champ(Compte.class, "fileMessages").get(null)).clear();
        // Negative timestamps place the last ping, upload and network failure at least a minute
        // before any clock value the test can reach.
        champ(Compte.class, "dernierPing").set(null, -60_000L);
        poser(Sauvegarde.class, "demarree", "enCours", "bloquee");
        champ(Sauvegarde.class, "dernierEnvoi").set(null, -120_000L);
        champ(Sauvegarde.class, "derniere").set(null, "");
        champ(Reseau.class, "dernierEchec").set(null, -60_000L);
        // The chained assignment clears all five flags at once.
        Reseau.transfere = Reseau.supprime = Reseau.suspendu = Reseau.sessionPerdue = Reseau.connexionEnCours = false;
        // Both counters start at -1, so the later assertions that expect 1 can only pass on values
        // set by a server answer.
        Reseau.mails = Reseau.demandesAmis = -1;
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        Reseau.init(a);
        // A high notes cursor keeps release notes from popping up. The startup test lowers it to 1
        // to see them.
        Reseau.retenir("notes_vues", "99");
        // data10 : sauvegarde du jeu (en-tete de 80 octets, puis l'objet JSON).
        FileOutputStream out = new FileOutputStream(new File(a.getFilesDir(), "data10"));
        // The transfer test later reads this file back and looks for card 2 in it.
        out.write(new byte[80]);
        out.write("{\"card_list\":[{\"user_card_id\":1},{\"user_card_id\":2}]}".getBytes("UTF-8"));
        out.close();
        // Returns only once the home screen is up, so every test begins from Accueil.surAccueil.
        assertTrue(Ecran.attendre(() -> Accueil.surAccueil()));
        return a;
    }

    static Field champ(Class<?> c, String nom) throws Exception {
        // getDeclaredField sees only fields declared on c itself, not inherited ones.
        // setAccessible allows private statics to be read and written with a null target.
        Field f = c.getDeclaredField(nom);
        f.setAccessible(true);
        return f;
    }

    static void poser(Class<?> c, String... faux) throws Exception {
        for (String nom : faux) champ(c, nom).set(null, false);
    }

    /** Un compte cree sur le serveur et retenu sur l'appareil. */
    static int compte(String nom, boolean choisi) throws Exception {
        // The id comes from the server and the token from the Serveurs record, so the device holds
        // a session the server accepts.
        int id = autre(nom, choisi);
        Reseau.enregistrer(id, Serveurs.joueur(id).jeton, nom);
        return id;
    }

    /** Un compte cree sur le serveur seulement (un autre joueur, un autre appareil). */
    static int autre(String nom, boolean choisi) throws Exception {
        // choisi is sent as pseudo_obligatoire. With false, as in unNomRefuse, a later sync asks
        // the player to pick a name.
        return Reseau.appelerJson("compte/inscrire",
                new JSONObject().put("pseudo", nom).put("pseudo_obligatoire", choisi)).getInt("id");
    }

    /** Le texte du dialogue ouvert, "" sans dialogue. */
    static String dialogue() throws Exception {
        StringBuilder t = new StringBuilder();
        // With no dialog the field is null, instanceof fails and the result is "". Each TextView
        // adds its text plus a newline, so a dialog whose title is X starts with "X\n".
        textes((View) champ(Accueil.class, "dialogue").get(null), t);
        return t.toString();
    }

    private static void textes(View v, StringBuilder t) {
        if (v instanceof TextView) t.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) textes(((ViewGroup) v).getChildAt(i), t);
    }

    /** Attend un dialogue qui montre ce texte ; ferme en chemin le bonus de connexion du jour. */
    static void voir(String texte) throws Exception {
        assertTrue(texte, Ecran.attendre(() -> {
            // The daily login bonus can appear at any point after a sync. It is closed unless it
            // is the dialog being awaited, so it cannot hide the expected one.
            if (!texte.equals("ログインボーナス") && dialogue().startsWith("ログインボーナス\n")) Accueil.fermerDialogue();
            return dialogue().contains(texte);
        }));
    }

    static void fermer() {
        Accueil.fermerDialogue();
        // The app gets 300 ms after the close, so the next queued dialog can open.
        Ecran.laisser(300);
    }

    static void saisir(String... valeurs) throws Exception {
        List<EditText> champs = new ArrayList<>();
        chercher((View) champ(Accueil.class, "dialogue").get(null), champs);
        // Values fill the EditTexts in tree order. More values than fields throws
        // IndexOutOfBoundsException, and fewer leaves the rest untouched.
        for (int i = 0; i < valeurs.length; i++) champs.get(i).setText(valeurs[i]);
    }

    private static void chercher(View v, List<EditText> champs) {
        if (v instanceof EditText) champs.add((EditText) v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) chercher(((ViewGroup) v).getChildAt(i), champs);
    }

    // ----- Demarrage -----

    @Test
    public void demarrageSynchroniseAvecNouvellesBonusTitresNomEtPresence() throws Exception {
        // The name is not marked as chosen here. The test later waits for the server to mark it as
        // chosen after startup.
        int id = compte("ゆう", false);
        Serveurs.message = "本日15時からメンテナンスを行います。";
        Serveurs.joueur(id).titres.add("ST_PVP_3");
        Reseau.retenir("notes_vues", "1");
        // The expected order of dialogs is the server message, then the login bonus, then the
        // release notes.
        Compte.demarrer(a);
        voir("本日15時からメンテナンスを行います。");
        fermer();
        voir("ログインボーナス");
        assertTrue(dialogue().contains("1日目（全7日）\n霊石×50"));
        fermer();
        // Curseur 1 : les notes 3 et 2, la plus recente en tete.
        voir("演武大会の改善");
        assertTrue(dialogue().contains("アカウント機能"));
        assertFalse(dialogue().contains("ガチャの追加"));
        assertEquals("3", Reseau.reglage("notes_vues"));
        assertTrue(Ecran.attendre(() -> Serveurs.joueur(id).pseudoChoisi));
        assertTrue(Ecran.attendre(() -> Bridge.RECUS.contains("titres_speciaux ST_PVP_3")));
        assertTrue(new JSONObject(Reseau.reglage("saison")).has("fin_yosen"));
        assertEquals(1, Reseau.mails);
        // Presence : le ping de la minute remonte la demande d'ami recue entre-temps.
        Serveurs.joueur(id).demandes.add(autre("ミコ", true));
        // Letting 61 s pass brings the next presence ping, which reports the friend request added
        // just before.
        Ecran.laisser(61_000);
        assertTrue(Ecran.attendre(() -> Reseau.demandesAmis == 1));
    }

    @Test
    public void sansCompteLeServeurEstVerifiePuisLeJoueurInvite() throws Exception {
        Compte.demarrer(a);
        voir("アカウント登録");
        Ecran.toucher(a, "新規登録");
        voir("ほかのプレイヤーに表示される名前");
    }

    @Test
    public void enMaintenanceLaNouvelleEstMontreeSansInvitation() throws Exception {
        Serveurs.maintenance = true;
        Serveurs.message = "ただいまメンテナンス中です（18時まで）";
        Compte.demarrer(a);
        voir("18時まで");
        fermer();
        // After the maintenance message is closed, 5 s pass with no dialog at all, so no
        // registration invite appears.
        Ecran.laisser(5000);
        assertEquals("", dialogue());
    }

    @Test
    public void unNomRefuseEstRedemandeEtLeNomPrisRefuseParLeServeur() throws Exception {
        int id = compte("プレイヤー", false);
        autre("ミコ", true);
        Compte.synchroniser(a, true);
        voir("表示される名前を決めてください");
        saisir("ミコ");
        Ecran.toucher(a, "決定");
        // This name was taken by autre above, so the server refuses it.
        voir("すでに使われています");
        fermer();
        Compte.synchroniser(a, false);
        voir("表示される名前を決めてください");
        saisir("ヒメ");
        Ecran.toucher(a, "決定");
        // The new name must reach all three places: the server record, the game through Bridge,
        // and the local setting.
        assertTrue(Ecran.attendre(() -> "ヒメ".equals(Serveurs.joueur(id).pseudo)));
        assertTrue(Ecran.attendre(() -> Bridge.RECUS.contains("nom_joueur ヒメ")));
        assertEquals("ヒメ", Reseau.pseudo());
    }

    // ----- Inscription, code, connexion, deconnexion, suppression -----

    @Test
    public void inscriptionCodeConnexionAilleursRestaurationEtConfirmation() throws Exception {
        Compte.inscrire(a);
        voir("アカウントを作成します");
        saisir("ゆう");
        Ecran.toucher(a, "登録する");
        voir("登録完了");
        int id = Reseau.id();
        assertTrue(dialogue().contains("あなたのID：" + id));
        assertTrue(Serveurs.joueur(id).pseudoChoisi);
        fermer();
        voir("ログインボーナス");
        fermer();
        // Le code : la sauvegarde part d'abord.
        Compte.ouvrirInfo(a);
        voir("インフォメーション");
        Ecran.toucher(a, "引き継ぎコード発行");
        voir("有効期限");
        // Asking for a code first uploads the save, so the server record holds it once the code is
        // shown.
        assertTrue(Serveurs.joueur(id).sauvegarde != null);
        String code = Serveurs.joueur(id).code;
        fermer();
        // Un autre appareil : rien de retenu, sa propre partie.
        a.getSharedPreferences(Reseau.PREFS, Context.MODE_PRIVATE).edit().clear().commit();
        new File(a.getFilesDir(), "data10").delete();
        Compte.transferer(a);
        voir("引き継ぎコード");
        // The code is typed with a dash after its eighth character and still accepted. The later
        // 15-character case shows that dashes are not counted toward the 16 characters.
        saisir(String.valueOf(id), code.substring(0, 8) + "-" + code.substring(8));
        Ecran.toucher(a, "ログイン");
        voir("よろしいですか");
        Ecran.toucher(a, "引き継ぐ");
        voir("データ引き継ぎ完了");
        assertTrue(Sauvegarde.lireTexte(new File(a.getFilesDir(), "data10")).contains("\"user_card_id\":2"));
        assertEquals("2", Reseau.reglage("restauration"));
        Ecran.toucher(a, "OK");
        // Pressing OK kills the process so the app restarts, and ShadowProcess records that kill.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Relance : la pose est verifiee puis confirmee au serveur.
        Accueil.fermerDialogue();
        // Only these two flags are reset, as a relaunch in a fresh process would have them.
        poser(Compte.class, "demarre", "connexionVue");
        Compte.demarrer(a);
        // The restore marker is cleared once the server confirms it, and the account stays the
        // transferred one.
        assertTrue(Ecran.attendre(() -> Reseau.reglage("restauration").isEmpty()));
        assertEquals(id, Reseau.idCompte());
    }

    @Test
    public void deconnexionDonneUnCodePuisEffaceEtRelance() throws Exception {
        int id = compte("ゆう", true);
        Compte.menuTitre(a);
        Ecran.toucher(a, "ログアウト");
        voir("ログアウトします");
        Ecran.toucher(a, "ログアウト");
        voir("ログアウトしました");
        // The logout dialog shows the start of the account's code.
        assertTrue(dialogue().contains(Serveurs.joueur(id).code.substring(0, 4)));
        assertFalse(Reseau.aCompte());
        // The device no longer holds a session but keeps the id. Meanwhile the server token is
        // gone, the erase flag file exists and uploads are blocked.
        assertEquals(id, Reseau.id());
        assertNull(Serveurs.joueur(id).jeton);
        assertTrue(Watermark.drapeauEffacer(a).exists());
        assertTrue(Sauvegarde.bloquee);
        Ecran.toucher(a, "閉じる");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void suppressionDuCompte() throws Exception {
        int id = compte("ゆう", true);
        Compte.ouvrirInfo(a);
        Ecran.toucher(a, "アカウント削除");
        voir("取り消せません");
        Ecran.toucher(a, "削除する");
        voir("削除完了");
        assertTrue(Serveurs.joueur(id).supprime);
        assertEquals(0, Reseau.id());
        assertTrue(Watermark.drapeauEffacer(a).exists());
        Ecran.toucher(a, "OK");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void unCodeRefuseMontreLErreurSansRienChanger() throws Exception {
        int id = autre("ゆう", true);
        Compte.transferer(a);
        // Sixteen letters in dashed groups form a valid shape, so this is refused by the server
        // and not on the device.
        saisir(String.valueOf(id), "ABCD-EFGH-JKMN-PQRS");
        Ecran.toucher(a, "ログイン");
        Ecran.toucher(a, "引き継ぐ");
        voir("引き継ぎコードが正しくありません");
        assertFalse(Reseau.aCompte());
        // A failed transfer leaves no sign-in marked as in progress.
        assertFalse(Reseau.connexionEnCours);
        // 15 caracteres : refuse sur l'appareil, le dialogue reste.
        fermer();
        Compte.transferer(a);
        // Fifteen letters are refused on the device with a toast, and no server call is made.
        saisir(String.valueOf(id), "ABCD-EFGH-JKMN-PQR");
        Ecran.toucher(a, "ログイン");
        assertEquals("IDと16文字の引き継ぎコードを入力してください", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pasDeCodeSansSauvegardeEnvoyee() throws Exception {
        int id = compte("ゆう", true);
        // Without data10 the upload fails, so no code is issued.
        new File(a.getFilesDir(), "data10").delete();
        Compte.ouvrirInfo(a);
        Ecran.toucher(a, "引き継ぎコード発行");
        voir("ゲームデータをサーバーに送信できませんでした（data10）");
        assertNull(Serveurs.joueur(id).code);
    }

    @Test
    public void compteSansSauvegardeSurLeServeurAbandonneLaConnexion() throws Exception {
        int id = compte("ゆう", true);
        String code = Reseau.appelerJson("compte/code", new JSONObject()).getString("code");
        // The device forgets the account while data10 stays, and the server has no save for this
        // account.
        Reseau.oublierTout();
        Compte.transferer(a);
        saisir(String.valueOf(id), code);
        Ecran.toucher(a, "ログイン");
        Ecran.toucher(a, "引き継ぐ");
        voir("サーバーにこのアカウントのゲームデータがありません");
        assertFalse(Reseau.aCompte());
        // The local save is left unchanged after the refused sign-in.
        assertTrue(Sauvegarde.lireTexte(new File(a.getFilesDir(), "data10")).contains("card_list"));
        // au demarrage suivant, le nom de l'autre compte n'est pas donne au jeu
        Bridge.RECUS.clear();
        Compte.demarrer(a);
        AccueilTest.pas(0);
        assertFalse(Bridge.RECUS.contains("nom_joueur ゆう"));
    }

    // ----- Fenetres d'information et avis -----

    @Test
    public void informationNotesEtLienDeLaChat() throws Exception {
        compte("ゆう", true);
        Reseau.appelerJson("sync", new JSONObject()); // le bonus du jour est deja pris
        Reseau.retenir("message", "イベント開催中");
        Compte.ouvrirInfo(a);
        voir("イベント開催中");
        Ecran.toucher(a, "更新情報を見る ＞");
        voir("ガチャの追加");
        assertTrue(dialogue().contains("Ver.2.3.1"));
        fermer();
        // Even with the stored link emptied, the chat dialog opens a fixed address, so the app
        // falls back to its own link.
        Reseau.retenir("discord", "");
        Compte.ouvrirChat(a);
        voir("Discordサーバーを開きます");
        Ecran.toucher(a, "開く");
        Intent vue = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("https://discord.gg/evvera-exemple", vue.getDataString());
    }

    @Test
    public void compteRequisMeneALInscription() throws Exception {
        Compte.compteRequis(a, "ギルド");
        voir("ギルドを利用するには");
        Ecran.toucher(a, "ログイン");
        voir("引き継ぎコード");
    }

    @Test
    public void horsLigneAuDemarrage() throws Exception {
        compte("ゆう", true);
        // The server host is made unreachable, so startup shows the network error and Reseau.etat
        // reports 1.
        Serveurs.INJOIGNABLES.add("serveur.example");
        Compte.demarrer(a);
        voir("通信エラー");
        assertEquals(1, Reseau.etat());
    }

    @Test
    public void suspensionMontreLeMotifEtArreteLesEnvois() throws Exception {
        int id = compte("ゆう", true);
        Serveurs.suspendre(id, "規約違反のため停止しました");
        Compte.synchroniser(a, true);
        voir("規約違反のため停止しました");
        assertTrue(Reseau.suspendu);
        // After a suspension an upload attempt leaves the server save empty, even after 1 s.
        Sauvegarde.envoyer(a);
        Ecran.laisser(1000);
        assertNull(Serveurs.joueur(id).sauvegarde);
    }

    @Test
    public void compteOuvertAilleursPrevientEtRelance() throws Exception {
        int id = compte("ゆう", true);
        String code = Reseau.appelerJson("compte/code", new JSONObject()).getString("code");
        // The transfer goes straight through the server API, as if done from another device.
        assertTrue(Reseau.appelerJson("compte/transferer",
                new JSONObject().put("id", id).put("code", code)).optBoolean("ok"));
        Compte.synchroniser(a, true);
        voir("別の端末に引き継がれました");
        assertTrue(dialogue().contains("ID：" + id));
        // The local id drops to 0 and the erase flag is set before the restart.
        assertEquals(0, Reseau.id());
        assertTrue(Watermark.drapeauEffacer(a).exists());
        Ecran.toucher(a, "OK");
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void sessionPerdueInviteASeReconnecter() throws Exception {
        int id = compte("ゆう", true);
        // The server drops the session behind the app's back. The app keeps its id but flags the
        // session as lost.
        Reseau.appelerJson("compte/deconnecter", new JSONObject());
        Compte.synchroniser(a, true);
        voir("ログインの有効期限が切れたか");
        assertTrue(Reseau.sessionPerdue);
        assertEquals(id, Reseau.id());
    }

    @Test
    public void unTransfertPendantUneConnexionNEffaceRien() throws Exception {
        int id = compte("ゆう", true);
        String code = Reseau.appelerJson("compte/code", new JSONObject()).getString("code");
        Reseau.appelerJson("compte/transferer", new JSONObject().put("id", id).put("code", code));
        // While a sign-in is under way, a "transfere" error is returned to the caller, but no
        // transfer flag is set and the stored account is kept.
        Reseau.connexionEnCours = true;
        assertEquals("transfere", Reseau.appelerJson("ping", new JSONObject()).optString("erreur"));
        assertFalse(Reseau.transfere);
        assertEquals(id, Reseau.idCompte());
    }
}
