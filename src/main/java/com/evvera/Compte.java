/*
 * Runs the player account features of the game shell: sign-up with only a nickname, sign-in with
 * an ID and a one-time transfer code that replaces the device's game with the account's server
 * save, sign-out, deletion, and server news, update notes, login bonuses and special titles. Every
 * member is static and shares flags such as occupe, so one account action runs at a time, and each
 * notice is shown once per app session. Server calls run on worker threads and hand their JSON
 * back to the UI thread through Accueil.UI. Pop-ups are queued in fileMessages and shown only
 * while libre() holds. A restore spans launches: the "restauration" setting moves from "1"
 * (download and apply) to "2" (check the card count, then confirm to the server) and is cleared
 * once the server acknowledges.
 */
package com.evvera;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

// Systeme des comptes : inscription, connexion par code (transfert des
// donnees). Seul le pseudo est demande, jamais de donnee personnelle.
//
// Sur la page titre et sur la page d'accueil, les fenetres s'empilent et
// attendent que rien d'autre ne soit affiche.
final class Compte {

    private Compte() {
    }

    /**
     * PING_MS is the interval of the repeating presence timer started in demarrer; PING_MIN is the
     * shortest gap between two real pings, so pingAccueil calls between timer ticks cannot send
     * more than one ping every 15 seconds.
     */
    private static final long PING_MS = 60_000L;
    private static final long PING_MIN = 15_000L;
    /**
     * Nicknames refused by pseudoRefuse, compared ignoring case, so a player cannot keep one of
     * these placeholder names as the name other players see.
     */
    private static final String[] NOMS_PAR_DEFAUT = { "プレイヤー", "portail.example", "player", "ゲスト" };

    // Couleurs des textes.
    private static final int ROUGE = 0xFFC8102E;
    private static final int BRUN = 0xFF3E3150;
    private static final int GRIS = 0xFF333333;
    private static final int GRIS_CLAIR = 0xFF777777;

    /**
     * Queue of keys for windows that wait to be shown; only the key at index 0 may open, so queued
     * notices appear one after another in the order they were asked for. A key already in the
     * queue is not added again.
     */
    private static final ArrayList<String> fileMessages = new ArrayList<>();
    /**
     * Last input field that got focus through saisie, kept so cacherClavier can hide the soft
     * keyboard when a dialog closes.
     */
    private static View focusClavier;
    private static FrameLayout attente;

    // Vrai quand une action impliquant le serveur est en cours (pour interdire
    // de lancer une deuxieme action de compte avant la fin de la premiere).
    private static boolean occupe;
    // Vrai quand l'avis de suspension a deja ete affiche.
    private static boolean suspensionVue;
    // Vrai quand la fenetre de transfert (ou de suppression) a deja ete affichee.
    private static boolean transfertMontre;
    // Vrai quand l'invitation a un compte a deja ete affichee : un seul passage
    // par session d'appli
    private static boolean invitationVue;
    // Vrai quand la demande de pseudo a deja ete faite : un seul passage.
    private static boolean pseudoDemande;
    // - connexionVue : verification du serveur deja lancee
    // - horsLigneVu : l'alerte hors-ligne est montree une seule fois
    // - notesEnCours : un seul appel "notes" a la fois
    private static boolean connexionVue;
    private static boolean horsLigneVu;
    private static boolean notesEnCours;

    /**
     * Shared close action for every "close" or "back" link: it hides the keyboard before closing
     * the dialog, which a bare Accueil.fermerDialogue would not do.
     */
    private static final Runnable FERMER = new Runnable() {
        @Override
        public void run() {
            fermer();
        }
    };

    /**
     * Reseau.init runs on every call, but the rest runs once per process thanks to demarre. Four
     * seconds later one startup path is chosen from the saved restore state and the account, and a
     * presence timer is armed that reposts itself every PING_MS for the life of the process.
     */
    static void demarrer(final Activity activity) {
        Reseau.init(activity);
        if (demarre)
            return;
        demarre = true;
        appliquerNom();
        Accueil.UI.postDelayed(new Runnable() {
            @Override
            public void run() {
                connexionVue = true;
                // "1" means a transfer was accepted but its save is not yet applied, so the
                // download is retried; "2" means the save was applied on the previous launch and
                // must be checked before confirming; any other value with an account leads to a
                // normal sync, and without an account only the server state is checked, which may
                // invite the player to sign up.
                String restauration = Reseau.reglage("restauration");
                if (Reseau.aCompte() && "1".equals(restauration))
                    recupererDonnees(activity);
                else if (Reseau.aCompte() && "2".equals(restauration))
                    verifierPuisConfirmer(activity);
                else if (Reseau.aCompte())
                    synchroniser(activity, true);
                else
                    verifierServeur(activity, true);
            }
        }, 4000);
        // The runnable reposts itself, so after the first tick ping() is tried every PING_MS;
        // ping() itself decides whether anything is sent.
        Accueil.UI.postDelayed(new Runnable() {
            @Override
            public void run() {
                ping();
                Accueil.UI.postDelayed(this, PING_MS);
            }
        }, PING_MS);
    }

    private static boolean demarre;
    /**
     * Uptime of the last ping sent; volatile because it is read and written from whichever thread
     * calls ping. It starts at 0, so the first check compares the boot-relative uptime against
     * PING_MIN.
     */
    private static volatile long dernierPing;

    // Presence : au plus un ping toutes les PING_MIN ms, seulement avec un compte non suspendu.
    private static void ping() {
        long maintenant = SystemClock.uptimeMillis();
        if (!Reseau.aCompte() || Reseau.suspendu || maintenant - dernierPing < PING_MIN)
            return;
        dernierPing = maintenant;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Reseau.appeler("ping", "{}");
            }
        }, "evvera-ping").start();
    }

    // Ping, seulement si demarrer() a deja ete appele.
    static void pingAccueil() {
        if (demarre)
            ping();
    }

    // Extrait le JSON qui suit "PROFIL " dans la reponse, jusqu'a la fin de ligne.
    private static JSONObject lireProfil(String rendu) {
        if (rendu == null)
            return null;
        int marque = rendu.indexOf("PROFIL ");
        if (marque < 0)
            return null;
        // Seven is the length of "PROFIL " including the space, so parsing starts right after the
        // marker.
        int debut = marque + 7;
        String suite = rendu.substring(debut);
        int fin = suite.indexOf('\n');
        String json = fin >= 0 ? suite.substring(0, fin) : suite;
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    interface Profil {
        void recu(JSONObject profil);
    }

    interface Choix {
        void choisi(String valeur);
    }

    /**
     * Asks the game for its profile through the "profil" command and hands the parsed object, or
     * null when it could not be read, to suite.
     */
    private static void profil(final Profil suite) {
        Accueil.commande("profil", new Accueil.Resultat() {
            @Override
            public void recu(String resultat) {
                suite.recu(lireProfil(resultat));
            }
        });
    }

    interface Reponse {
        void recue(JSONObject resultat);
    }

    // Appel serveur hors du thread UI ; la suite s'execute sur le thread UI.
    private static void appel(final String route, final JSONObject corps, final Reponse suite) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final JSONObject reponse = Reseau.appelerJson(route, corps);
                Accueil.UI.post(new Runnable() {
                    @Override
                    public void run() {
                        suite.recue(reponse);
                    }
                });
            }
        }, "evvera-compte").start();
    }

    // Avec un compte : synchronise le profil avec le serveur.
    static void synchroniser(final Activity activity, final boolean auLancement) {
        profil(new Profil() {
            @Override
            public void recu(JSONObject profil) {
                JSONObject corps = profil != null ? profil : new JSONObject();
                try {
                    // The app version travels in the same body; a failure to add it is ignored and
                    // the sync goes ahead without it.
                    corps.put("version", "2.3.1");
                } catch (Exception ignore) {
                }
                appel("sync", corps, new Reponse() {
                    @Override
                    public void recue(JSONObject resultat) {
                        apresSynchro(activity, resultat, auLancement);
                    }
                });
            }
        });
    }

    /**
     * Success stores the server nickname, refreshes server info, may toast friend requests and
     * presents, then handles the nickname, titles, login bonus and starts Sauvegarde. Failures are
     * tested in a fixed order: a suspension first, then a lost session which reopens the sign-in
     * invitation, then maintenance, and at startup only a network error.
     */
    private static void apresSynchro(final Activity activity, JSONObject reponse, boolean auLancement) {
        if (reponse.optBoolean("ok", false)) {
            JSONObject profil = reponse.optJSONObject("profil");
            if (profil != null)
                Reseau.retenir("pseudo", profil.optString("pseudo", ""));
            infosServeur(activity, reponse.optJSONObject("serveur"));
            JSONArray demandes = reponse.optJSONArray("demandes_recues");
            if (auLancement && demandes != null && demandes.length() > 0)
                Toast.makeText(activity, "フレンド申請が" + demandes.length() + "件届いています", Toast.LENGTH_LONG).show();
            if (auLancement && reponse.optInt("mails", 0) > 0)
                Toast.makeText(activity, "プレゼントが" + reponse.optInt("mails", 0) + "件届いています",
                        Toast.LENGTH_LONG).show();
            Downloader.log("compte : synchronise (ID " + Reseau.id() + ")");
            // Pseudo pas encore confirme par le serveur : confirmer le nom deja
            // connu, ou le demander.
            if (reponse.has("pseudo_choisi") && reponse.optInt("pseudo_choisi", 1) == 0) {
                String actuel = profil != null ? profil.optString("pseudo", "") : Reseau.pseudo();
                if (pseudoRefuse(actuel.trim()) == null)
                    confirmerPseudo(actuel.trim());
                else
                    demanderPseudo(activity);
            }
            // Titles and bonuses come after the nickname step, and Sauvegarde.demarrer is called
            // only on a successful sync.
            titresSpeciaux(reponse.optJSONArray("titres_speciaux"));
            bonusConnexion(activity, reponse.optJSONArray("bonus"));
            Sauvegarde.demarrer(activity);
        } else if ("suspendu".equals(reponse.optString("erreur", ""))) {
            montrerSuspension(activity);
        } else if (Reseau.sessionPerdue) {
            // Le serveur ne reconnait plus ce jeton : il faut se reconnecter.
            invitation(activity, true);
        } else if ("maintenance".equals(reponse.optString("erreur", ""))) {
            nouvelle(activity, reponse.optString("message", ""));
        } else if (auLancement && "reseau".equals(reponse.optString("erreur", ""))) {
            horsLigne(activity);
        }
    }

    /**
     * Builds one message from the bonus list and queues it with unique false, so it is not
     * filtered by the remembered "message_vu" text and can show again on a later sync. An empty or
     * null list, or a list with no readable entries, shows nothing.
     */
    private static void bonusConnexion(Activity activity, JSONArray bonus) {
        if (bonus == null || bonus.length() == 0)
            return;
        StringBuilder texte = new StringBuilder();
        String titre = "ログインボーナス";
        for (int i = 0; i < bonus.length(); i++) {
            JSONObject ligne = bonus.optJSONObject(i);
            if (ligne == null)
                continue;
            String bloc = ligne.optString("titre", "ログインボーナス").trim();
            // With a single entry its own title replaces the window title; with several, each
            // non-default title becomes a 【heading】. For one entry {titre:"Event", jour:3,
            // total:7} the window is titled "Event" and the text reads 3日目（全7日）, then the closing
            // line; a total of 1 or less adds no count.
            if (bonus.length() == 1 && bloc.length() > 0)
                titre = bloc;
            else if (bloc.length() > 0 && !bloc.equals("ログインボーナス")) {
                texte.append("【").append(bloc).append("】\n");
            }
            texte.append(ligne.optInt("jour", 1)).append("日目");
            if (ligne.optInt("total", 0) > 1)
                texte.append("（全").append(ligne.optInt("total", 0)).append("日）");
            String note = ligne.optString("texte", "").trim();
            if (note.length() > 0)
                texte.append("\n").append(note);
            texte.append("\n\n");
        }
        if (texte.length() == 0)
            return;
        texte.append("プレゼントボックスに送りました。");
        Downloader.log("compte : bonus de connexion " + bonus.length() + " ("
                + texte.toString().replace('\n', ' ') + ")");
        quandLibre(activity, titre, texte.toString(), false);
    }

    // Transmet au jeu les titres speciaux au format reconnu ("-" s'il n'y en
    // a aucun). Les formes invalides sont ignorees.
    private static void titresSpeciaux(JSONArray ids) {
        if (ids == null)
            return;
        StringBuilder texte = new StringBuilder();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i, "");
            // Accepted: ST_ plus 2 to 12 capitals, ST_PVP_ plus a number from 1 to 9999, or
            // ST_RAID_ plus such a number and a rank from 1 to 4. For
            // ["ST_ABC","st_abc","ST_PVP_0","ST_RAID_12_4"] the value is "ST_ABC,ST_RAID_12_4".
            if (!id.matches("ST_[A-Z]{2,12}|ST_PVP_[1-9][0-9]{0,3}|ST_RAID_[1-9][0-9]{0,3}_[1-4]"))
                continue;
            if (texte.length() > 0)
                texte.append(",");
            texte.append(id);
        }
        final String valeur = texte.length() > 0 ? texte.toString() : "-";
        String connue = Reseau.reglage("titres_speciaux");
        // "-" is not sent when nothing was stored before or "-" was already stored, so a player
        // without titles does not trigger a game command on every sync.
        if (valeur.equals("-")
                && (connue == null || connue.length() == 0 || connue.equals("-")))
            return;
        // Retenu seulement si le jeu a accepte la commande.
        Accueil.commande("titres_speciaux " + valeur, new Accueil.Resultat() {
            @Override
            public void recu(String resultat) {
                // A reply with "pas pretes" means the game was not ready; the value is then not
                // stored, so the next sync sends it again.
                if (resultat != null && resultat.startsWith("titres_speciaux :")
                        && !resultat.contains("pas pretes"))
                    Reseau.retenir("titres_speciaux", valeur);
            }
        });
    }

    // Discord/saison/notes + message : appelé depuis /etat ET depuis /sync.
    private static void infosServeur(Activity activity, JSONObject serveur) {
        if (serveur == null)
            return;
        String discord = serveur.optString("discord", "");
        Reseau.retenir("discord", discordValide(discord) ? discord : "");
        Saison.retenir(serveur.optJSONObject("saison"));
        String message = serveur.optString("message", "");
        Reseau.retenir("message", message);
        nouvelle(activity, message);
        notesServeur(activity, serveur.optInt("notes", 0));
    }

    // Message du serveur, montre s'il n'a pas deja ete vu.
    private static void nouvelle(Activity activity, String message) {
        // An empty message or the last one already shown is skipped; quandLibre with unique on
        // also records "message_vu" when it is shown, so each distinct text is seen once.
        if (message.length() > 0 && !message.equals(Reseau.reglage("message_vu")))
            quandLibre(activity, "お知らせ", message);
    }

    // Etat du serveur ; sans compte, propose d'en ouvrir un si autoriserInvitation.
    private static void verifierServeur(final Activity activity, final boolean autoriserInvitation) {
        appel("etat", null, new Reponse() {
            @Override
            public void recue(JSONObject resultat) {
                if (!resultat.optBoolean("ok", false)) {
                    if (autoriserInvitation && "reseau".equals(resultat.optString("erreur", "")))
                        horsLigne(activity);
                    return;
                }
                infosServeur(activity, resultat);
                if (autoriserInvitation && !resultat.optBoolean("maintenance", false)) {
                    if (!Reseau.aCompte())
                        invitation(activity, Reseau.sessionPerdue);
                }
            }
        });
    }

    // Page titre : une seule verification du serveur par session.
    static void auTitre(Activity activity) {
        Reseau.init(activity);
        if (connexionVue)
            return;
        connexionVue = true;
        verifierServeur(activity, true);
    }

    /**
     * Shown at most once per process through horsLigneVu, even if the network fails again later;
     * unique is false because the text never changes.
     */
    private static void horsLigne(Activity activity) {
        if (horsLigneVu)
            return;
        horsLigneVu = true;
        Downloader.log("compte : serveur injoignable, fonctions en ligne indisponibles");
        quandLibre(activity, "通信エラー",
                "インターネットに接続されていないか、サーバーに接続できないため、次の機能はご利用いただけません。"
                        + "\n\n・演武大会・フレンド・チャット・ガチャ"
                        + "\n・アカウントの登録・ログイン"
                        + "\n・不具合報告の送信（接続が戻ると自動で送信されます）"
                        + "\n\nそれ以外は、このままゲームを遊べます。",
                false);
    }

    /**
     * Builds a dialog that says the named feature needs an account, offering sign-up or sign-in.
     * Nothing is shown when Accueil.cadre gives no frame.
     */
    static void compteRequis(final Activity activity, final String fonction) {
        LinearLayout box = Accueil.cadre(activity, fonction, unite(activity));
        if (box == null)
            return;
        TextView texte = txt(activity,
                fonction + "を利用するには、アカウントの登録（またはログイン）が必要です。"
                        + "\nメールアドレスなどの個人情報は必要ありません。", 23, GRIS, false);
        texte.setGravity(Gravity.CENTER);
        box.addView(texte, lp(activity, 560, -2, 0));
        box.addView(boutons(activity, 220, new String[] { "新規登録", "ログイン" }, new Runnable[] {
                new Runnable() {
                    public void run() {
                        Accueil.fermerDialogue();
                        inscrire(activity);
                    }
                },
                new Runnable() {
                    public void run() {
                        Accueil.fermerDialogue();
                        transferer(activity);
                    }
                } }), lp(activity, -1, -2, 24));
        box.addView(lien(activity, "閉じる", FERMER), lp(activity, 200, -2, 10));
        Accueil.montrerDialogue(activity, box);
    }

    static void attendreTitre(Activity activity, String texte) {
        attendre(activity, texte);
    }

    static void finAttenteTitre() {
        finAttente();
    }

    // Menu de la page titre : compte, donnees du jeu et support.
    static void menuTitre(final Activity activity) {
        Reseau.init(activity);
        LinearLayout box = Accueil.cadre(activity, "メニュー", unite(activity));
        if (box == null)
            return;

        box.addView(titre(activity, "アカウント"), lp(activity, 600, -2, 0));
        String ligne;
        if (Reseau.aCompte()) {
            String pseudo = Reseau.pseudo();
            ligne = "ログイン中　ID：" + Reseau.id() + (pseudo.length() > 0 ? "　" + pseudo : "");
        } else if (Reseau.id() > 0) {
            ligne = "ログアウト中（前回のID：" + Reseau.id() + "）";
        } else {
            ligne = "未登録（演武大会の対人戦・フレンドには登録が必要です）";
        }
        box.addView(txt(activity, ligne, 21, GRIS, false), lp(activity, 600, -2, 4));
        if (Reseau.aCompte()) {
            box.addView(boutons(activity, 240, new String[] { "引き継ぎコード発行", "ログアウト" }, new Runnable[] {
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            emettreCode(activity);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            deconnecter(activity);
                        }
                    } }), lp(activity, -1, -2, 10));
        } else {
            box.addView(boutons(activity, 240, new String[] { "ログイン", "新規登録" }, new Runnable[] {
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            transferer(activity);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            inscrire(activity);
                        }
                    } }), lp(activity, -1, -2, 10));
        }

        box.addView(titre(activity, "ゲームデータ"), lp(activity, 600, -2, 14));
        box.addView(boutons(activity, 240, new String[] { "キャッシュクリア", "データ再ダウンロード" }, new Runnable[] {
                new Runnable() {
                    public void run() {
                        Accueil.fermerDialogue();
                        confirmer(activity, "キャッシュクリア",
                                "一時データ（キャッシュ）を削除して、ゲームを再起動します。"
                                        + "\n画面が表示されない・読み込みが終わらないときにお試しください。"
                                        + "\n（セーブデータは消えません）",
                                "削除する", new Runnable() {
                                    public void run() {
                                        Titre.viderCache(activity);
                                    }
                                });
                    }
                },
                new Runnable() {
                    public void run() {
                        Accueil.fermerDialogue();
                        confirmer(activity, "データ再ダウンロード",
                                "ゲームデータ（" + Titre.tailleObb() + "）を削除して、もう一度ダウンロードします。"
                                        + "\nキャッシュクリアで直らないときにお試しください。"
                                        + "\nWi-Fiでのご利用をおすすめします。（セーブデータは消えません）",
                                "再ダウンロード", new Runnable() {
                                    public void run() {
                                        Titre.retelecharger(activity);
                                    }
                                });
                    }
                } }), lp(activity, -1, -2, 10));
        // The official-data import and the reset entry are offered only while no account is
        // active.
        if (!Reseau.aCompte()) {
            box.addView(boutons(activity, 300, new String[] { "公式版データ引き継ぎ" }, new Runnable[] {
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            importerOfficiel(activity);
                        }
                    } }), lp(activity, -1, -2, 10));
            TextView initialiser = txt(activity, "データ初期化", 19, GRIS_CLAIR, false);
            initialiser.setGravity(Gravity.CENTER);
            initialiser.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Accueil.fermerDialogue();
                    initialiser(activity);
                }
            });
            box.addView(initialiser, lp(activity, 300, -2, 10));
        }

        box.addView(titre(activity, "サポート"), lp(activity, 600, -2, 14));
        box.addView(boutons(activity, 240, new String[] { "不具合報告" }, new Runnable[] {
                new Runnable() {
                    public void run() {
                        Accueil.fermerDialogue();
                        Rapport.ouvrir(activity);
                    }
                } }), lp(activity, -1, -2, 10));
        TextView version = txt(activity, "バージョン 2.3.1", 17, GRIS_CLAIR, false);
        version.setGravity(Gravity.CENTER);
        box.addView(version, lp(activity, 300, -2, 10));

        box.addView(lien(activity, "閉じる", FERMER), lp(activity, 200, -2, 2));
        Accueil.montrerDialogue(activity, box);
    }

    // Deconnexion : envoie la sauvegarde, emet un code de reconnexion, puis
    // efface les donnees du jeu a la relance.
    private static void deconnecter(final Activity activity) {
        if (occupe || !Reseau.aCompte())
            return;
        final int id = Reseau.id();
        confirmer(activity, "ログアウト",
                "この端末をアカウント（ID：" + id + "）からログアウトします。\n"
                        + "この端末のゲームデータは削除され、ゲームが再起動します（再ログインで戻ります）。"
                        + "\n再ログイン用の「引き継ぎコード」を発行して表示しますので、必ず控えてください。",
                "ログアウト", new Runnable() {
                    public void run() {
                        envoyerAvantCode(activity, "la deconnexion", new Runnable() {
                            public void run() {
                                deconnecterMaintenant(activity, id);
                            }
                        });
                    }
                });
    }

    /**
     * A code is issued first, because signing out without one would leave no way back; if issuing
     * fails, the player is still signed in and told so. Only after a code exists is the server
     * sign-out called, then the local data is marked for erasure, the token forgotten and the code
     * shown; closing it relaunches the app.
     */
    private static void deconnecterMaintenant(final Activity activity, final int id) {
        attendre(activity, "ログアウトしています…");
        appel("compte/code", new JSONObject(), new Reponse() {
            public void recue(JSONObject code) {
                if (!code.optBoolean("ok", false)) {
                    finAttente();
                    Accueil.fenetre(activity, "エラー", message(code) + "\n（ログアウトしていません）");
                    return;
                }
                appel("compte/deconnecter", new JSONObject(), new Reponse() {
                    public void recue(JSONObject reponse) {
                        finAttente();
                        // Sauvegarde.bloquee is raised here, as in every path in this class that
                        // wipes or replaces the game data.
                        Sauvegarde.bloquee = true;
                        Watermark.demanderEffacement(activity);
                        Reseau.oublierJeton();
                        Downloader.log("compte : deconnecte (ID " + id
                                + "), donnees du jeu effacees a la relance");
                        montrerCode(activity, "ログアウトしました", code,
                                "・再ログインは、タイトル画面の「メニュー」→「ログイン」で、\n"
                                        + "　IDとこのコードを入力してください。"
                                        + "\n・閉じると、この端末のゲームデータを削除して、ゲームを再起動します。"
                                        + "\n・コードは他人に教えないでください。",
                                new Runnable() {
                                    public void run() {
                                        Relance.relancer(activity);
                                    }
                                });
                    }
                });
            }
        });
    }

    // Fenetre d'information montree quand rien d'autre n'est affiche ; avec
    // unique, un meme message n'est montre qu'une fois.
    private static void quandLibre(Activity activity, String titre, String message) {
        // Short form with unique set, so a text already recorded as "message_vu" is not shown
        // again.
        quandLibre(activity, titre, message, true);
    }

    /**
     * The queue key joins title and message, so the same text under two titles waits twice, while
     * a second request with the same pair is dropped. When the activity is finishing the key is
     * removed so it cannot block later windows.
     */
    private static void quandLibre(final Activity activity, final String titre, final String message,
            boolean unique) {
        final String cle = titre + "\n" + message;
        if (fileMessages.contains(cle))
            return;
        fileMessages.add(cle);
        Accueil.UI.post(new Runnable() {
            public void run() {
                if (activity.isFinishing()) {
                    fileMessages.remove(cle);
                    return;
                }
                // Only the oldest queued key may show, and only when libre() holds. With unique
                // set, a message equal to "message_vu" is dropped without a window, and the text
                // is recorded before the window opens.
                if (fileMessages.indexOf(cle) == 0 && libre()) {
                    fileMessages.remove(cle);
                    if (!unique || !message.equals(Reseau.reglage("message_vu"))) {
                        if (unique) {
                            Reseau.retenir("message_vu", message);
                        }
                        Accueil.fenetre(activity, titre, message);
                    }
                } else {
                    // Retries every 2 s for server messages and every 0.7 s for one-off alerts, so
                    // a bonus or offline notice follows soon after the screen frees.
                    Accueil.UI.postDelayed(this, unique ? 2000 : 700);
                }
            }
        });
    }

    /**
     * Like quandLibre, but the caller builds the window itself in montrer, polled every 1.5 s; the
     * key only serves to queue and drop duplicates.
     */
    private static void quandLibreFaire(final Activity activity, final String cle, final Runnable montrer) {
        if (fileMessages.contains(cle))
            return;
        fileMessages.add(cle);
        Accueil.UI.post(new Runnable() {
            public void run() {
                if (activity.isFinishing()) {
                    fileMessages.remove(cle);
                    return;
                }
                if (fileMessages.indexOf(cle) == 0 && libre()) {
                    fileMessages.remove(cle);
                    montrer.run();
                } else {
                    Accueil.UI.postDelayed(this, 1500);
                }
            }
        });
    }

    /**
     * Windows may open on the home screen or when Titre reports the title page free.
     */
    private static boolean libre() {
        return Accueil.surAccueil() || Titre.libre();
    }

    private static float unite(Activity activity) {
        return Accueil.unite(activity);
    }

    // Texte dont la taille est donnee en unites de l'ecran.
    private static TextView txt(Activity activity, String s, float taille, int couleur, boolean gras) {
        TextView v = Accueil.texte(activity, s, 0, couleur, gras);
        v.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille * unite(activity));
        v.setLineSpacing(4 * unite(activity), 1.0f);
        return v;
    }

    private static TextView titre(Activity activity, String s) {
        return txt(activity, "■ " + s, 22, BRUN, true);
    }

    /**
     * Sizes are in screen units scaled by unite(); negative values pass through unscaled as
     * MATCH_PARENT (-1) or WRAP_CONTENT (-2). With unite 1.5, lp(a, 560, -2, 10) gives 840 px
     * wide, wrap-content high, and a 15 px top margin.
     */
    private static LinearLayout.LayoutParams lp(Activity activity, float w, float h, float haut) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                (int) (w < 0 ? w : w * unite(activity)), (int) (h < 0 ? h : h * unite(activity)));
        p.topMargin = (int) (haut * unite(activity));
        return p;
    }

    /**
     * One centred row of red buttons, each largeur by 60 units and 16 units apart; noms and
     * actions must have the same length, since actions[i] is read for each name. Labels over seven
     * characters drop from 24 to 20 units to fit.
     */
    private static LinearLayout boutons(Activity activity, float largeur, String[] noms, Runnable[] actions) {
        LinearLayout ligne = new LinearLayout(activity);
        ligne.setOrientation(LinearLayout.HORIZONTAL);
        ligne.setGravity(Gravity.CENTER);
        for (int i = 0; i < noms.length; i++) {
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                    (int) (largeur * unite(activity)), (int) (60 * unite(activity)));
            if (i > 0)
                p.leftMargin = (int) (16 * unite(activity));
            FrameLayout b = Accueil.boutonRouge(activity, noms[i], unite(activity), actions[i]);
            ((TextView) b.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    (noms[i].length() > 7 ? 20 : 24) * unite(activity));
            ligne.addView(b, p);
        }
        return ligne;
    }

    private static TextView lien(Activity activity, String s, final Runnable action) {
        TextView t = txt(activity, s, 24, BRUN, true);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, (int) (8 * unite(activity)), 0, (int) (4 * unite(activity)));
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                action.run();
            }
        });
        return t;
    }

    private static void fermer() {
        cacherClavier();
        Accueil.fermerDialogue();
    }

    /**
     * The field reference is cleared before hiding, so a second call does nothing; without a
     * focused field since the last close, no keyboard call is made.
     */
    private static void cacherClavier() {
        View vue = focusClavier;
        focusClavier = null;
        if (vue == null)
            return;
        InputMethodManager imm = (InputMethodManager) vue.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(vue.getWindowToken(), 0);
    }

    /**
     * Single-line field with a length filter of longueur characters; nombre chooses a digit
     * keyboard, otherwise capitals without suggestions. The focus listener feeds focusClavier so
     * closing a dialog can hide the keyboard.
     */
    private static EditText saisie(final Activity activity, String indice, boolean nombre, int longueur) {
        EditText edit = new EditText(activity);
        edit.setHint(indice);
        edit.setSingleLine(true);
        edit.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * unite(activity));
        edit.setTextColor(0xFF222222);
        edit.setHintTextColor(0xFF9A9A9A);
        edit.setPadding((int) (14 * unite(activity)), (int) (8 * unite(activity)),
                (int) (14 * unite(activity)), (int) (8 * unite(activity)));
        GradientDrawable fond = new GradientDrawable();
        fond.setColor(0xFFFFFFFF);
        fond.setCornerRadius(6 * unite(activity));
        fond.setStroke(Math.max(1, (int) (2 * unite(activity))), 0xFFD8C79A);
        edit.setBackground(fond);
        edit.setInputType(nombre ? InputType.TYPE_CLASS_NUMBER
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS));
        edit.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        edit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(longueur) });
        edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean focus) {
                if (focus)
                    focusClavier = v;
            }
        });
        return edit;
    }

    /**
     * occupe is set before the frame is built and stays set even when no frame is available, until
     * finAttente runs; every action that starts with an occupe check refuses to run meanwhile.
     */
    private static void attendre(Activity activity, String texte) {
        occupe = true;
        LinearLayout box = Accueil.cadre(activity, "通信中", unite(activity));
        if (box == null)
            return;
        TextView message = txt(activity, texte, 24, GRIS, false);
        message.setGravity(Gravity.CENTER);
        box.addView(message, lp(activity, 420, -2, 4));
        Accueil.montrerDialogue(activity, box);
    }

    /**
     * Clears occupe and closes whatever dialog is open, so it must run before the caller opens its
     * result or error window.
     */
    private static void finAttente() {
        occupe = false;
        Accueil.fermerDialogue();
    }

    /**
     * Uses the server's "message" text, or a generic retry-later text when it is missing or empty.
     */
    private static String message(JSONObject resultat) {
        String msg = resultat.optString("message", "");
        if (msg.length() <= 0)
            msg = "サーバーでエラーが発生しました。時間をおいてお試しください。";
        return msg;
    }

    /**
     * The action button closes this dialog before running suite, so suite is free to open its own
     * dialog; the back link only closes.
     */
    private static void confirmer(Activity activity, String titre, String texte, String bouton, final Runnable suite) {
        LinearLayout box = Accueil.cadre(activity, titre, unite(activity));
        if (box == null)
            return;
        TextView message = txt(activity, texte, 23, GRIS, false);
        message.setGravity(Gravity.CENTER);
        box.addView(message, lp(activity, 500, -2, 0));
        box.addView(boutons(activity, 220, new String[] { bouton }, new Runnable[] { new Runnable() {
            public void run() {
                Accueil.fermerDialogue();
                suite.run();
            }
        } }), lp(activity, -1, -2, 22));
        box.addView(lien(activity, "戻る", FERMER), lp(activity, 200, -2, 10));
        Accueil.montrerDialogue(activity, box);
    }

    private static void copier(Activity activity, String texte) {
        ClipboardManager presse = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (presse != null) {
            presse.setPrimaryClip(ClipData.newPlainText("tojinomiko", texte));
            Toast.makeText(activity, "コピーしました", Toast.LENGTH_SHORT).show();
        }
    }

    // ----- Invitation -----

    // Propose d'ouvrir un compte ou de se connecter. Un seul passage par
    // session d'appli ; attend que rien d'autre ne soit affiche.
    static void invitation(final Activity activity, final boolean apresSession) {
        if (invitationVue || Reseau.aCompte())
            return;
        if (!libre() || !fileMessages.isEmpty()) {
            Accueil.UI.postDelayed(new Runnable() {
                public void run() {
                    if (!activity.isFinishing())
                        invitation(activity, apresSession);
                }
            }, 2000);
            return;
        }
        invitationVue = true;
        LinearLayout box = Accueil.cadre(activity, apresSession ? "ログイン" : "アカウント登録", unite(activity));
        if (box == null)
            return;
        TextView texte = txt(activity, apresSession
                ? "ログインの有効期限が切れたか、ほかの端末にアカウントが引き継がれました。"
                        + "\nこのアカウントを使うには、引き継ぎコードでもう一度「ログイン」してください。"
                : "オンライン機能（演武大会の対人戦・フレンド）を使うには、アカウントの登録が必要です。"
                        + "\nメールアドレスなどの個人情報は必要ありません。",
                23, GRIS, false);
        texte.setGravity(Gravity.CENTER);
        box.addView(texte, lp(activity, 560, -2, 0));
        box.addView(boutons(activity, 220, new String[] { "新規登録", "ログイン" }, new Runnable[] {
                new Runnable() {
                    public void run() {
                        Accueil.fermerDialogue();
                        inscrire(activity);
                    }
                },
                new Runnable() {
                    public void run() {
                        Accueil.fermerDialogue();
                        transferer(activity);
                    }
                } }), lp(activity, -1, -2, 24));
        box.addView(lien(activity, "あとで", FERMER), lp(activity, 200, -2, 10));
        TextView note = txt(activity, "あとから、タイトル画面の「メニュー」やホーム画面の i ボタンでも登録できます。",
                18, GRIS_CLAIR, false);
        note.setGravity(Gravity.CENTER);
        box.addView(note, lp(activity, 560, -2, 4));
        Accueil.montrerDialogue(activity, box);
    }

    // ----- Inscription : pseudo seulement -----

    static void inscrire(final Activity activity) {
        if (occupe)
            return;
        if (ancienneSauvegardeComplete(activity)) {
            proposerPartieNeuve(activity);
            return;
        }
        if (!Titre.affiche()) {
            profil(new Profil() {
                public void recu(JSONObject profil) {
                    inscrireNom(activity, profil != null ? profil.optString("pseudo", "") : "");
                }
            });
        } else {
            inscrireNom(activity, "");
        }
    }

    /**
     * The body marks the nickname as required and sends the device model, plus the stored
     * official-import origin when there is one, so the server can tie that import to the new
     * account.
     */
    private static void inscrireNom(final Activity activity, String defaut) {
        choisirPseudo(activity, "新規登録",
                "アカウントを作成します。"
                        + "\nほかのプレイヤーに表示される名前（プレイヤー名）を決めてください。"
                        + "\nゲーム内の名前もこの名前になります。（個人情報は登録されません）",
                defaut, "登録する", new Choix() {
                    public void choisi(final String nom) {
                        attendre(activity, "アカウントを作成しています…");
                        JSONObject corps = new JSONObject();
                        try {
                            corps.put("pseudo", nom).put("pseudo_obligatoire", true)
                                    .put("appareil", Build.MODEL);
                            String origine = Reseau.reglage("import_officiel");
                            if (origine.length() > 0)
                                corps.put("import_officiel", origine);
                        } catch (Exception ignore) {
                        }
                        appel("compte/inscrire", corps, new Reponse() {
                            public void recue(JSONObject resultat) {
                                finAttente();
                                // Success needs both ok and a non-empty token; an ok reply without
                                // a token is treated as an error and no account is stored.
                                if (!resultat.optBoolean("ok", false) || resultat.optString("jeton", "").length() == 0) {
                                    Accueil.fenetre(activity, "エラー", message(resultat));
                                    return;
                                }
                                Reseau.enregistrer(resultat.optInt("id", 0), resultat.optString("jeton", ""),
                                        resultat.optString("pseudo", nom));
                                // The name confirmed by the server, or the typed one, is queued
                                // for the game; it is applied right away only off the title page,
                                // where the game is running, and otherwise waits for appliquerNom
                                // at a later startup.
                                Reseau.retenir("nom_a_poser", resultat.optString("pseudo", nom));
                                // Import deja integre au compte.
                                Reseau.retenir("import_officiel", "");
                                if (!Titre.affiche())
                                    appliquerNom();
                                Accueil.fenetre(activity, "登録完了",
                                        "アカウントを作成しました。"
                                                + "\nあなたのID：" + resultat.optInt("id", 0)
                                                + "\n\n機種変更に備えて、タイトル画面の「メニュー」（またはホーム画面の i ボタン）から"
                                                + "\n「引き継ぎコード発行」でコードを控えておきましょう。");
                                if (!Titre.affiche())
                                    synchroniser(activity, false);
                            }
                        });
                    }
                });
    }

    // Contrôle du pseudo avant envoi au serveur : message d'erreur, ou null si accepte.
    private static String pseudoRefuse(String nom) {
        if (nom.length() == 0)
            return "プレイヤー名を入力してください。";
        if (nom.codePointCount(0, nom.length()) > 10)
            return "プレイヤー名は10文字以内にしてください。";
        for (int i = 0; i < nom.length(); i++) {
            char c = nom.charAt(i);
            if ("<>&\"'\\/`".indexOf(c) >= 0 || Character.isISOControl(c))
                return "使用できない文字が含まれています。（ < > & \" ' \\ / ` ）";
        }
        for (String refuse : NOMS_PAR_DEFAUT)
            if (refuse.equalsIgnoreCase(nom))
                return "この名前は使用できません。ほかの名前を入力してください。";
        return null;
    }

    /**
     * The OK button trims and checks the name with pseudoRefuse; on error the dialog stays open
     * with a toast, otherwise it closes and suite receives the name. A default that would be
     * refused is not prefilled.
     */
    private static void choisirPseudo(final Activity activity, String titre, String texte, String defaut,
            String bouton, final Choix suite) {
        LinearLayout box = Accueil.cadre(activity, titre, unite(activity));
        if (box == null)
            return;
        TextView message = txt(activity, texte, 21, GRIS, false);
        message.setGravity(Gravity.CENTER);
        box.addView(message, lp(activity, 580, -2, 0));
        final EditText edit = saisie(activity, "プレイヤー名（10文字まで）", false, 10);
        // Replaces the input type set by saisie to drop the forced capitals, so nicknames keep the
        // case the player types.
        edit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (defaut != null && defaut.length() > 0 && pseudoRefuse(defaut) == null)
            edit.setText(defaut);
        box.addView(edit, lp(activity, 420, -2, 16));
        box.addView(boutons(activity, 220, new String[] { bouton }, new Runnable[] { new Runnable() {
            public void run() {
                String nom = edit.getText().toString().trim();
                String erreur = pseudoRefuse(nom);
                if (erreur != null) {
                    Toast.makeText(activity, erreur, Toast.LENGTH_LONG).show();
                    return;
                }
                fermer();
                suite.choisi(nom);
            }
        } }), lp(activity, -1, -2, 20));
        box.addView(lien(activity, "戻る", FERMER), lp(activity, 200, -2, 8));
        Accueil.montrerDialogue(activity, box);
    }

    // Confirme au serveur le pseudo d'un compte encore non confirme.
    private static void confirmerPseudo(final String nom) {
        JSONObject corps = new JSONObject();
        try {
            corps.put("pseudo", nom);
        } catch (Exception ignore) {
        }
        appel("compte/pseudo", corps, new Reponse() {
            public void recue(JSONObject reponse) {
                Downloader.log("compte : プレイヤー名「" + nom + "」"
                        + (reponse.optBoolean("ok", false) ? " confirme"
                                : " pas confirme (" + reponse.optString("erreur", "?") + ")"));
            }
        });
    }

    // Compte sans pseudo valable : demander le nom ; une fois valide, le
    // poser aussi dans le jeu.
    private static void demanderPseudo(final Activity activity) {
        if (pseudoDemande)
            return;
        if (!libre() || !fileMessages.isEmpty()) {
            Accueil.UI.postDelayed(new Runnable() {
                public void run() {
                    if (!activity.isFinishing())
                        demanderPseudo(activity);
                }
            }, 2000);
            return;
        }
        pseudoDemande = true;
        choisirPseudo(activity, "プレイヤー名",
                "ほかのプレイヤー（演武大会・フレンド）に表示される名前を決めてください。"
                        + "\nゲーム内の名前もこの名前になります。",
                "", "決定", new Choix() {
                    public void choisi(final String nom) {
                        attendre(activity, "登録しています…");
                        JSONObject corps = new JSONObject();
                        try {
                            corps.put("pseudo", nom);
                        } catch (Exception ignore) {
                        }
                        appel("compte/pseudo", corps, new Reponse() {
                            public void recue(JSONObject resultat) {
                                finAttente();
                                if (!resultat.optBoolean("ok", false)) {
                                    Accueil.fenetre(activity, "エラー", message(resultat));
                                    pseudoDemande = false;
                                    return;
                                }
                                // The name is stored locally and queued for the game only after
                                // the server accepts it.
                                Reseau.retenir("pseudo", nom);
                                Reseau.retenir("nom_a_poser", nom);
                                appliquerNom();
                                Toast.makeText(activity, "プレイヤー名を「" + nom + "」に変更しました",
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
    }

    // Pose dans le jeu le nom en attente ; l'oublie une fois accepte.
    private static void appliquerNom() {
        final String nom = Reseau.reglage("nom_a_poser");
        if (nom.length() == 0)
            return;
        Accueil.commande("nom_joueur " + nom, new Accueil.Resultat() {
            public void recu(String resultat) {
                if (resultat != null && resultat.contains("jeu ok"))
                    Reseau.retenir("nom_a_poser", "");
            }
        });
    }

    // ----- Suspension -----

    // Compte suspendu : avis montre une seule fois, le jeu reste jouable hors ligne.
    static void montrerSuspension(final Activity activity) {
        if (suspensionVue)
            return;
        suspensionVue = true;
        String message = Reseau.suspension;
        quandLibre(activity, "お知らせ",
                message.length() > 0 ? message
                        : "このアカウントはオンライン機能の利用を停止されています。\nゲームはオフラインで引き続き遊べます。",
                false);
    }

    // ----- Transfert -----

    // Connexion par ID + code de transfert : les donnees du compte remplacent
    // celles de l'appareil.
    static void transferer(final Activity activity) {
        if (occupe)
            return;
        LinearLayout box = Accueil.cadre(activity, "ログイン（データ引き継ぎ）", unite(activity));
        if (box == null)
            return;
        TextView texte = txt(activity, "発行した「引き継ぎコード」とIDを入力してください。"
                + "\nアカウントのデータ（カード・アイテム・進行状況・演武大会・フレンド）がこの端末に引き継がれます。",
                21, GRIS, false);
        texte.setGravity(Gravity.CENTER);
        box.addView(texte, lp(activity, 600, -2, 0));
        final EditText edit_id = saisie(activity, "ID（例：10000001）", true, 10);
        final EditText edit = saisie(activity,
                "引き継ぎコード（例：ABCD-EFGH-JKMN-PQRS）", false, 19);
        if (!Reseau.aCompte() && Reseau.id() > 0)
            edit_id.setText(String.valueOf(Reseau.id()));
        box.addView(edit_id, lp(activity, 460, -2, 16));
        box.addView(edit, lp(activity, 460, -2, 10));
        box.addView(boutons(activity, 220, new String[] { "ログイン" }, new Runnable[] { new Runnable() {
            public void run() {
                String id = edit_id.getText().toString().trim();
                String code = edit.getText().toString().trim().toUpperCase(java.util.Locale.US);
                // Case is upper-cased and separators are ignored: "abcd-efgh-jkmn-pqrs" becomes 16
                // letters and passes, while 15 letters or an empty ID shows the toast.
                if (id.length() == 0
                        || code.replaceAll("[^A-Za-z0-9]", "").length() != 16) {
                    Toast.makeText(activity, "IDと16文字の引き継ぎコードを入力してください", Toast.LENGTH_LONG).show();
                    return;
                }
                fermer();
                // La restauration remplace toute la partie de l'appareil : il faut l'indiquer clairement.
                String quoi = Reseau.aCompte() && !id.equals(String.valueOf(Reseau.id()))
                        ? "この端末のアカウント（ID：" + Reseau.id() + "）からログアウトして、"
                                + "\nID：" + id + " のアカウントを引き継ぎます。"
                                + "\n"
                        : "ID：" + id + " のアカウントを引き継ぎます。"
                                + "\n";
                confirmer(activity, "確認",
                        quoi + "この端末の今のゲームデータは、引き継ぐアカウントのデータに置き換わります。"
                                + "\nよろしいですか？",
                        "引き継ぐ", new Runnable() {
                            public void run() {
                                transfererMaintenant(activity, id, code);
                            }
                        });
            }
        } }), lp(activity, -1, -2, 20));
        box.addView(lien(activity, "戻る", FERMER), lp(activity, 200, -2, 8));
        Accueil.montrerDialogue(activity, box);
    }

    /**
     * An ID that is not a valid long, including one too large, fails here with an error and no
     * server call. connexionEnCours is raised for the duration of the call and lowered on both
     * outcomes.
     */
    private static void transfererMaintenant(final Activity activity, String id_text, String code) {
        attendre(activity, "アカウントを確認しています…");
        JSONObject corps = new JSONObject();
        try {
            corps.put("id", Long.parseLong(id_text)).put("code", code).put("appareil", Build.MODEL);
        } catch (Exception ignore) {
            finAttente();
            Accueil.fenetre(activity, "エラー", "IDが正しくありません。");
            return;
        }
        Reseau.connexionEnCours = true;
        appel("compte/transferer", corps, new Reponse() {
            public void recue(JSONObject resultat) {
                finAttente();
                if (!resultat.optBoolean("ok", false) || resultat.optString("jeton", "").length() == 0) {
                    Reseau.connexionEnCours = false;
                    Accueil.fenetre(activity, "エラー", message(resultat));
                    return;
                }
                // Written at once and before the account is stored, so if the app stops before the
                // save is applied, the next demarrer sees "1" and retries recupererDonnees.
                Reseau.retenirMaintenant("restauration", "1");
                Reseau.enregistrer(resultat.optInt("id", 0), resultat.optString("jeton", ""),
                        resultat.optString("pseudo", ""));
                // The account's nickname is queued for the game only when the server sends one.
                if (resultat.optString("pseudo", "").length() > 0)
                    Reseau.retenir("nom_a_poser", resultat.optString("pseudo", ""));
                Reseau.connexionEnCours = false;
                recupererDonnees(activity);
            }
        });
    }

    // ----- Code = compte -----

    // Envoie la sauvegarde d'abord, puis poursuit par suite ; ne poursuit pas
    // si l'envoi echoue.
    private static void envoyerAvantCode(final Activity activity, final String action,
            final Runnable suite) {
        attendre(activity, "ゲームデータを送信しています…");
        Sauvegarde.envoyerPuis(activity, new Sauvegarde.Fin() {
            public void fin(boolean succes, String erreur) {
                finAttente();
                if (!succes) {
                    Downloader.log("compte : sauvegarde pas envoyee avant " + action + " (" + erreur + ")");
                    Accueil.fenetre(activity, "エラー", "ゲームデータをサーバーに送信できませんでした（" + erreur + "）。"
                            + "\n通信環境を確認して、もう一度お試しください。");
                    return;
                }
                suite.run();
            }
        });
    }

    /**
     * Used by both menus: upload the save first, then ask the server for a code.
     */
    private static void emettreCode(final Activity activity) {
        envoyerAvantCode(activity, "le code", new Runnable() {
            public void run() {
                emettreCodeMaintenant(activity);
            }
        });
    }

    private static void emettreCodeMaintenant(final Activity activity) {
        attendre(activity, "引き継ぎコードを発行しています…");
        appel("compte/code", new JSONObject(), new Reponse() {
            public void recue(JSONObject resultat) {
                finAttente();
                if (!resultat.optBoolean("ok", false)) {
                    Accueil.fenetre(activity, "エラー", message(resultat));
                    return;
                }
                montrerCode(activity, "引き継ぎコード", resultat,
                        "・新しい端末で「ログイン」（データ引き継ぎ）を選び、IDとコードを入力してください。"
                                + "\n・引き継ぎが終わると、この端末のゲームデータは削除され、ゲームが再起動します。"
                                + "\n・コードを発行したら、この端末では遊ばずに引き継いでください。"
                                + "\n・コードは他人に教えないでください。");
            }
        });
    }

    private static void montrerCode(Activity activity, String titre, JSONObject data, String note) {
        montrerCode(activity, titre, data, note, null);
    }

    /**
     * id falls back to the local ID when the reply has none, and the expiry is shown in local
     * time, or as received when it cannot be parsed. With apresFermeture, closing also runs it,
     * which is how sign-out relaunches the app after the code was seen.
     */
    private static void montrerCode(Activity activity, String titre, JSONObject data, String note,
            final Runnable apresFermeture) {
        final String code = data.optString("code", "");
        int id = data.optInt("id", Reseau.id());
        String limite = data.optString("expire", "");
        LinearLayout box = Accueil.cadre(activity, titre, unite(activity));
        if (box == null)
            return;
        box.addView(txt(activity, "ID：" + id, 26, BRUN, true));
        TextView texte = txt(activity, code, 36, ROUGE, true);
        texte.setTextIsSelectable(true);
        box.addView(texte, lp(activity, -2, -2, 6));
        box.addView(txt(activity, "有効期限：" + dateLocale(limite, "yyyy/MM/dd HH:mm")
                + "（1回のみ使用できます）\n" + note, 20, GRIS, false), lp(activity, 600, -2, 10));
        box.addView(boutons(activity, 200, new String[] { "コピー" }, new Runnable[] { new Runnable() {
            public void run() {
                copier(activity, code);
            }
        } }), lp(activity, -1, -2, 18));
        // Avec apresFermeture, la fermeture lance cette action en plus.
        Runnable fermer = apresFermeture == null ? FERMER : new Runnable() {
            public void run() {
                Accueil.fermerDialogue();
                apresFermeture.run();
            }
        };
        box.addView(lien(activity, "閉じる", fermer), lp(activity, 200, -2, 8));
        Accueil.montrerDialogue(activity, box);
    }

    // ----- Récupération de la sauvegarde du compte -----

    // Lit la sauvegarde du compte sur le serveur, l'ecrit dans
    // evvera_restaurer.json et la fait poser par le jeu, puis relance.
    static void recupererDonnees(final Activity activity) {
        final int id = Reseau.id();
        attendre(activity, "データを引き継いでいます…");
        new Thread(new Runnable() {
            public void run() {
                final JSONObject sauvegarde = Reseau.appelerJson("sauvegarde/lire", new JSONObject());
                boolean prete = sauvegarde.optBoolean("ok", false)
                        && !sauvegarde.optBoolean("aucune", false);
                String erreur = null;
                File temp = null;
                JSONObject yuu = null;
                if (prete) {
                    try {
                        // Donnees en base64, compressees en gzip.
                        byte[] gz = Base64.decode(sauvegarde.optString("donnees", ""), Base64.DEFAULT);
                        GZIPInputStream flux = new GZIPInputStream(new ByteArrayInputStream(gz));
                        // Starts at eight times the compressed size plus 1 KiB, so most saves
                        // decompress without regrowing the buffer.
                        ByteArrayOutputStream brut = new ByteArrayOutputStream(gz.length * 8 + 1024);
                        byte[] tampon = new byte[16384];
                        int l;
                        try {
                            while ((l = flux.read(tampon)) > 0) {
                                brut.write(tampon, 0, l);
                                // Stops with "trop grand" once more than 48 MiB have been
                                // unpacked, which bounds memory for an oversized or corrupt
                                // payload.
                                if (brut.size() > 48 * 1024 * 1024)
                                    throw new IOException("trop grand");
                            }
                        } finally {
                            flux.close();
                        }
                        String contenu = brut.toString("UTF-8");
                        // A save must begin with "{" and contain "card_list"; anything else is
                        // rejected before the device's game is touched.
                        if (!contenu.startsWith("{") || contenu.indexOf("\"card_list\"") < 0)
                            throw new IOException("pas une sauvegarde du jeu");
                        // Le bloc "yuu" (fichiers annexes, voir Sauvegarde.EXTRAS) est le
                        // dernier membre de l'objet JSON.
                        int marque = contenu.lastIndexOf(",\"yuu\":{");
                        if (marque > 0) {
                            // The marker ,"yuu":{ has eight characters, so marque + 7 points at
                            // its opening brace, and dropping the last character removes the outer
                            // object's closing brace. For {"a":1,"yuu":{"f":"x"}} the block parsed
                            // is {"f":"x"}. Without the marker an empty block is used, so
                            // ecrireExtras deletes every extra file.
                            yuu = new JSONObject(contenu.substring(marque + 7, contenu.length() - 1));
                        } else {
                            yuu = new JSONObject();
                        }
                        temp = new File(activity.getFilesDir(), "evvera_restaurer.json");
                        FileOutputStream out = new FileOutputStream(temp);
                        try {
                            out.write(contenu.getBytes("UTF-8"));
                        } finally {
                            out.close();
                        }
                    } catch (Throwable e) {
                        erreur = "データを読み込めませんでした（" + e.getClass().getSimpleName() + "）";
                        Downloader.log("引き継ぎ : sauvegarde du serveur illisible : " + e);
                    }
                }
                final String echec = erreur;
                final File restauree = temp;
                final JSONObject bloc = yuu;
                Accueil.UI.post(new Runnable() {
                    public void run() {
                        apresLecture(activity, id, sauvegarde, echec, restauree, bloc);
                    }
                });
            }
        }, "evvera-hikitsugi").start();
    }

    /**
     * A failed read or unreadable save leads to echecRestauration with a retry, keeping the
     * account. An ok reply with no file means the server has no save. Otherwise the device's game
     * is archived, applied by the game, extras are written, the card count is saved for the next
     * launch, the state becomes "2", and the app restarts.
     */
    private static void apresLecture(final Activity activity, final int id, JSONObject sauvegarde,
            String erreur, File temp, JSONObject yuu) {
        if (!sauvegarde.optBoolean("ok", false) || erreur != null) {
            finAttente();
            echecRestauration(activity, erreur != null ? erreur : message(sauvegarde));
            return;
        }
        if (temp == null) {
            // Compte serveur sans sauvegarde : rien a poser, la partie de l'appareil reste en place.
            finAttente();
            Downloader.log("引き継ぎ : compte " + id
                    + " sans sauvegarde sur le serveur : abandon");
            // With no save to apply, the token is dropped and the queued name cleared, so the
            // device stays unsigned with its own game intact.
            Reseau.oublierJeton();
            Reseau.retenir("nom_a_poser", "");
            Accueil.fenetre(activity, "エラー", "サーバーにこのアカウントのゲームデータがありません。"
                    + "\n元の端末で、もう一度「引き継ぎコード」を発行してください（2時間後から発行できます）。");
            return;
        }
        // Copie de surete de la partie de l'appareil avant de la remplacer.
        if (Watermark.archiver(activity, "hikitsugi_" + id) == null) {
            finAttente();
            temp.delete();
            Downloader.log("引き継ぎ : copie de surete de la partie de l'appareil impossible : rien n'est pose");
            echecRestauration(activity,
                    "この端末の現在のデータを保存（バックアップ）できなかったため、引き継ぎを中止しました。");
            return;
        }
        // The game applies the file itself; only a reply containing "sauvegarde_restaurer : ok"
        // counts as success, and anything else, including no reply, keeps the backup and offers a
        // retry.
        Accueil.commande("sauvegarde_restaurer " + temp.getAbsolutePath(), new Accueil.Resultat() {
            public void recu(String resultat) {
                if (resultat == null || !resultat.contains("sauvegarde_restaurer : ok")) {
                    finAttente();
                    Downloader.log("引き継ぎ : " + (resultat == null ? "pas de reponse de libyuudachi.so" : resultat.trim()));
                    echecRestauration(activity, "ゲームデータを書き込めませんでした。");
                    return;
                }
                Sauvegarde.bloquee = true;
                final int yuu_fichiers = ecrireExtras(activity, yuu);
                // Nombre de cartes attendu, verifie au lancement suivant (verifierPuisConfirmer).
                int cartes = compterCartes(temp);
                // The expected card count is stored at once and before the temporary file is
                // deleted, because compterCartes reads that file; -1 means the count could not be
                // made and turns the next launch's check off.
                Reseau.retenirMaintenant("restauration_cartes", String.valueOf(cartes));
                temp.delete();
                // "2" : pose faite, a confirmer au lancement suivant.
                Reseau.retenirMaintenant("restauration", "2");
                finAttente();
                Downloader.log("引き継ぎ : donnees du compte " + id + " posees ("
                        + resultat.trim() + ", " + yuu_fichiers + " fichier(s)) : relance");
                LinearLayout box = Accueil.cadre(activity, "データ引き継ぎ完了", unite(activity));
                // When no frame can be built the app restarts straight away, so an applied restore
                // always ends in a restart.
                if (box == null) {
                    Relance.relancer(activity);
                } else {
                    TextView m = txt(activity, "アカウント（ID：" + id + "）のゲームデータを引き継ぎました。"
                            + "\nゲームを再起動します。",
                            23, GRIS, false);
                    m.setGravity(Gravity.CENTER);
                    box.addView(m, lp(activity, 560, -2, 0));
                    box.addView(boutons(activity, 220, new String[] { "OK" }, new Runnable[] { new Runnable() {
                        public void run() {
                            Relance.relancer(activity);
                        }
                    } }), lp(activity, -1, -2, 20));
                    Accueil.montrerDialogue(activity, box);
                }
            }
        });
    }

    // Ecrit chaque fichier de Sauvegarde.EXTRAS depuis le bloc "yuu" ; cle
    // absente = fichier local supprime. Renvoie le nombre de fichiers ecrits.
    private static int ecrireExtras(Activity activity, JSONObject yuu) {
        int ecrits = 0;
        for (String[] extra : Sauvegarde.EXTRAS) {
            File fichier = new File(activity.getFilesDir(), extra[1]);
            try {
                if (yuu == null || !yuu.has(extra[0])) {
                    fichier.delete();
                    continue;
                }
                fichier.getParentFile().mkdirs();
                // Ecriture dans un .tmp, puis renommage.
                File temp = new File(fichier.getPath() + ".tmp");
                java.io.FileOutputStream out = new java.io.FileOutputStream(temp);
                try {
                    out.write(yuu.optString(extra[0], "").getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Only a successful rename counts, so the count can be lower than the number of
                // keys present.
                if (temp.renameTo(fichier))
                    ecrits++;
            } catch (Exception e) {
                Downloader.log("引き継ぎ : " + extra[1] + " : " + e);
            }
        }
        return ecrits;
    }

    // Compte approximatif des "user_card_id" dans le fichier.
    // -1 = impossible de lire le fichier.
    private static int compterCartes(File fichier) {
        try {
            FileInputStream in = new FileInputStream(fichier);
            // Initial capacity is the file size plus 16, capped at 64 MiB so a large file cannot
            // force a huge first allocation.
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.min(fichier.length() + 16, 64 * 1024 * 1024));
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            in.close();
            String json = out.toString("UTF-8");
            int compte = 0;
            for (int i = json.indexOf("\"user_card_id\""); i >= 0; i = json.indexOf("\"user_card_id\"", i + 1))
                compte++;
            return compte;
        } catch (Exception e) {
            return -1;
        }
    }

    // Au lancement apres la pose : si data10 n'a pas le nombre de cartes
    // attendu, la sauvegarde est reposee une seule fois ; sinon le serveur est
    // prevenu que le transfert est fait.
    private static void verifierPuisConfirmer(final Activity activity) {
        new Thread(new Runnable() {
            public void run() {
                int attendu = -1;
                try {
                    attendu = Integer.parseInt(Reseau.reglage("restauration_cartes"));
                } catch (Exception ignore) {
                }
                // The file is read on this thread; when no expected count is known, constate
                // copies -1 and the comparison is skipped.
                final int constate = attendu >= 0 ? compterCartes(new File(activity.getFilesDir(), "data10")) : attendu;
                final int final_attendu = attendu;
                Accueil.UI.post(new Runnable() {
                    public void run() {
                        if (final_attendu >= 0 && constate != final_attendu
                                && !"1".equals(Reseau.reglage("restauration_reessai"))) {
                            Downloader.log("引き継ぎ : data10 differente de la sauvegarde posee ("
                                    + constate + " / " + final_attendu + " carte(s)) : reposee");
                            Reseau.retenirMaintenant("restauration_reessai", "1");
                            Reseau.retenirMaintenant("restauration", "1");
                            recupererDonnees(activity);
                            return;
                        }
                        confirmerTransfert(activity, true);
                    }
                });
            }
        }, "evvera-hikitsugi-verif").start();
    }

    /**
     * On success the restore flags are cleared; on failure they stay at "2", so the next launch
     * checks again and retries the confirmation. With apresSync a normal startup sync follows
     * either way.
     */
    private static void confirmerTransfert(final Activity activity, final boolean apresSync) {
        new Thread(new Runnable() {
            public void run() {
                JSONObject resultat = Reseau.appelerJson("compte/transfert_fait", new JSONObject());
                if (resultat.optBoolean("ok", false)) {
                    Reseau.retenirMaintenant("restauration", "");
                    Reseau.retenirMaintenant("restauration_reessai", "");
                    Downloader.log("引き継ぎ : termine (serveur prevenu)");
                } else {
                    Downloader.log("引き継ぎ : serveur pas prevenu ("
                            + resultat.optString("erreur", "?") + "), nouvel essai au prochain lancement");
                }
                if (apresSync) {
                    Accueil.UI.post(new Runnable() {
                        public void run() {
                            synchroniser(activity, true);
                        }
                    });
                }
            }
        }, "evvera-hikitsugi-fin").start();
    }

    // Récupération impossible : on l'explique et on propose une nouvelle
    // tentative ; le joueur reste connecté.
    private static void echecRestauration(final Activity activity, String message) {
        confirmer(activity, "エラー",
                "ゲームデータの引き継ぎに失敗しました。\n" + message
                        + "\n\nアカウントにはログインしています。通信環境を確認して、もう一度お試しください。"
                        + "\n（次回の起動時にも自動で再試行します）",
                "再試行", new Runnable() {
                    public void run() {
                        recupererDonnees(activity);
                    }
                });
    }

    // ----- Compte transfere ou supprime ailleurs -----

    // Previent le joueur, une seule fois, puis relance le jeu.
    static void verifierTransfert(final Activity activity) {
        if (!Reseau.transfere || transfertMontre || activity.isFinishing())
            return;
        Sauvegarde.bloquee = true;
        occupe = false;
        Accueil.fermerDialogue();
        final int prise = Reseau.idTransfere;
        final boolean suppression = Reseau.supprime;
        LinearLayout box = Accueil.cadre(activity,
                suppression ? "アカウント削除" : "データ引き継ぎ", unite(activity));
        if (box == null)
            return;
        // The flag is set only after a frame exists, so a later call can still show the notice if
        // none could be built this time.
        transfertMontre = true;
        TextView texte = txt(activity,
                "このアカウント" + (prise > 0 ? "（ID：" + prise + "）" : "")
                        + (suppression ? "は削除されました。\n" : "は、別の端末に引き継がれました。\n")
                        + "この端末のゲームデータ（カード・アイテム・進行状況）は削除されます。"
                        + "\n\nゲームを再起動します。再起動後、新しくアカウントを登録するか、"
                        + "\n別のアカウントでログインしてください。", 22, GRIS, false);
        texte.setGravity(Gravity.CENTER);
        box.addView(texte, lp(activity, 620, -2, 0));
        box.addView(boutons(activity, 220, new String[] { "OK" }, new Runnable[] { new Runnable() {
            public void run() {
                Relance.relancer(activity);
            }
        } }), lp(activity, -1, -2, 20));
        Accueil.montrerDialogue(activity, box);
    }

    // ----- Suppression du compte -----

    // Suppression sur le serveur, puis effacement des donnees du jeu a la relance.
    private static void supprimer(final Activity activity) {
        confirmer(activity, "アカウント削除",
                "アカウントを削除すると、この端末のゲームデータ（カード・アイテム・進行状況）と、"
                        + "\n演武大会の記録・フレンド・ギルドがすべて消えます。"
                        + "\nこの操作は取り消せません。削除しますか？",
                "削除する", new Runnable() {
                    public void run() {
                        attendre(activity, "削除しています…");
                        appel("compte/supprimer", new JSONObject(), new Reponse() {
                            public void recue(JSONObject resultat) {
                                finAttente();
                                if (!resultat.optBoolean("ok", false)) {
                                    Accueil.fenetre(activity, "エラー", message(resultat));
                                    return;
                                }
                                Sauvegarde.bloquee = true;
                                Watermark.demanderEffacement(activity, "compte supprime sur cet appareil");
                                Reseau.oublierTout();
                                Downloader.log("compte : supprime depuis cet appareil : donnees du jeu effacees au redemarrage");
                                fenetreRelance(activity, "削除完了",
                                        "アカウントを削除しました。"
                                                + "\nこの端末のゲームデータを削除して、ゲームを再起動します。");
                            }
                        });
                    }
                });
    }

    // ----- Ancienne partie complete / import officiel -----

    // Vrai si data10 est l'ancienne partie complete (voir Importation.empreinteComplete).
    static boolean ancienneSauvegardeComplete(Activity activity) {
        File f = new File(activity.getFilesDir(), "data10");
        if (!f.isFile() || f.length() < 400000)
            return false;
        try {
            byte[] data = Importation.lire(f);
            if (data == null)
                return false;
            int cartes = Importation.compter(data, "\"card_master_id\"", 80);
            int historique = Importation.compter(data,
                    "\"created\":\"2021-10-18 16:03:35\"", 80);
            boolean complete = Importation.empreinteComplete(data);
            Downloader.log("compte : sauvegarde de cet appareil : " + cartes
                    + " carte(s), " + historique + " entree(s) de l'ancienne partie complete"
                    + (complete ? " : ancienne partie complete" : " : partie du joueur (gardee)"));
            return complete;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Starting a new account on that data means wiping it first: the data is marked for erasure
     * and the app restarts, after which the player signs up again.
     */
    private static void proposerPartieNeuve(final Activity activity) {
        confirmer(activity, "新規登録",
                "この端末には、旧バージョンの配布データ（すべてのカード・御刀・アイテムを所持）が残っています。"
                        + "\n新しいアカウントは最初から始まります。現在のデータは保存（バックアップ）してから初期化し、再起動しますので、"
                        + "\n再起動後に「新規登録」を行ってください。よろしいですか？",
                "初期化する", new Runnable() {
                    public void run() {
                        Sauvegarde.bloquee = true;
                        Watermark.demanderEffacement(activity, "nouveau compte : ancienne partie complete");
                        Downloader.log("compte : nouveau compte demande sur une ancienne partie complete : partie neuve, redemarrage");
                        fenetreRelance(activity, "データ初期化",
                                "ゲームデータを初期化して、ゲームを再起動します。"
                                        + "\n再起動後に「新規登録」を行ってください。");
                    }
                });
    }

    // Fenetre puis relance du jeu ; relance directe si la fenetre ne peut s'ouvrir.
    private static void fenetreRelance(final Activity activity, String titre, String texte) {
        LinearLayout box = Accueil.cadre(activity, titre, unite(activity));
        if (box == null) {
            Relance.relancer(activity);
            return;
        }
        TextView message = txt(activity, texte, 22, GRIS, false);
        message.setGravity(Gravity.CENTER);
        box.addView(message, lp(activity, 600, -2, 0));
        box.addView(boutons(activity, 220, new String[] { "OK" }, new Runnable[] { new Runnable() {
            public void run() {
                Relance.relancer(activity);
            }
        } }), lp(activity, -1, -2, 20));
        Accueil.montrerDialogue(activity, box);
    }

    /**
     * Does nothing once signed in, since an import is meant to be tied to a new account at
     * sign-up. The file chooser is the Importation activity; a failure to start it is logged and
     * shown.
     */
    private static void importerOfficiel(Activity activity) {
        if (Reseau.aCompte())
            return;
        confirmer(activity, "公式版データ引き継ぎ",
                "サービス終了前の公式版（2.0）のセーブデータ（data10 ファイル）を、この端末に取り込みます。"
                        + "\n取り込み後に「新規登録」を行うと、そのデータがアカウントのデータとしてサーバーに保存されます。"
                        + "\n\nこの端末の現在のゲームデータは、取り込む前に保存（バックアップ）されます。"
                        + "\n次の画面で data10 ファイルを選んでください。",
                "ファイルを選ぶ", new Runnable() {
                    public void run() {
                        try {
                            Downloader.log("compte : 公式版データ引き継ぎ : selecteur de fichiers");
                            activity.startActivity(
                                    new android.content.Intent(activity, Importation.class));
                        } catch (Throwable e) {
                            Downloader.log("compte : import impossible : " + e);
                            Accueil.fenetre(activity, "エラー", "ファイル選択画面を開けませんでした。");
                        }
                    }
                });
    }

    /**
     * Same wipe-and-restart path as proposerPartieNeuve, after a confirmation that the data cannot
     * be recovered.
     */
    private static void initialiser(final Activity activity) {
        confirmer(activity, "データ初期化",
                "この端末のゲームデータ（カード・アイテム・進行状況）をすべて削除して、"
                        + "\n最初からやり直します。この操作は取り消せません。よろしいですか？",
                "初期化する", new Runnable() {
                    public void run() {
                        Sauvegarde.bloquee = true;
                        Watermark.demanderEffacement(activity, "データ初期化");
                        Downloader.log("donnees du jeu : データ初期化 demandee, redemarrage");
                        fenetreRelance(activity, "データ初期化",
                                "ゲームデータを削除して、ゲームを再起動します。");
                    }
                });
    }

    // ----- Informations, aussi disponibles sans compte -----

    static void ouvrirInfo(final Activity activity) {
        Reseau.init(activity);
        LinearLayout box = Accueil.cadre(activity, "インフォメーション", unite(activity));
        if (box == null)
            return;
        String message = Reseau.reglage("message");
        box.addView(titre(activity, "お知らせ"));
        box.addView(txt(activity,
                message.length() > 0 ? message : "現在お知らせはありません。",
                21, GRIS, false), lp(activity, 600, -2, 4));
        box.addView(titre(activity, "更新情報"), lp(activity, 600, -2, 16));
        String notes = Reseau.reglage("notes_titre");
        LinearLayout ligneNotes = new LinearLayout(activity);
        ligneNotes.setOrientation(LinearLayout.HORIZONTAL);
        ligneNotes.setGravity(Gravity.CENTER_VERTICAL);
        TextView message_notes = txt(activity,
                notes.length() > 0 ? "最新：" + notes : "アップデートの内容をお知らせします。",
                21, GRIS, false);
        message_notes.setSingleLine(true);
        message_notes.setEllipsize(TextUtils.TruncateAt.END);
        ligneNotes.addView(message_notes, new LinearLayout.LayoutParams(0, -2, 1));
        TextView bouton_notes = txt(activity, "更新情報を見る ＞", 21, BRUN, true);
        bouton_notes.setPadding((int) (12 * unite(activity)), (int) (4 * unite(activity)), 0,
                (int) (4 * unite(activity)));
        bouton_notes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Accueil.fermerDialogue();
                ouvrirNotes(activity);
            }
        });
        ligneNotes.addView(bouton_notes);
        box.addView(ligneNotes, lp(activity, 600, -2, 4));
        box.addView(titre(activity, "アカウント"), lp(activity, 600, -2, 16));
        String ligne;
        if (Reseau.aCompte()) {
            String pseudo = Reseau.pseudo();
            ligne = "ID：" + Reseau.id() + (pseudo.length() > 0 ? "　プレイヤー名：" + pseudo : "");
        } else if (Reseau.id() > 0) {
            ligne = "ログアウト中（前回のID：" + Reseau.id() + "）";
        } else {
            ligne = "未登録（演武大会・フレンドを利用するには登録が必要です）";
        }
        box.addView(txt(activity, ligne, 21, GRIS, false), lp(activity, 600, -2, 4));
        if (Reseau.aCompte()) {
            box.addView(boutons(activity, 230, new String[] { "引き継ぎコード発行", "ログイン" }, new Runnable[] {
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            emettreCode(activity);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            transferer(activity);
                        }
                    } }), lp(activity, -1, -2, 18));
            // Lien discret : geste destructif.
            TextView suppression = txt(activity, "アカウント削除", 19, GRIS_CLAIR, false);
            suppression.setGravity(Gravity.CENTER);
            suppression.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Accueil.fermerDialogue();
                    supprimer(activity);
                }
            });
            box.addView(suppression, lp(activity, 300, -2, 10));
        } else {
            box.addView(boutons(activity, 230, new String[] { "新規登録", "ログイン" }, new Runnable[] {
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            inscrire(activity);
                        }
                    },
                    new Runnable() {
                        public void run() {
                            Accueil.fermerDialogue();
                            transferer(activity);
                        }
                    } }), lp(activity, -1, -2, 18));
        }
        TextView version = txt(activity, "バージョン 2.3.1", 17, GRIS_CLAIR, false);
        version.setGravity(Gravity.CENTER);
        box.addView(version, lp(activity, 300, -2, 8));
        box.addView(lien(activity, "閉じる", FERMER), lp(activity, 200, -2, 2));
        Accueil.montrerDialogue(activity, box);
        // After opening, the stored info is refreshed in the background without invitations or
        // offline alerts, so the next opening shows newer text.
        if (Reseau.aCompte())
            synchroniser(activity, false);
        else
            verifierServeur(activity, false);
    }

    // ----- Notes de mise à jour -----

    private static int entier(String texte, int defaut) {
        try {
            return Integer.parseInt(texte.trim());
        } catch (Exception e) {
            return defaut;
        }
    }

    /**
     * derniere is the newest note number the server reports; nothing is fetched when it is zero or
     * not above "notes_vues". notesEnCours prevents a second fetch while one is pending.
     */
    private static void notesServeur(final Activity activity, int derniere) {
        if (derniere <= 0 || notesEnCours)
            return;
        int vue = entier(Reseau.reglage("notes_vues"), -1);
        if (vue >= derniere)
            return;
        notesEnCours = true;
        appel("notes", new JSONObject(), new Reponse() {
            public void recue(JSONObject reponse) {
                notesEnCours = false;
                JSONArray notes = reponse.optJSONArray("notes");
                if (!reponse.optBoolean("ok", false) || notes == null)
                    return;
                retenirDerniereNote(notes);
                JSONArray nouvelles = new JSONArray();
                // The first time (no "notes_vues", so -1) only one note is shown; later at most
                // five. For seen 3 and notes numbered [5,4,3,2] the list is [5,4], and the key
                // "notes:5" blocks a duplicate queue entry.
                for (int i = 0; i < notes.length() && nouvelles.length() < (vue < 0 ? 1 : 5); i++) {
                    JSONObject note = notes.optJSONObject(i);
                    if (note != null && note.optInt("publication", 0) > vue)
                        nouvelles.put(note);
                }
                if (nouvelles.length() == 0) {
                    // Rien de nouveau : avancer le curseur sans rien montrer.
                    Reseau.retenir("notes_vues", String.valueOf(derniere));
                    return;
                }
                // The first kept note is taken as the newest, so the server list is read as newest
                // first.
                int plusRecente = nouvelles.optJSONObject(0).optInt("publication", derniere);
                quandLibreFaire(activity, "notes:" + plusRecente, new Runnable() {
                    public void run() {
                        // "notes_vues" is read again when the window can open, since ouvrirNotes
                        // may have advanced it while this waited; notes already seen are then
                        // dropped, and an empty remainder shows nothing.
                        int encore_vue = entier(Reseau.reglage("notes_vues"), -1);
                        JSONArray a_montrer = new JSONArray();
                        for (int i = 0; i < nouvelles.length(); i++) {
                            JSONObject note = nouvelles.optJSONObject(i);
                            if (note != null && note.optInt("publication", 0) > encore_vue)
                                a_montrer.put(note);
                        }
                        if (a_montrer.length() == 0)
                            return;
                        Reseau.retenir("notes_vues", String.valueOf(Math.max(encore_vue, plusRecente)));
                        Downloader.log("compte : 更新情報 montre (publication " + plusRecente + ")");
                        fenetreNotes(activity, a_montrer);
                    }
                });
            }
        });
    }

    /**
     * Stores "Ver.x title" of the first note for the info panel, or the title alone without a
     * version.
     */
    private static void retenirDerniereNote(JSONArray notes) {
        JSONObject premiere = notes.length() > 0 ? notes.optJSONObject(0) : null;
        if (premiere == null)
            return;
        String version = premiere.optString("version", "");
        Reseau.retenir("notes_titre",
                (version.length() > 0 ? "Ver." + version + "　" : "")
                        + premiere.optString("titre", ""));
    }

    /**
     * Opens the full list on demand; the newest number is recorded only when it is above the
     * stored one, so the cursor never moves back.
     */
    static void ouvrirNotes(final Activity activity) {
        attendre(activity, "読み込み中…");
        appel("notes", new JSONObject(), new Reponse() {
            public void recue(JSONObject reponse) {
                finAttente();
                JSONArray notes = reponse.optJSONArray("notes");
                if (!reponse.optBoolean("ok", false) || notes == null) {
                    Accueil.refusServeur(activity, "更新情報", reponse);
                    return;
                }
                if (notes.length() == 0) {
                    Accueil.fenetre(activity, "更新情報", "更新情報はまだありません。");
                    return;
                }
                retenirDerniereNote(notes);
                int recente = notes.optJSONObject(0) != null
                        ? notes.optJSONObject(0).optInt("publication", 0) : 0;
                if (recente > entier(Reseau.reglage("notes_vues"), -1))
                    Reseau.retenir("notes_vues", String.valueOf(recente));
                fenetreNotes(activity, notes);
            }
        });
    }

    /**
     * Notes are listed with a separator between entries that exist; null entries are skipped, and
     * a list with none gives an empty scroll area.
     */
    private static void fenetreNotes(Activity activity, JSONArray notes) {
        float echelle = unite(activity);
        LinearLayout box = Accueil.cadre(activity, "更新情報", echelle);
        if (box == null)
            return;
        LinearLayout liste = new LinearLayout(activity);
        liste.setOrientation(LinearLayout.VERTICAL);
        // Width is 640 units, narrowed to the screen width minus 140 units so the frame fits small
        // screens.
        int largeur = (int) (640 * echelle);
        largeur = Math.min(largeur, activity.getResources().getDisplayMetrics().widthPixels
                - (int) (140 * echelle));
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.optJSONObject(i);
            if (note == null)
                continue;
            if (liste.getChildCount() > 0) {
                View separateur = new View(activity);
                separateur.setBackgroundColor(0xFFE0D6BC);
                LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, Math.max(1, (int) (2 * echelle)));
                p.topMargin = (int) (14 * echelle);
                p.bottomMargin = (int) (12 * echelle);
                liste.addView(separateur, p);
            }
            String version = note.optString("version", "");
            String date = dateLocale(note.optString("date", ""), "yyyy/MM/dd");
            liste.addView(txt(activity,
                    (version.length() > 0 ? "Ver." + version + "　" : "") + date,
                    17, GRIS_CLAIR, false));
            liste.addView(txt(activity, note.optString("titre", ""), 23, BRUN, true));
            TextView texte = txt(activity, note.optString("texte", ""), 20, GRIS, false);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-1, -2);
            p.topMargin = (int) (6 * echelle);
            liste.addView(texte, p);
        }
        // Height is capped at 340 units through an AT_MOST spec; shorter lists stay short and
        // longer ones scroll.
        ScrollView defilement = new ScrollView(activity) {
            @Override
            protected void onMeasure(int largeur_spec, int hauteur_spec) {
                super.onMeasure(largeur_spec,
                        MeasureSpec.makeMeasureSpec((int) (340 * echelle), MeasureSpec.AT_MOST));
            }
        };
        defilement.addView(liste, new FrameLayout.LayoutParams(largeur, -2));
        box.addView(defilement, new LinearLayout.LayoutParams(largeur, -2));
        LinearLayout.LayoutParams bouton = new LinearLayout.LayoutParams((int) (200 * echelle),
                (int) (68 * echelle));
        bouton.topMargin = (int) (20 * echelle);
        box.addView(Accueil.boutonRouge(activity, "OK", echelle, new Runnable() {
            public void run() {
                Accueil.fermerDialogue();
            }
        }), bouton);
        Accueil.montrerDialogue(activity, box);
    }

    // Lien d'invitation discord.gg ou discord.com/invite uniquement.
    static boolean discordValide(String lien) {
        if (lien == null)
            return false;
        return lien.matches("^https://(discord\\.gg|(www\\.)?discord\\.com/invite)/[A-Za-z0-9-]{2,32}/?$");
    }

    /**
     * A stored link that fails discordValide triggers one "etat" call; ouvrirChat runs again only
     * with a link that has passed the check, so the two cannot loop, and any other reply shows the
     * not-available message.
     */
    static void ouvrirChat(final Activity activity) {
        Reseau.init(activity);
        final String lien = Reseau.reglage("discord");
        if (!discordValide(lien)) {
            // Lien retenu absent ou invalide : le redemander au serveur.
            appel("etat", null, new Reponse() {
                public void recue(JSONObject reponse) {
                    if (reponse.optBoolean("ok", false) && discordValide(reponse.optString("discord", ""))) {
                        Reseau.retenir("discord", reponse.optString("discord", ""));
                        ouvrirChat(activity);
                    } else {
                        Accueil.bientot(activity);
                    }
                }
            });
            return;
        }
        confirmer(activity, "チャット",
                "コミュニティのDiscordサーバーを開きます。\n（Discordアプリまたはブラウザが開きます）",
                "開く", new Runnable() {
                    public void run() {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(lien));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, "開けませんでした", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    // Dates serveur UTC affichées dans le fuseau du joueur.
    private static long dateUtc(String texte) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(texte).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows a server time in the device time zone with the given pattern; text that cannot be
     * parsed is returned unchanged.
     */
    private static String dateLocale(String texte, String format) {
        long date = dateUtc(texte);
        return date != 0
                ? new SimpleDateFormat(format, Locale.JAPAN).format(new Date(date))
                : texte;
    }
}
