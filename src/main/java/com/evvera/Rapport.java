/*
 * Runs an in-game bug report as a full-screen overlay and delivers it to a webhook, queuing it on
 * the device when delivery fails. ouvrir builds the views once, and afficher redraws them for the
 * current step, using the static draft in reponses, which stays across openings. gauche, droite
 * and the step list move between steps; droite on the review page calls envoyer. envoyer builds a
 * multipart body (a JSON embed plus a text log) on a background thread, posts it, and hands the
 * outcome to fin on the main thread. Bodies that cannot be sent are written to private storage,
 * and a single daemon thread started by lancerEnvoiAuto resends them later; envoyerPlantage takes
 * the same path for crash reports.
 */
package com.evvera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Rapport de bug integre.

    Page en style "carnet de notes" (papier quadrille) :
    5 questions une par une (dont un choix), puis verification du contenu a envoyer.
    A l'envoi, le rapport (multipart : embed + journal en piece jointe) est poste ;
    s'il ne peut pas partir, il est garde sur l'appareil et renvoye automatiquement. */
final class Rapport {

    /** Anti-rafale (2 minutes). */
    private static final long ATTENTE_MS = 2 * 60 * 1000L;
    /** Taille maximale du journal. */
    private static final int JOURNAL_MAX = 3 * 1024 * 1024;

    // =============== questions ===============
    private static final String[] QUESTIONS = {
        "\u4F55\u304C\u8D77\u304D\u307E\u3057\u305F\u304B\uFF1F",
        "\u3069\u306E\u753B\u9762\u3067\u8D77\u304D\u307E\u3057\u305F\u304B\uFF1F",
        "\u305D\u306E\u76F4\u524D\u306B\u4F55\u3092\u3057\u307E\u3057\u305F\u304B\uFF1F",
        "\u3069\u306E\u304F\u3089\u3044\u8D77\u304D\u307E\u3059\u304B\uFF1F",
        "\u9023\u7D61\u5148\uFF08\u4EFB\u610F\uFF09"
    };
    /**
     * Hint shown under each question. An empty entry hides the hint line in afficher, so the
     * choice step at index 3 shows no hint.
     */
    private static final String[] EXEMPLES = {
        "\u4F8B\uFF1A\u6226\u95D8\u4E2D\u306B\u753B\u9762\u304C\u6B62\u307E\u3063\u305F\uFF0F\u30AD\u30E3\u30E9\u30AF\u30BF\u30FC\u306E\u7D75\u304C\u8868\u793A\u3055\u308C\u306A\u3044",
        "\u4F8B\uFF1A\u30AF\u30A8\u30B9\u30C8\u306E\u6226\u95D8\u3001\u30AC\u30C1\u30E3\u3001\u30DB\u30FC\u30E0",
        "\u4F8B\uFF1A4\u4EBA\u3067\u9023\u643A\u3092\u767A\u52D5\u3057\u305F",
        "",
        "Discord\u306E\u540D\u524D\u306A\u3069\u3002\u8FD4\u4E8B\u304C\u5FC5\u8981\u306A\u5834\u5408\u306E\u307F\u5165\u529B\u3057\u3066\u304F\u3060\u3055\u3044\u3002"
    };
    /**
     * Short titles in the same order as QUESTIONS. They label the rows of the step list, the lines
     * of the review page and the embed field names.
     */
    private static final String[] TITRES = {
        "\u4F55\u304C\u8D77\u304D\u305F\u304B", "\u753B\u9762", "\u76F4\u524D\u306E\u64CD\u4F5C", "\u983B\u5EA6", "\u9023\u7D61\u5148"
    };
    /**
     * Maximum length of each text field, applied through a LengthFilter in afficher. The 0 for the
     * choice step is never applied, because that step hides the field.
     */
    private static final int[] LONGUEURS = { 400, 100, 300, 0, 60 };
    /**
     * Button labels for the choice step. The chosen label itself is stored as the answer, and
     * remplirChoix finds the highlighted button with equals.
     */
    private static final String[] CHOIX = {
        "\u6BCE\u56DE\u8D77\u304D\u308B", "\u6642\u3005\u8D77\u304D\u308B", "\u4E00\u5EA6\u3060\u3051"
    };
    /**
     * Steps 0 to NB-1 are questions; the value NB itself means the review page, so the step list
     * has NB+1 rows.
     */
    private static final int NB = QUESTIONS.length;
    /**
     * The only step answered with buttons instead of text.
     */
    private static final int ETAPE_CHOIX = 3;

    // =============== palette "carnet" ===============
    private static final int ENCRE     = 0xFF3A2E55;   // texte principal (violet fonce)
    private static final int TEXTE     = 0xFF2F2640;
    private static final int GRIS      = 0xFF7A7286;   // texte secondaire (violet gris)
    private static final int ROUGE     = 0xFFC8102E;   // rouge (accent)
    private static final int OR        = 0xFFC9A64B;   // etape en cours (or chaud)
    private static final int BORD      = 0xFFCBC2DD;   // cadre du papier
    // le fond de page est un papier quadrille genere au pixel pres (fondCarreaux)

    // =============== etat global ===============
    private static Activity act;
    /**
     * Scale factor computed in ouvrir from the screen size. px, texte and arrondi multiply every
     * size by it, so it must be set before any view is built.
     */
    private static float unite;
    /**
     * True only while the overlay is attached, because fermer clears page before detaching it.
     */
    static boolean ouvert() { return page != null; }

    // reponses du brouillon (gardees jusqu'a un envoi reussi)
    private static final String[] reponses = new String[NB];
    static {
        // Answers start as empty strings rather than null, so length checks and trim can run on
        // every entry of the draft.
        Arrays.fill(reponses, "");
    }
    /**
     * Current step; NB means the review page. afficher writes it, and retenir reads it to know
     * which answer the field belongs to.
     */
    private static int etape = 0;
    /**
     * Set once a report has been sent or kept. It blocks step changes and makes the next close or
     * open start a blank draft.
     */
    private static boolean envoye = false;
    /**
     * True from the moment envoyer starts its thread until fin runs. gauche, droite and the step
     * rows ignore input while it is set.
     */
    private static boolean envoiEnCours = false;

    // =============== composants visibles ===============
    private static FrameLayout page;
    private static LinearLayout listeEtapes;
    private static TextView progression;
    private static TextView question;
    private static TextView exemple;
    private static EditText saisie;
    private static LinearLayout choix;
    private static TextView info;
    private static ScrollView defile;
    private static FrameLayout bGauche, bDroite;
    private static TextView tGauche, tDroite;

    /**
     * Main-looper handler that the send thread uses to run fin, because only the main thread may
     * touch the views.
     */
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /** Touche retour : meme effet que le bouton de gauche. */
    private static final View.OnKeyListener TOUCHES = new View.OnKeyListener() {
        // Both key-down and key-up of Back are consumed, so the system never handles Back while
        // the page has focus. gauche runs only on key-up, so one press acts once.
        @Override public boolean onKey(View v, int code, KeyEvent e) {
            if (code != KeyEvent.KEYCODE_BACK) return false;
            if (e.getAction() == KeyEvent.ACTION_UP) gauche();
            return true;
        }
    };

    // =============== ouverture / fermeture ===============

    static void ouvrir(final Activity a) {
        // A second call while the page exists does nothing, which prevents two stacked overlays.
        if (page != null) return;
        act = a;
        // The scale is recomputed at each opening from the current screen size. Just below, a
        // draft whose send has already finished is cleared before anything is shown.
        unite = Accueil.uniteJeu(a.getResources().getDisplayMetrics().widthPixels,
                a.getResources().getDisplayMetrics().heightPixels);
        // un envoi est deja parti : nouveau rapport (brouillon vierge)
        if (envoye && !envoiEnCours) nouveauBrouillon();

        // The page is clickable so touches do not reach the views underneath. It is focusable in
        // touch mode so it can hold focus and receive the Back key when no text field is shown.
        page = new FrameLayout(a);
        page.setBackground(fondCarreaux(a));
        page.setClickable(true);
        page.setFocusableInTouchMode(true);
        page.setOnKeyListener(TOUCHES);

        LinearLayout racine = new LinearLayout(a);
        racine.setOrientation(LinearLayout.VERTICAL);

        // barre du haut
        LinearLayout haut = new LinearLayout(a);
        haut.setOrientation(LinearLayout.HORIZONTAL);
        haut.setGravity(Gravity.CENTER_VERTICAL);
        haut.setPadding(px(16), px(6), px(34), 0);
        ImageView retour = new ImageView(a);
        retour.setImageBitmap(flecheRetour(px(62)));
        retour.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fermer(); }
        });
        haut.addView(retour, new LinearLayout.LayoutParams(px(62), px(62)));
        TextView titre = texte(a, "\u4E0D\u5177\u5408\u5831\u544A", 36, ENCRE, true);
        titre.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD));
        LinearLayout.LayoutParams lt = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lt.leftMargin = px(16);
        haut.addView(titre, lt);
        // A zero-width spacer with weight 1 takes the leftover width and pushes the progress text
        // to the right edge.
        haut.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1f));
        progression = texte(a, "", 24, 0xFF6B5E86, true);
        haut.addView(progression);
        racine.addView(haut, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, px(78)));

        // bandeau d'explication, centre
        TextView banniere = texte(a, "\u30B2\u30FC\u30E0\u3067\u8D77\u304D\u305F\u4E0D\u5177\u5408\u3092\u6559\u3048\u3066"
                + "\u304F\u3060\u3055\u3044\u3002\u308F\u304B\u308B\u7BC4\u56F2\u3067\u3001\u77ED\u304F\u3066\u5927\u4E08\u592B\u3067\u3059\u3002",
                16, 0xFFFFFFFF, false);
        banniere.setGravity(Gravity.CENTER);
        banniere.setPadding(px(30), px(5), px(30), px(5));
        banniere.setBackground(arrondi(0xE6332A45, 0, 0f, 16));
        LinearLayout.LayoutParams lbn = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lbn.gravity = Gravity.CENTER_HORIZONTAL;
        racine.addView(banniere, lbn);

        // corps : etapes a gauche, carnet a droite
        LinearLayout corps = new LinearLayout(a);
        corps.setOrientation(LinearLayout.HORIZONTAL);
        corps.setPadding(px(24), px(12), px(28), px(18));

        listeEtapes = new LinearLayout(a);
        listeEtapes.setOrientation(LinearLayout.VERTICAL);
        // The step list has a fixed width of 268 scaled units; the notebook takes the rest through
        // its weight of 1.
        corps.addView(listeEtapes, new LinearLayout.LayoutParams(px(268),
                LinearLayout.LayoutParams.MATCH_PARENT));

        // le carnet
        LinearLayout carnet = new LinearLayout(a);
        carnet.setOrientation(LinearLayout.VERTICAL);
        carnet.setPadding(px(28), px(18), px(28), px(16));
        carnet.setBackground(arrondi(0xF7FFFFFF, BORD, 2f, 8));
        LinearLayout cols = new LinearLayout(a);
        cols.setOrientation(LinearLayout.VERTICAL);

        question = texte(a, "", 27, TEXTE, true);
        cols.addView(question);
        exemple = texte(a, "", 16, GRIS, false);
        LinearLayout.LayoutParams le = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        le.topMargin = px(4);
        cols.addView(exemple, le);

        saisie = new EditText(a);
        // The size is given in raw pixels times unite, so the text scales like the rest of the
        // layout rather than with the system font setting.
        saisie.setTextSize(TypedValue.COMPLEX_UNIT_PX, 21f * unite);
        saisie.setTextColor(0xFF222222);
        saisie.setPadding(px(14), px(10), px(14), px(10));
        saisie.setBackground(arrondi(0xFFFFFFFF, 0xFFD8C79A, 2f, 6));
        saisie.setGravity(Gravity.TOP | Gravity.LEFT);
        // The listener is also set on the field because key events go to the focused view; without
        // it, Back while typing would bypass gauche.
        saisie.setOnKeyListener(TOUCHES);
        saisie.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int action, KeyEvent e) {
                // Next or Done from the keyboard moves to the following step through droite,
                // including its validation.
                if (action == EditorInfo.IME_ACTION_NEXT || action == EditorInfo.IME_ACTION_DONE) {
                    droite();
                    return true;
                }
                // A hardware Enter on a single-line field arrives as an unspecified action with
                // its key event; only the key-down triggers droite, so one press moves one step.
                if (action == EditorInfo.IME_ACTION_UNSPECIFIED && e != null
                        && e.getAction() == KeyEvent.ACTION_DOWN) {
                    droite();
                    return true;
                }
                return false;
            }
        });
        LinearLayout.LayoutParams ls = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ls.topMargin = px(14);
        cols.addView(saisie, ls);

        choix = new LinearLayout(a);
        choix.setOrientation(LinearLayout.HORIZONTAL);
        choix.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams lch = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lch.topMargin = px(18);
        cols.addView(choix, lch);

        info = texte(a, "", 18, TEXTE, false);
        info.setLineSpacing(5f * unite, 1f);
        LinearLayout.LayoutParams li = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        li.topMargin = px(12);
        cols.addView(info, li);

        defile = new ScrollView(a);
        // The scroll view holds the whole question column, so a long review text stays reachable;
        // afficher scrolls it back to the top on each step.
        defile.addView(cols);
        carnet.addView(defile, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0, 1f));

        // boutons du carnet
        LinearLayout barre = new LinearLayout(a);
        barre.setOrientation(LinearLayout.HORIZONTAL);
        barre.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        bGauche = bouton(a, false);
        bDroite = bouton(a, true);
        // bouton always puts its label TextView as the first child, which is what makes these
        // casts valid.
        tGauche = (TextView) bGauche.getChildAt(0);
        tDroite = (TextView) bDroite.getChildAt(0);
        barre.addView(bGauche, new LinearLayout.LayoutParams(px(200), px(60)));
        LinearLayout.LayoutParams lb2 = new LinearLayout.LayoutParams(px(200), px(60));
        lb2.leftMargin = px(18);
        barre.addView(bDroite, lb2);
        LinearLayout.LayoutParams lbar = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lbar.topMargin = px(10);
        carnet.addView(barre, lbar);

        bGauche.setOnClickListener(new View.OnClickListener() {
            // Both buttons play the click sound first and then call the same navigation as the
            // Back key and the keyboard action.
            @Override public void onClick(View v) { Accueil.commande("son 12", null); gauche(); }
        });
        bDroite.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { Accueil.commande("son 12", null); droite(); }
        });

        LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.MATCH_PARENT, 1f);
        lc.leftMargin = px(20);
        corps.addView(carnet, lc);
        racine.addView(corps, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        page.addView(racine, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // The page is added on top of the activity's existing content rather than in a new
        // activity, which is why fermer removes it from its parent.
        a.addContentView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Focus goes to the page first, so Back works even if afficher then shows no text field.
        page.requestFocus();
        Accueil.commande("son 1", null);
        // Reopening lands on the step the draft was left on, the review page included.
        afficher(Math.min(etape, NB));
        // If a send started before the page was closed is still running, the buttons are greyed
        // and the sending message is shown at once.
        majEnvoi();
        // petite musique d'ambiance (boucle tant que la page reste ouverte)
        musique(a, true);
    }

    /** Musique d'ambiance du formulaire : copiee une fois en local, puis jouee
        en boucle tant que la page reste ouverte (arret a la fermeture). */
    private static MediaPlayer lecteur;
    /**
     * With oui false, stops and releases the player; with oui true, starts looped playback unless
     * a player already exists.
     */
    private static void musique(Context ctx, boolean oui) {
        if (!oui) {
            if (lecteur != null) {
                try { lecteur.stop(); } catch (Exception ignore) {}
                lecteur.release();
                lecteur = null;
            }
            return;
        }
        if (lecteur != null) return;
        try {
            File mp3 = new File(ctx.getFilesDir(), "rapport_bgm.mp3");
            // The asset is copied to local storage only once; a missing or zero-length copy is
            // made again.
            if (!mp3.exists() || mp3.length() == 0) {
                if (!Accueil.copierAsset(ctx, "evvera/rapport_bgm.mp3", mp3)) {
                    // A failed copy is deleted, so the next opening tries again instead of finding
                    // a broken file.
                    mp3.delete();
                    Downloader.log("rapport : pas de musique dans l'APK (evvera/rapport_bgm.mp3)");
                    return;
                }
            }
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(mp3.getAbsolutePath());
            mp.setLooping(true);
            mp.setVolume(0.80f, 0.80f);
            // prepare runs synchronously on the calling thread; any failure here is only logged,
            // and the page opens without music.
            mp.prepare();
            mp.start();
            lecteur = mp;
            Downloader.log("rapport : musique lancee (" + mp3.length() + " octets)");
        } catch (Exception e) {
            Downloader.log("rapport : musique illisible : " + e);
        }
    }

    /** Ferme le rapport. Les reponses sont conservees (brouillon) tant que rien n'a
        ete envoye. */
    static void fermer() {
        // Closing twice does nothing the second time.
        if (page == null) return;
        // The field is saved into the draft first, while etape and the field still describe the
        // visible step.
        retenir();
        cacherClavier();
        FrameLayout p = page;
        // page is cleared before the view is detached, so ouvert becomes false and later calls to
        // afficher, majEnvoi and fin see the page as closed.
        page = null;
        if (p.getParent() instanceof ViewGroup) ((ViewGroup) p.getParent()).removeView(p);
        musique(act, false);
        Accueil.commande("son 2", null);
        // l'envoi a reussi : le brouillon est remis a zero
        if (envoye && !envoiEnCours) nouveauBrouillon();
    }

    /** Repasse la page au-dessus des autres vues et redonne le focus au champ actif. */
    static void devant() {
        // Uses a local copy of page so the checks and calls below all work on the same instance.
        FrameLayout p = page;
        if (p == null) return;
        if (!(p.getParent() instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) p.getParent();
        // bringToFront is called only when the page is not already the last child, so it does not
        // reorder or relayout without need.
        if (parent.getChildAt(parent.getChildCount() - 1) != p) p.bringToFront();
        if (!p.hasFocus()) {
            // le champ de saisie visible reprend le focus
            if (saisie.getVisibility() == View.VISIBLE) saisie.requestFocus();
            else p.requestFocus();
        }
    }

    /**
     * Resets the draft to its starting state: all answers empty, first step, nothing sent.
     */
    private static void nouveauBrouillon() {
        Arrays.fill(reponses, "");
        etape = 0;
        envoye = false;
    }

    // =============== affichage des etapes ===============

    private static void afficher(int n) {
        if (page == null) return;
        // etape is updated first because retenir, majEtapes and the row click handlers all read
        // it.
        etape = n;
        // Hides any message left by a previous step, an error or fin.
        info.setText("");
        info.setVisibility(View.GONE);
        // Restores the grey color that erreur may have turned red on the same hint line.
        exemple.setTextColor(GRIS);
        bGauche.setVisibility(View.VISIBLE);
        if (n < NB) {
            progression.setText((n + 1) + " / " + NB);
            question.setText(QUESTIONS[n]);
            exemple.setText(EXEMPLES[n]);
            exemple.setVisibility(EXEMPLES[n].length() > 0 ? View.VISIBLE : View.GONE);
            if (n == ETAPE_CHOIX) {
                // The choice step has no text field, so the keyboard is hidden and focus goes to
                // the page to keep Back working.
                cacherClavier();
                saisie.setVisibility(View.GONE);
                remplirChoix();
                choix.setVisibility(View.VISIBLE);
                page.requestFocus();
            } else {
                choix.setVisibility(View.GONE);
                saisie.setVisibility(View.VISIBLE);
                // etapes 0 et 2 : plusieurs lignes (Enter = retour a la ligne)
                boolean multi = (n == 0 || n == 2);
                saisie.setInputType(InputType.TYPE_CLASS_TEXT
                        | (multi ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));
                saisie.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_FLAG_NO_EXTRACT_UI
                        | (multi ? EditorInfo.IME_ACTION_NONE : EditorInfo.IME_ACTION_NEXT));
                saisie.setMinLines(multi ? 3 : 1);
                saisie.setMaxLines(multi ? 4 : 1);
                // The filter is replaced on each step, so each field takes the limit of its own
                // question.
                saisie.setFilters(new InputFilter[] { new InputFilter.LengthFilter(LONGUEURS[n]) });
                saisie.setText(reponses[n]);
                // Restores the saved answer and puts the cursor at its end.
                saisie.setSelection(saisie.getText().length());
                saisie.requestFocus();
            }
            // The left label matches what gauche does: close on the first step, go back on the
            // others.
            tGauche.setText(n == 0 ? "\u9589\u3058\u308B" : "\u623B\u308B");
            tDroite.setText("\u6B21\u3078");
        } else {
            // derniere page : verification du contenu a envoyer
            progression.setText("\u78BA\u8A8D");
            question.setText("\u9001\u4FE1\u5185\u5BB9\u306E\u78BA\u8A8D");
            exemple.setText("\u5185\u5BB9\u3092\u78BA\u8A8D\u3057\u3066\u3001\u300C\u9001\u4FE1\u300D\u3092"
                    + "\u62BC\u3057\u3066\u304F\u3060\u3055\u3044\u3002");
            exemple.setVisibility(View.VISIBLE);
            saisie.setVisibility(View.GONE);
            choix.setVisibility(View.GONE);
            cacherClavier();
            page.requestFocus();
            // Builds one line per question with its title and answer; an empty answer is shown
            // with a placeholder text.
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < NB; i++) {
                sb.append("\u3010").append(TITRES[i]).append("\u3011 ")
                        .append(reponses[i].length() > 0 ? reponses[i] : "\uFF08\u672A\u8A18\u5165\uFF09")
                        .append('\n');
            }
            sb.append("\n\u9001\u4FE1\u3055\u308C\u308B\u5185\u5BB9\uFF1A\u4E0A\u306E\u56DE\u7B54\u3001\u7AEF\u672B"
                    + "\u306E\u60C5\u5831\uFF08\u6A5F\u7A2E\u30FBAndroid\u306E\u30D0\u30FC\u30B8\u30E7\u30F3\uFF09"
                    + "\u3001\u30B2\u30FC\u30E0\u306E\u30ED\u30B0");
            info.setText(sb.toString());
            info.setVisibility(View.VISIBLE);
            tGauche.setText("\u623B\u308B");
            tDroite.setText("\u9001\u4FE1");
        }
        // The step list is rebuilt after etape changes so the highlighted row follows the current
        // step.
        majEtapes();
        defile.scrollTo(0, 0);
    }

    /** Rafraichit la liste d'etapes (cliquables). */
    private static void majEtapes() {
        // All rows are removed and created again on every call, so the list always reflects the
        // current answers.
        listeEtapes.removeAllViews();
        for (int i = 0; i <= NB; i++) {
            final int k = i;
            // NB+1 rows are built; the last one stands for the review page and is active when
            // etape equals NB.
            boolean active = (i == Math.min(etape, NB));
            // A question counts as done once its answer is non-empty; the review row never counts
            // as done.
            boolean faite = (i < NB && reponses[i].length() > 0);
            LinearLayout ligne = new LinearLayout(act);
            ligne.setOrientation(LinearLayout.HORIZONTAL);
            ligne.setGravity(Gravity.CENTER_VERTICAL);
            ligne.setPadding(px(10), 0, px(10), 0);
            ligne.setBackground(active ? arrondi(0xFF4A3A6E, OR, 2f, 6)
                    : arrondi(0xF2FFFFFF, BORD, 2f, 6));
            TextView num = texte(act, i < NB ? String.valueOf(i + 1) : "\u78BA",
                    17, active ? ENCRE : (faite ? 0xFFFFFFFF : GRIS), true);
            num.setGravity(Gravity.CENTER);
            GradientDrawable badge = new GradientDrawable();
            badge.setShape(GradientDrawable.OVAL);
            badge.setColor(active ? 0xFFFFFFFF : (faite ? OR : 0xFFE9E5F0));
            num.setBackground(badge);
            ligne.addView(num, new LinearLayout.LayoutParams(px(34), px(34)));

            LinearLayout col = new LinearLayout(act);
            col.setOrientation(LinearLayout.VERTICAL);
            TextView tit = texte(act, i < NB ? TITRES[i] : "\u78BA\u8A8D\u30FB\u9001\u4FE1",
                    18, active ? 0xFFFFFFFF : ENCRE, true);
            tit.setSingleLine(true);
            col.addView(tit);
            if (i < NB) {
                String apercu;
                if (reponses[i].length() == 0) {
                    // An unanswered row shows a placeholder; the last question gets a different
                    // placeholder from the others.
                    apercu = (i == NB - 1) ? "\u4efb\u610f" : "\u672a\u8a18\u5165";
                } else {
                    String s = reponses[i].replace('\n', ' ');
                    // Newlines become spaces so the preview stays on one line. A 20-character
                    // answer shows its first 12 characters plus an ellipsis; one of 13 characters
                    // or fewer is shown whole.
                    apercu = s.length() > 13 ? s.substring(0, 12) + "\u2026" : s;
                }
                TextView pa = texte(act, apercu, 13, active ? 0xFFE0D8F0 : GRIS, false);
                pa.setSingleLine(true);
                col.addView(pa);
            }
            LinearLayout.LayoutParams lc = new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
            lc.leftMargin = px(10);
            ligne.addView(col, lc);
            // A row click can jump to any step, the review page included, without the checks
            // droite makes; the review page's send button checks the required answers again.
            ligne.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // pas de changement d'etape pendant ou apres l'envoi
                    if (envoiEnCours || envoye || k == etape) return;
                    Accueil.commande("son 12", null);
                    retenir();           // on ne perd pas ce qu'on vient de taper
                    afficher(k);
                }
            });
            LinearLayout.LayoutParams lv = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
            // Every row gets weight 1 and a zero height, so the NB+1 rows share the list's height
            // equally; the gap is left out under the last row.
            if (i < NB) lv.bottomMargin = px(6);
            listeEtapes.addView(ligne, lv);
        }
    }

    /** Les 3 choix de l'etape 4 s'echangent sans envoyer (pas de clavier a reouvrir). */
    private static void remplirChoix() {
        choix.removeAllViews();
        for (final String c : CHOIX) {
            // A button is highlighted when its label equals the stored answer, so at most one of
            // the labels is selected.
            boolean sel = c.equals(reponses[ETAPE_CHOIX]);
            FrameLayout b = new FrameLayout(act);
            b.setBackground(arrondi(sel ? ROUGE : 0xFFFFFFFF, sel ? 0xFF8E0A20 : 0xFFD8C79A,
                    2f, 8));
            TextView t = texte(act, c, 21, sel ? 0xFFFFFFFF : TEXTE, true);
            t.setGravity(Gravity.CENTER);
            b.addView(t, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));
            b.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Accueil.commande("son 12", null);
                    // Picking a choice only stores it and redraws the buttons and the list; the
                    // step does not change until droite.
                    reponses[ETAPE_CHOIX] = c;
                    remplirChoix();
                    majEtapes();
                }
            });
            LinearLayout.LayoutParams lb = new LinearLayout.LayoutParams(0,
                    px(64), 1f);
            lb.leftMargin = lb.rightMargin = px(8);
            choix.addView(b, lb);
        }
    }

    // =============== navigation ===============

    /** Bouton "gauche" : ferme la page a la premiere etape, sinon revient. */
    private static void gauche() {
        // pas de retour arriere ni de fermeture pendant l'envoi
        if (envoiEnCours) return;
        // Once a report is sent, the left button closes the page instead of stepping back.
        if (envoye || etape == 0) { fermer(); return; }
        retenir();
        afficher(etape - 1);
    }

    /** Bouton "droite" : etape suivante, ou "envoyer" sur la derniere page. */
    private static void droite() {
        // Ignored while a send is running, like gauche.
        if (envoiEnCours) return;
        // After a send, the right button (relabelled by fin) closes the page.
        if (envoye) { fermer(); return; }
        if (etape < NB) {
            // The field is saved before validation, so the checks below see what was just typed.
            retenir();
            // The first answer needs at least two characters after trimming; a single letter such
            // as "a" is refused and the step does not change.
            if (etape == 0 && reponses[0].length() < 2) { erreur("\u8D77\u304D\u305F\u3053\u3068\u3092\u5165\u529B\u3057\u3066\u304F\u3060\u3055\u3044\u3002"); return; }
            if (etape == ETAPE_CHOIX && reponses[ETAPE_CHOIX].length() == 0) {
                erreur("\u3069\u308C\u304B\u4E00\u3064\u3092\u9078\u3093\u3067\u304F\u3060\u3055\u3044\u3002");
                return;
            }
            afficher(etape + 1);
        } else {
            // derniere page : on revalide tout (les reponses 1 et 4 sont obligatoires)
            if (reponses[0].length() < 2) {
                // The review page is reachable without passing these checks, so a missing required
                // answer sends the user back to that step with the error shown.
                afficher(0);
                erreur("\u8D77\u304D\u305F\u3053\u3068\u3092\u5165\u529B\u3057\u3066\u304F\u3060\u3055\u3044\u3002");
            } else if (reponses[ETAPE_CHOIX].length() == 0) {
                afficher(ETAPE_CHOIX);
                erreur("\u3069\u308C\u304B\u4E00\u3064\u3092\u9078\u3093\u3067\u304F\u3060\u3055\u3044\u3002");
            } else {
                envoyer();
            }
        }
    }

    private static void erreur(String msg) {
        // Errors reuse the hint line in red; the next afficher call restores its grey color and
        // its text.
        exemple.setText(msg);
        exemple.setTextColor(ROUGE);
        exemple.setVisibility(View.VISIBLE);
    }

    /** Recopie le champ de saisie dans le brouillon. */
    private static void retenir() {
        // Does nothing when the page is closed or on the review page, where no field holds an
        // answer.
        if (page == null || etape >= NB) return;
        // The choice step is skipped because its answer is set directly by the buttons, and the
        // hidden field may still hold text from another step.
        if (etape != ETAPE_CHOIX) reponses[etape] = saisie.getText().toString().trim();
    }

    /** Grise les boutons pendant l'envoi. */
    private static void majEnvoi() {
        if (page == null) return;
        // Greying is only visual: the click handlers still run and return early because
        // envoiEnCours is set.
        bGauche.setAlpha(envoiEnCours ? 0.5f : 1f);
        bDroite.setAlpha(envoiEnCours ? 0.5f : 1f);
        if (envoiEnCours) {
            progression.setText("\u9001\u4FE1\u4E2D\u2026");
            info.setText("\u9001\u4FE1\u3057\u3066\u3044\u307E\u3059\u3002"
                    + "\u3057\u3070\u3089\u304F\u304A\u5F85\u3061\u304F\u3060\u3055\u3044\u3002");
            info.setVisibility(View.VISIBLE);
        }
    }

    // =============== envoi ===============

    private static void envoyer() {
        // The application context is used because the send thread and the later resend thread may
        // outlive this activity.
        final Context ctx = act.getApplicationContext();
        final SharedPreferences sp = ctx.getSharedPreferences("evvera_rapport", 0);
        long dernier = sp.getLong("dernier", 0);
        long maintenant = System.currentTimeMillis();
        // Rate limit between successful reports. With dernier at 100,000 ms and the clock at
        // 160,000 ms, the 60,000 ms gap is under 120,000, so the send is refused; if the clock
        // reads earlier than dernier, the wait is skipped.
        if (maintenant - dernier < ATTENTE_MS && maintenant >= dernier) {
            erreur("\u5c11\u3057\u6642\u9593\u3092\u304a\u3044\u3066\u304b\u3089\u3001"
                    + "\u3082\u3046\u4e00\u5ea6\u9001\u4fe1\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
            return;
        }
        // The flag is set before the thread starts, so taps made meanwhile cannot start a second
        // send.
        envoiEnCours = true;
        majEnvoi();
        // The thread works on a snapshot of the answers, so later changes to the draft do not
        // affect this report.
        final String[] copie = reponses.clone();
        new Thread(new Runnable() {
            @Override public void run() {
                // 1) tout prepare AVANT d'afficher un succes (jamais d'erreur silencieuse)
                Corps corps = null;
                String erreur = null;
                try {
                    // The body is built first; any failure here leaves corps null and sets an
                    // error, so nothing is sent or kept.
                    corps = preparer(ctx, copie);
                } catch (Exception e) {
                    Downloader.log("rapport : preparation impossible : " + e);
                    erreur = "\u9001\u4FE1\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F\u3002";
                }
                // 2) envoi immediat ; en cas d'echec, on garde et on reessaiera
                boolean garde = false;
                if (corps != null) {
                    // -1 stays as the code when no response arrives, whether the address is
                    // missing or the request throws.
                    int code = -1;
                    try {
                        String url = adresseWebhook();
                        if (url != null) code = envoyerCorps(url, corps);
                        Downloader.log("rapport : envoi -> " + code);
                    } catch (Exception e) {
                        Downloader.log("rapport : echec de l'envoi : " + e);
                    }
                    // 400 and 413 are treated as final refusals: an error is shown and the body is
                    // not kept, since sending it again would get the same answer.
                    if (code == 400 || code == 413) {
                        // refus definitif : pas de boucle de renvoi
                        erreur = "\u9001\u4FE1\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F"
                                + "\uFF08" + code + "\uFF09\u3002";
                    } else if (code >= 200 && code < 300) {
                        // A successful send also starts the resend thread, which does nothing if
                        // no kept reports are waiting.
                        lancerEnvoiAuto(ctx, 5000);   // au cas ou d'autres rapports attendent
                    } else {
                        // Any other result, including no response, 429 or 5xx, keeps the body on
                        // the device; an error is shown only if keeping it fails too.
                        garde = garder(ctx, corps);
                        if (!garde) erreur = "\u9001\u4FE1\u3067\u304D\u307E\u305B\u3093\u3067\u3057\u305F\u3002"
                                + "\u901A\u4FE1\u72B6\u614B\u3092\u78BA\u8A8D\u3057\u3066\u3001"
                                + "\u3082\u3046\u4E00\u5EA6\u304A\u8A66\u3057\u304F\u3060\u3055\u3044\u3002";
                    }
                }
                final boolean gardeF = garde;
                final String erreurF = erreur;
                // fin touches views and static UI state, so it is posted to the main thread.
                UI.post(new Runnable() { @Override public void run() {
                    fin(ctx, sp, erreurF, gardeF);
                }});
            }
        }).start();
    }

    private static void fin(Context ctx, SharedPreferences sp, String erreur, boolean garde) {
        // Cleared first, so navigation works again whatever the outcome.
        envoiEnCours = false;
        if (erreur == null) {
            // The timestamp for the rate limit is written only on success, sent or kept; a failed
            // attempt can be retried at once.
            sp.edit().putLong("dernier", System.currentTimeMillis()).apply();
            envoye = true;
            // le rapport a ete garde : renvoi automatique dans une minute
            if (garde) lancerEnvoiAuto(ctx, 60000);
        }
        // A kept report and a sent one get different title and message texts.
        String titre = garde
                ? "\u5831\u544A\u3092\u4FDD\u5B58\u3057\u307E\u3057\u305F" : "\u9001\u4FE1\u5B8C\u4E86";
        String msg = garde
                ? "\u30A4\u30F3\u30BF\u30FC\u30CD\u30C3\u30C8\u306B\u63A5\u7D9A\u3067\u304D\u306A\u304B"
                + "\u3063\u305F\u305F\u3081\u3001\u5831\u544A\u3092\u3053\u306E\u7AEF\u672B\u306B"
                + "\u4FDD\u5B58\u3057\u307E\u3057\u305F\u3002\n\u63A5\u7D9A\u304C\u623B\u3063"
                + "\u305F\u3089\u3001\u81EA\u52D5\u3067\u9001\u4FE1\u3057\u307E\u3059\u3002"
                : "\u3054\u5831\u544A\u3042\u308A\u304C\u3068\u3046\u3054\u3056\u3044\u307E\u3059\uFF01\n"
                + "\u5185\u5BB9\u3092\u78BA\u8A8D\u3057\u3066\u3001\u4FEE\u6B63\u306B\u5F79\u7ACB\u3066"
                + "\u307E\u3059\u3002";
        // If the page was closed during the send, success gives a toast and a fresh draft; on
        // failure the draft is kept silently for the next opening.
        if (page == null) {
            // page refermee : toast, et un brouillon vierge
            if (erreur == null) {
                nouveauBrouillon();
                Toast.makeText(ctx, titre, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Restores full opacity on the buttons now that envoiEnCours is false.
        majEnvoi();
        if (erreur == null) {
            progression.setText("\u5B8C\u4E86");
            question.setText(titre);
            exemple.setVisibility(View.GONE);
            info.setText(msg);
            info.setVisibility(View.VISIBLE);
            // The left button is hidden after success, leaving only the right one, which droite
            // turns into a close because envoye is set.
            bGauche.setVisibility(View.GONE);
            tDroite.setText("\u9589\u3058\u308B");
            majEtapes();
        } else {
            progression.setText("\u78BA\u8A8D");
            info.setText(erreur);
            info.setVisibility(View.VISIBLE);
            // etape is still NB, so the relabelled button calls envoyer again; no rate-limit stamp
            // was written, so the retry is not blocked.
            tDroite.setText("\u518D\u9001\u4FE1");
        }
    }

    // =============== interface (menu frugal) ===============

    private static int px(float dp) {
        // Converts a design size to pixels; with unite 1.5, px(62) rounds 93.0 to 93.
        return Math.round(dp * unite);
    }

    private static TextView texte(Context c, String s, float size, int couleur, boolean gras) {
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextColor(couleur);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * unite);
        if (gras) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private static GradientDrawable arrondi(int fond, int cadre, float epaisseur, float rayon) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fond);
        g.setCornerRadius(rayon * unite);
        // The border is drawn only for a positive thickness and is at least one pixel wide, so a
        // thin border stays visible at small scales.
        if (epaisseur > 0) g.setStroke(Math.max(1, px(epaisseur)), cadre);
        return g;
    }

    /** Papier quadrille : damier de deux teintes claires. Tuile 2x2 generee au
        pixel pres, sans image embarquee. */
    private static Drawable fondCarreaux(Context ctx) {
        // Each square is 28 scaled units, never under 8 pixels; with unite 1 the tile is 56 by 56
        // pixels.
        final int big = Math.max(8, px(28));
        final int DUO_FOND = 0xFFF3F0F8;
        final int DUO_TRAIT = 0xFFE8E3F1;
        int t = big * 2;
        Bitmap b = Bitmap.createBitmap(t, t, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        cv.drawColor(DUO_FOND);
        Paint p = new Paint();
        p.setColor(DUO_TRAIT);
        // Colors the top-left and bottom-right quarters, so the repeated tile forms a
        // checkerboard.
        cv.drawRect(0, 0, big, big, p);
        cv.drawRect(big, big, t, t, p);
        BitmapDrawable tile = new BitmapDrawable(ctx.getResources(), b);
        // REPEAT on both axes tiles the small bitmap over the whole page instead of stretching it.
        tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        return tile;
    }

    /** Fleche de retour generee : disque sombre, corps blanc, fleche rouge. */
    private static Bitmap flecheRetour(int d) {
        Bitmap b = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Every point below is a multiple of the radius, so the icon keeps its shape at any size
        // d.
        float r = d / 2f;
        p.setColor(0xFF2E2540);                       // liseret sombre
        cv.drawCircle(r, r, r, p);
        p.setColor(0xFFFFFFFF);                       // corps blanc
        cv.drawCircle(r, r, r * 0.82f, p);
        p.setColor(ROUGE);                            // fleche rouge
        Path fl = new Path();
        // The path starts at the left tip and runs clockwise around the arrow head and its tail,
        // so the arrow points left.
        fl.moveTo(r * 0.40f, r);                      // pointe gauche
        fl.lineTo(r * 0.98f, r * 0.48f);              // aile haute
        fl.lineTo(r * 0.98f, r * 0.78f);              // encoche haute
        fl.lineTo(r * 1.58f, r * 0.78f);              // queue haut
        fl.lineTo(r * 1.58f, r * 1.22f);              // queue bas
        fl.lineTo(r * 0.98f, r * 1.22f);              // encoche basse
        fl.lineTo(r * 0.98f, r * 1.52f);              // aile base
        fl.close();
        cv.drawPath(fl, p);
        return b;
    }

    private static FrameLayout bouton(Context ctx, final boolean primaire) {
        FrameLayout b = new FrameLayout(ctx);
        // Only the primary button tries the image asset; if it is missing, it falls back to a
        // drawn red background.
        Bitmap img = primaire
                ? Accueil.image(ctx, "evvera/accueil_dialogue_ok.png") : null;
        if (img != null) {
            b.setBackground(new BitmapDrawable(ctx.getResources(), img));
        } else if (primaire) {
            b.setBackground(arrondi(ROUGE, 0xFF8E0A20, 2f, 10));
        } else {
            GradientDrawable g = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[] { 0xFFFFFFFF, 0xFFDCD8E4 });
            g.setCornerRadius(10 * unite);
            g.setStroke(Math.max(1, px(2)), 0xFF8A8296);
            b.setBackground(g);
        }
        // The label is the button's only child; ouvrir reads it back with getChildAt(0) and sets
        // its text later in afficher and fin.
        TextView t = texte(ctx, "", 24, primaire ? 0xFFFFFFFF : 0xFF3A3346, true);
        t.setGravity(Gravity.CENTER);
        b.addView(t, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        return b;
    }

    // =============== utilitaires ===============

    private static void cacherClavier() {
        // Safe to call before ouvrir has run: without an activity or a field, nothing happens.
        if (act == null || saisie == null) return;
        InputMethodManager im = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the field's window token, whichever view currently has focus.
        if (im != null) im.hideSoftInputFromWindow(saisie.getWindowToken(), 0);
    }

    // =============== envoi du rapport ===============

    private static final int JOURNAL_AVANT_MAX = 2 * 1024 * 1024;          // lancements precedents
    /**
     * Holds a finished request body together with its boundary, which the Content-Type header must
     * repeat; a kept report stores both.
     */
    static final class Corps { String limite; byte[] octets; }

    /** Construit le multipart : embed + le journal en piece jointe. */
    private static Corps preparer(Context ctx, String[] rep) throws Exception {
        // The device info is built once and used twice: as the last embed field and at the head of
        // the attached log.
        String infos = infosAppareil(ctx);
        JSONObject embed = new JSONObject();
        embed.put("title", "\u4E0D\u5177\u5408\u306E\u5831\u544A");
        // The embed color is ROUGE without its alpha byte.
        embed.put("color", 0xC8102E);
        JSONArray champs = new JSONArray();
        for (int i = 0; i < NB; i++) {
            JSONObject f = new JSONObject();
            f.put("name", TITRES[i]);
            String v = rep[i].length() > 0 ? rep[i] : "\uFF08\u672A\u8A18\u5165\uFF09";
            // Each field value is cut to its first 1000 characters.
            if (v.length() > 1000) v = v.substring(0, 1000);
            f.put("value", v);
            f.put("inline", i == ETAPE_CHOIX);    // la "frequence" cote a cote
            champs.put(f);
        }
        JSONObject f = new JSONObject();
        f.put("name", "\u7AEF\u672B");
        f.put("value", infos.length() > 1000 ? infos.substring(0, 1000) : infos);
        champs.put(f);
        embed.put("fields", champs);
        // The user report adds no extra text to the header line, and its attached log is limited
        // only by the logcat caps inside journal.
        return multipart(embed, "", journal(infos).getBytes("UTF-8"));
    }

    /** Rapport automatique apres un plantage. Renvoie 0 = envoye, 1 = garde pour plus
        tard (renvoi automatique lance), -1 = rien n'a pu etre envoye ni garde. */
    static int envoyerPlantage(Context ctx, String resume, String log) {
        // Does all its work, network request included, on the calling thread and reports the
        // outcome as a code instead of throwing.
        Corps c = null;
        try {
            String infos = infosAppareil(ctx);
            JSONObject embed = new JSONObject();
            embed.put("title", "\u7570\u5e38\u7d42\u4e86\u306e\u5831\u544a\uff08\u81ea\u52d5\uff09");
            embed.put("color", 0xE67E22);
            JSONArray champs = new JSONArray();
            JSONObject f = new JSONObject();
            f.put("name", "\u5185\u5bb9");
            String v = resume.length() > 0 ? resume : "-";
            if (v.length() > 1000) v = v.substring(0, 1000);
            f.put("value", v);
            champs.put(f);
            f = new JSONObject();
            f.put("name", "\u7AEF\u672B");
            f.put("value", infos.length() > 1000 ? infos.substring(0, 1000) : infos);
            champs.put(f);
            embed.put("fields", champs);
            byte[] files = log.getBytes("UTF-8");
            // A log longer than JOURNAL_MAX bytes keeps only its last JOURNAL_MAX bytes; a 5 MiB
            // log keeps its final 3 MiB.
            if (files.length > JOURNAL_MAX)
                files = Arrays.copyOfRange(files, files.length - JOURNAL_MAX,
                        files.length);
            c = multipart(embed, " \u30fb \u7570\u5e38\u7d42\u4e86", files);
        } catch (Exception e) {
            Downloader.log("rapport de plantage : preparation impossible : " + e);
            return -1;
        }
        int code = -1;
        try {
            // Any exception, such as no network or a timeout, leaves code at -1 and leads to
            // keeping the report.
            code = envoyerCorps(adresseWebhook(), c);
        } catch (Exception e) {
            Downloader.log("rapport de plantage : pas de connexion ("
                    + e.getClass().getSimpleName() + ")");
        }
        Downloader.log("rapport de plantage : envoi -> " + code);
        // On success, other kept reports are resent after 5 seconds.
        if (code >= 200 && code < 300) {
            lancerEnvoiAuto(ctx, 5000);
            return 0;
        }
        if (code == 400 || code == 413) return -1;   // definitivement refuse
        // A kept crash report is retried after 30 seconds; 1 tells the caller it was stored.
        if (garder(ctx, c)) { lancerEnvoiAuto(ctx, 30000); return 1; }
        return -1;
    }

    private static Corps multipart(JSONObject embed, String contenuExtra, byte[] files)
            throws Exception {
        // Builds the JSON part: the sender name, a header line with the device model, no allowed
        // mentions and the single embed.
        JSONObject payload = new JSONObject();
        payload.put("username", "\u5200\u4F7F\u30CE\u5DEB\u5973 \u4E0D\u5177\u5408\u5831\u544A");
        // le texte au-dessus de l'embed sert de repere (version, plantage ou rapport)
        payload.put("content", "v2.3.1 \u30fb "
                + Build.MANUFACTURER + " " + Build.MODEL + contenuExtra);
        JSONObject mentions = new JSONObject();
        mentions.put("parse", new JSONArray());   // aucune mention n'est declenchee
        payload.put("allowed_mentions", mentions);
        JSONArray embeds = new JSONArray();
        embeds.put(embed);
        payload.put("embeds", embeds);

        // The boundary is made unique from the nanosecond clock in hex, so it is very unlikely to
        // occur inside the JSON or the log.
        String limite = "----evvera" + Long.toHexString(System.nanoTime());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first part carries the JSON under the form name payload_json.
        ecrire(out, "--" + limite + "\r\nContent-Disposition: form-data; name=\"payload_json\"\r\n"
                + "Content-Type: application/json\r\n\r\n");
        ecrire(out, payload.toString());
        // The second part attaches the log bytes as a text file named journal.txt.
        ecrire(out, "\r\n--" + limite + "\r\nContent-Disposition: form-data; "
                + "name=\"files[0]\"; filename=\"journal.txt\"\r\n"
                + "Content-Type: text/plain; charset=utf-8\r\n\r\n");
        out.write(files);
        // The closing boundary ends with two dashes, which marks the end of the multipart body.
        ecrire(out, "\r\n--" + limite + "--\r\n");
        Corps c = new Corps();
        c.limite = limite;
        c.octets = out.toByteArray();
        return c;
    }

    /** Envoie un multipart construit. Renvoie le code HTTP ; toute exception = pas
        de reseau. */
    private static int envoyerCorps(String url, Corps c) throws Exception {
        // Throws on a malformed address or on connection failure; callers treat every exception as
        // no network.
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(15000);
        con.setReadTimeout(30000);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "TojiNoMiko/2.3.1");
        con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + c.limite);
        // The exact body length is declared up front, so the body streams out with a
        // Content-Length header.
        con.setFixedLengthStreamingMode(c.octets.length);
        try {
            OutputStream os = con.getOutputStream();
            try {
                os.write(c.octets);
            } finally {
                os.close();
            }
            // Reading the status waits for the server's reply, bounded by the 30-second read
            // timeout.
            int code = con.getResponseCode();
            try {
                // For codes of 400 and above, HttpURLConnection throws from getInputStream, so the
                // error stream is closed instead; failures while closing are ignored.
                InputStream resp = code >= 400 ? con.getErrorStream() : con.getInputStream();
                if (resp != null) resp.close();
            } catch (Exception ignore) {}
            return code;
        } finally {
            // Disconnects whether the write, the status read or nothing failed.
            con.disconnect();
        }
    }

    /**
     * Every text part is written as UTF-8, matching the charset declared for the log part.
     */
    private static void ecrire(ByteArrayOutputStream out, String s) throws Exception {
        out.write(s.getBytes("UTF-8"));
    }

    // =============== rapports gardes pour plus tard ===============

    private static final String DOSSIER_ATTENTE = "rapports_en_attente";
    /**
     * At most this many reports are stored; garder deletes the oldest to make room.
     */
    private static final int MAX_ATTENTE = 3;                 // 3 rapports gardes au plus
    /**
     * Kept reports older than two weeks, measured from their last-modified time, are deleted
     * instead of sent.
     */
    private static final long DUREE_ATTENTE_MS = 14L * 24 * 3600 * 1000;  // 2 semaines

    /** Garde le rapport sur le stockage prive (ecrit en .tmp puis renomme) et supprime
        les plus vieux au-dela de MAX_ATTENTE. */
    private static synchronized boolean garder(Context ctx, Corps c) {
        // Returns true only when the report ends up under its final .rap name; any failure is
        // logged and returns false.
        try {
            File dir = new File(ctx.getFilesDir(), DOSSIER_ATTENTE);
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            File[] vieux = enAttente(ctx);
            // Deletes the oldest files so that adding this one leaves at most MAX_ATTENTE. With 3
            // waiting, index 0 goes, leaving 2 plus the new one; with 5 waiting, indexes 0 to 2
            // go; with fewer than 3, nothing is deleted.
            for (int i = 0; i <= vieux.length - MAX_ATTENTE; i++) vieux[i].delete();
            // The temporary name is fixed; the method is synchronized, so two calls never write it
            // at the same time.
            File tmp = new File(dir, "nouveau.tmp");
            FileOutputStream out = new FileOutputStream(tmp);
            try {
                // File format: the boundary on the first line, then the raw body bytes;
                // envoyerEnAttente splits them at the first newline.
                out.write((c.limite + "\n").getBytes("UTF-8"));
                out.write(c.octets);
            } finally {
                out.close();
            }
            // Only the renamed .rap file is picked up by enAttente, so an interrupted write never
            // looks like a queued report.
            boolean ok = tmp.renameTo(new File(dir, System.currentTimeMillis() + ".rap"));
            Downloader.log("rapport : garde pour plus tard (" + (ok ? "ok" : "echec") + ")");
            return ok;
        } catch (Exception e) {
            Downloader.log("rapport : impossible de garder le rapport : " + e);
            return false;
        }
    }

    /**
     * Lists the kept reports, oldest first, ignoring files that do not end in .rap.
     */
    private static File[] enAttente(Context ctx) {
        File[] fs = new File(ctx.getFilesDir(), DOSSIER_ATTENTE).listFiles(new FilenameFilter() {
            @Override public boolean accept(File d, String name) {
                return name.endsWith(".rap");
            }
        });
        // listFiles returns null when the folder does not exist, which here means no kept reports.
        if (fs == null) return new File[0];
        Arrays.sort(fs, new Comparator<File>() {
            @Override public int compare(File x, File y) {
                // Names are millisecond timestamps; names of equal length sort by text in time
                // order.
                return x.getName().compareTo(y.getName());   // le plus vieux en premier
            }
        });
        return fs;
    }

    // envoi auto : un seul fil a la fois
    private static boolean envoiAutoActif;

    /** Lance le renvoi automatique des rapports gardes (no-op si file vide ou deja lance). */
    static void lancerEnvoiAuto(final Context ctx, final long delaiMs) {
        // Uses the same Rapport.class lock as the synchronized garder, so checking the flag and
        // starting the thread happen as one step.
        synchronized (Rapport.class) {
            // No thread is started if one is already running or nothing is waiting.
            if (envoiAutoActif || enAttente(ctx).length == 0) return;
            envoiAutoActif = true;
        }
        Thread fil = new Thread(new Runnable() {
            @Override public void run() {
                try {
                    // The first attempt waits delaiMs, which lets callers pick 5 s, 30 s or 60 s
                    // depending on why the thread was started.
                    Thread.sleep(delaiMs);
                    // At most 12 rounds; only a result of 1 leads to a 10-minute wait and another
                    // round, so retries stop after about two hours.
                    for (int tentatives = 0; tentatives < 12; tentatives++) {
                        if (envoyerEnAttente(ctx) != 1) break;
                        Thread.sleep(10 * 60 * 1000L);    // pas de reseau : on retente
                    }
                } catch (InterruptedException ignore) {
                } finally {
                    // The flag is cleared in finally, so a later call can start a new thread even
                    // after an interruption.
                    synchronized (Rapport.class) { envoiAutoActif = false; }
                }
            }
        }, "evvera-rapports");
        fil.setDaemon(true);
        fil.setPriority(Thread.MIN_PRIORITY);
        fil.start();
    }

    /** Renvoie les rapports gardes, un par un (petite pause entre deux).
        0 = file videe, 1 = a retenter plus tard, 2 = abandon (pas d'URL ou refus). */
    private static int envoyerEnAttente(Context ctx) throws InterruptedException {
        // Reads the folder at each round, so reports kept since the last round are included.
        File[] fs = enAttente(ctx);
        if (fs.length == 0) return 0;
        String url = adresseWebhook();
        // Without an address, nothing is sent and 2 ends the resend loop.
        if (url == null) return 2;
        for (File f : fs) {
            // Expired reports are dropped without being sent.
            if (System.currentTimeMillis() - f.lastModified() > DUREE_ATTENTE_MS) {
                f.delete();                   // trop vieux
                continue;
            }
            Corps c;
            try {
                byte[] octets = lireFichier(f);
                // Finds the first newline, which separates the stored boundary from the body.
                int nl = 0;
                while (nl < octets.length && octets[nl] != '\n') nl++;
                // An empty boundary or a missing newline means the file cannot be parsed.
                if (nl == 0 || nl >= octets.length) throw new Exception("fichier abime");
                c = new Corps();
                c.limite = new String(octets, 0, nl, "UTF-8");
                c.octets = Arrays.copyOfRange(octets, nl + 1, octets.length);
            } catch (Exception e) {
                f.delete();                   // illisible : inutile d'insister
                continue;
            }
            int code;
            try {
                code = envoyerCorps(url, c);
            } catch (Exception e) {
                Downloader.log("rapport garde : toujours pas de connexion ("
                        + e.getClass().getSimpleName() + ")");
                // One network failure stops this round; the remaining files keep their order for
                // the next round.
                return 1;
            }
            Downloader.log("rapport garde : envoi -> " + code);
            // Sent files and refused ones (400, 413) are both deleted; the 2.5-second pause spaces
            // out requests to the server.
            if ((code >= 200 && code < 300) || code == 400 || code == 413) {
                f.delete();                   // envoye (ou definitivement refuse) : rayon
                Thread.sleep(2500);
            } else if (code == 429 || code >= 500) {
                // 429 and 5xx leave the file in place and ask for a retry later.
                return 1;                     // limitation ou serveur : on re-essaiera
            } else {
                // Any other status, for example 404, stops the resend loop and leaves the files on
                // the device.
                return 2;
            }
        }
        // Listing again catches files kept while this loop ran; any left means another round is
        // needed.
        return enAttente(ctx).length == 0 ? 0 : 1;
    }

    private static byte[] lireFichier(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        try {
            // The buffer starts at the file size, so a complete read usually needs no
            // reallocation.
            ByteArrayOutputStream tampon = new ByteArrayOutputStream((int) f.length());
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) tampon.write(b, 0, n);
            return tampon.toByteArray();
        } finally {
            in.close();
        }
    }

    private static String infosAppareil(Context ctx) {
        // Uses the same preferences file as the rate limit in envoyer.
        SharedPreferences sp = ctx.getSharedPreferences("evvera_rapport", 0);
        String id = sp.getString("id", null);
        if (id == null) {
            // A short random identifier is created on first use and stored, so later reports from
            // the same install carry the same value.
            id = UUID.randomUUID().toString().substring(0, 8);
            sp.edit().putString("id", id).apply();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u30D0\u30FC\u30B8\u30E7\u30F3: ").append("2.3.1").append('\n');
        sb.append("\u6A5F\u7A2E: ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL).append('\n');
        sb.append("Android: ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n");
        sb.append("\u753B\u9762: ").append(ctx.getResources().getDisplayMetrics().widthPixels)
                .append('x').append(ctx.getResources().getDisplayMetrics().heightPixels).append('\n');
        try {
            StatFs fs = new StatFs(ctx.getFilesDir().getAbsolutePath());
            // Free space in the app's files folder; if StatFs fails, this line is skipped.
            sb.append("\u7A7A\u304D\u5BB9\u91CF: ").append(Downloader.gb(fs.getAvailableBytes()))
                    .append('\n');
        } catch (Exception ignore) {}
        sb.append("\u30B2\u30FC\u30E0\u306E\u72B6\u614B: ").append(Accueil.dernierEtat).append('\n');
        sb.append("\u7AEF\u672BID: ").append(id).append('\n');
        // The local time includes the zone offset, so the time of a report stays readable wherever
        // it is viewed.
        sb.append("\u6642\u523B: ").append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z",
                Locale.US).format(new Date()));
        return sb.toString();
    }

    private static String journal(String infos) {
        StringBuilder sb = new StringBuilder();
        // The device info is repeated at the top of the log so the attachment can be read on its
        // own.
        sb.append(infos).append("\n\n");
        sb.append("===== journal du lanceur =====\n");
        // The launcher log is read under its own lock, so writes from other threads do not change
        // it during the copy.
        synchronized (Downloader.LOG) { sb.append(Downloader.LOG); }
        // lancements precedents : la fin du logcat, sans les lignes du processus actuel
        String pid = String.valueOf(android.os.Process.myPid());
        // Earlier output from the log buffer, with the lines of the current process removed and a
        // cap of JOURNAL_AVANT_MAX characters in the tail kept.
        String ancien = logcat(new String[] { "logcat", "-d", "-v", "threadtime" },
                null, JOURNAL_AVANT_MAX, " " + pid + " ");
        if (ancien != null && ancien.trim().length() > 0) {
            sb.append("\n===== journal des lancements precedents (logcat, la fin seulement) =====\n");
            sb.append(ancien);
        }
        // journal de ce processus : --pid d'abord, sinon filtre sur le pid dans la ligne
        sb.append("\n===== journal du jeu (logcat) =====\n");
        // Asks logcat for this process's lines only.
        String j = logcat(new String[] { "logcat", "-d", "-v", "threadtime",
                "--pid=" + pid }, null);
        // If that yields nothing, the full output is read instead and only lines containing the
        // pid between spaces are kept.
        if (j == null || j.trim().length() == 0)
            j = logcat(new String[] { "logcat", "-d", "-v", "threadtime" }, " " + pid + " ");
        sb.append(j != null ? j : "(journal illisible)\n");
        return sb.toString();
    }

    private static String logcat(String[] cmd, String filtre) {
        // Uses JOURNAL_MAX as the size cap.
        return logcat(cmd, filtre, JOURNAL_MAX);
    }

    /** Lance la commande et garde la fin de sa sortie (environ max/2 caracteres,
        coupes a une ligne). Renvoie null si la commande echoue. */
    static String logcat(String[] cmd, String filtre, int max) {
        // Passes no rejection text, so only filtre applies.
        return logcat(cmd, filtre, max, null);
    }

    static String logcat(String[] cmd, String filtre, int max, String rejet) {
        Process p = null;
        try {
            // Runs the command as a child process and reads its standard output line by line as
            // UTF-8.
            p = Runtime.getRuntime().exec(cmd);
            BufferedReader r = new BufferedReader(
                    new InputStreamReader(p.getInputStream(), "UTF-8"));
            ArrayDeque<String> fin = new ArrayDeque<String>();
            int taille = 0;
            String ligne;
            while ((ligne = r.readLine()) != null) {
                // With a filter, only lines containing it are kept.
                if (filtre != null && !ligne.contains(filtre)) continue;
                // Lines containing the rejection text are dropped.
                if (rejet != null && ligne.contains(rejet)) continue;
                fin.addLast(ligne);
                taille += ligne.length() + 1;
                // Oldest lines are dropped once the kept text, newlines included, exceeds max/2
                // characters; with JOURNAL_MAX that is 1,572,864, so only the end of a long log
                // remains.
                while (taille > max / 2 && !fin.isEmpty()) {
                    taille -= fin.removeFirst().length() + 1;
                }
            }
            r.close();
            StringBuilder sb = new StringBuilder(taille + 16);
            for (String l : fin) sb.append(l).append('\n');
            return sb.toString();
        } catch (Exception e) {
            // Any failure, such as a command that cannot start, returns null, which journal
            // reports as an unreadable log.
            return null;
        } finally {
            // The child process is destroyed in every case, so it does not keep running after the
            // read.
            if (p != null) p.destroy();
        }
    }

    /**
     * Returns the fixed endpoint that every report is posted to.
     */
    private static String adresseWebhook() {
        return "https://rapports.example/api/rapport";
    }
}
