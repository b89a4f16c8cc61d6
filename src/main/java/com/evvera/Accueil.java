/*
 * Builds and runs a native Android overlay on top of a game's home screen: a bar of image buttons
 * laid out in 1136 x 640 game units, a rotating banner of pages with end-date timers, currency
 * counters, count badges, modal dialogs and a quest panel. attach installs the views, then starts
 * a poll that sends "etat_menu" through commande and parses the space-separated reply. That reply
 * drives fades, badges, currency text and checks made when a screen is entered. commande runs
 * Bridge.call on one shared HandlerThread and posts each reply back to the main looper. Network
 * work (banner list, gacha settings, events, server status) runs on short-lived threads that write
 * under the app files directory and post results back to UI, and time checks go through
 * maintenant(), which follows the site clock once an HTTP Date header has been seen.
 */
package com.evvera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Interface native de l'accueil, posée par-dessus le jeu : barre de boutons,
 * bandeau défilant, monnaies, pastilles et dialogues.
 */
final class Accueil {

    /**
     * Ten minutes in milliseconds. The banner tick and installerBandeau each start a new
     * background refresh once this much uptime has passed since bandeauVerifie.
     */
    private static final long BANDEAU_RAFRAICHI = 10 * 60 * 1000;
    /**
     * Prefix of every download URL. telecharger only takes the clock offset from the Date header
     * of responses whose URL starts with this prefix.
     */
    static final String SITE = "https://jeu.example/tojinomiko";
    static final String BANDEAU_URL = SITE + "/gacha/";
    /**
     * Second location tried by telechargerBandeau(String, int), and only for names without a '/',
     * when the first download returns null.
     */
    static final String BANDEAU_URL_SECOURS = SITE + "/bandeau/";
    /**
     * One minute of uptime. A server or site check stamped less than this long ago lets the next
     * action skip a new check. The timestamps below start at minus this value, so the first
     * comparison against uptimeMillis always asks for a fresh check.
     */
    private static final long CONNEXION_RECENTE = 60000;
    /**
     * Multiplied by uMonnaies and applied as translationX to every currency view whenever the
     * polled menu is not 0.
     */
    private static final float DECALAGE_HORS_ACCUEIL = 68f;  // decalage des monnaies hors de l'accueil
    /**
     * Zone used for gacha_pool.txt dates when the text has no "fuseau" line.
     */
    static final String FUSEAU_DEFAUT = "Europe/Paris";
    static final String GACHA_URL = SITE + "/gacha/";
    /**
     * Duration in ms of the banner slide. Both layers animate for this long.
     */
    private static final long GLISSEMENT = 380;
    /**
     * Badge kinds. majPastille picks the source of the count from this value, and the expedition
     * kind is the only one counted without an account check.
     */
    private static final int PASTILLE_AMIS = 0;
    private static final int PASTILLE_EXPEDITION = 4;
    private static final int PASTILLE_GUILDE = 2;
    private static final int PASTILLE_MAILS = 1;
    private static final int PASTILLE_MISSIONS = 3;
    /**
     * Delay before the banner turns to the next page on its own. It restarts after every turn, and
     * keeps restarting while the bar is faded or a dialog is open.
     */
    private static final long PAUSE_BANDEAU = 4500;
    /**
     * Fill colours of the current page dot and of the other dots, used by majPoints.
     */
    private static final int POINT_ACTIF = -1;
    private static final int POINT_INACTIF = -8757312;
    static final String TAG = "evvera_accueil";

    /**
     * Written by surEtat from each poll: true only when menu is 0, the sub-screen is 0 and the
     * game reports nothing busy. surAccueil adds the overlay's own dialog and panel checks on top
     * of it.
     */
    private static volatile boolean accueilLibre;   // sur l'accueil, sans ecran par-dessus
    private static Activity act;
    private static Activity activiteBandeau;
    /**
     * Set while a background banner refresh runs. It is cleared on the UI thread when that refresh
     * posts back, so at most one refresh runs at a time.
     */
    private static boolean bandeauEnCours;
    private static View cadreBandeau;
    /**
     * Uptime when the current slide began. tournerBandeau treats a slide still flagged after 2000
     * ms as stuck.
     */
    private static long debutGlisse;
    private static float density;
    private static FrameLayout dialogue;
    /**
     * Last uptime majEnbu ran from the tick, which limits it to once per second.
     */
    private static long enbuMaj;
    /**
     * Last "phase|badge" key drawn on the tournament button. The bitmap is only rebuilt from
     * Saison when the key changes.
     */
    private static String enbuPastille;
    private static boolean enbuVerification;
    private static ImageView enbuVue;
    private static boolean equipesChargees;
    private static Saison.Feu feu;
    private static Drawable fondMinuterie;
    /**
     * True while ouvrirGacha prepares data on its thread. It blocks a second open and makes
     * surAccueil false.
     */
    private static boolean gachaEnCours;
    private static boolean glisse;
    private static boolean horsAccueil;             // sorti de l'accueil depuis la derniere fois
    /**
     * Uptime before which the bar stays hidden even on the home screen. Starting a fight sets it
     * 15 s ahead and opening the party screen sets it 6 s ahead. Leaving menu 0 or a refused fight
     * resets it to 0.
     */
    private static long masquerJusque;
    private static TextView minuterieBandeau;
    private static TextView minuterieGacha;
    private static long notifVue;
    /**
     * Index of the shown page in the three parallel page lists. tournerBandeau keeps it in range
     * with a modulo.
     */
    private static int pageBandeau;
    private static FrameLayout panneau;
    private static Pastille pastilleAmis;
    private static Pastille pastilleExpedition;
    private static Pastille pastilleGuilde;
    private static Pastille pastilleMails;
    private static Pastille pastilleMissions;
    /**
     * Uptime at which TOUR_BANDEAU next turns the page automatically.
     */
    private static long prochainTour;
    private static boolean raidVerification;
    private static View rangBandeau;
    private static boolean serveurVerification;
    private static volatile boolean siteRepond;
    private static TextView txtArgent;
    private static TextView txtEndurance;
    private static TextView txtPierres;
    /**
     * Index 0 is always the layer on screen. After each slide the two entries swap, so the
     * incoming layer becomes index 0.
     */
    private static ImageView[] vuesBandeau;       // les deux couches pour le glissement
    /**
     * Created on first use by worker(). It backs a single thread, so posted commands run one at a
     * time in posting order.
     */
    private static Handler worker;
    static final Handler UI = new Handler(Looper.getMainLooper());
    private static final ArrayList<ImageView> boutons = new ArrayList<>();
    /**
     * Menu from the last poll that reported a menu >= 0, or -1 before any. surEtat compares it
     * with the new menu to detect entering or leaving a screen.
     */
    private static int dernierMenu = -1;
    private static final ArrayList<View> barre = new ArrayList<>();
    /**
     * TOUR_BANDEAU, the banner touch handler and icone all treat a value at or below 0.5 as "bar
     * not usable".
     */
    private static float opaciteBarre = -1f;        // -1 = jamais affichee

    /**
     * Boutons de la barre d'accueil, image evvera/accueil_<id>.png :
     * id, action, parametre, x du centre, y, largeur, hauteur (en unites du jeu
     * a 1136 de large). y >= 0 : marge depuis le bas ; y < 0 : marge depuis le haut.
     */
    private static final String[][] BOUTONS = {
        {"enbu", "menu:NewPvEMatchMenu", "", "181", "6", "110", "95"},
        {"story", "menu:Quest_Move", "", "299.2", "6", "110", "95"},
        {"aradama", "raid", "MultiRaid", "417.4", "6", "110", "95"},
        {"kyouka", "bientot", "", "535.6", "6", "110", "95"},
        {"teiki", "bientot", "", "653.8", "6", "110", "95"},
        {"ensei", "expedition", "ExpeditionSetting", "772", "6", "110", "95"},
        {"shoji_member", "menu:Member", "", "890.2", "6", "110", "95"},
        {"gacha", "gacha", "", "1008.4", "6", "110", "95"},
        {"miru_blanc", "menu:KigaePose", "", "569", "128", "64", "62"},
        {"kigae_blanc", "menu:Kigae_Select", "", "632", "128", "64", "62"},
        {"ichiran_blanc", "menu:CardList", "", "695", "128", "64", "62"},
        {"okatana_blanc", "menu:WeaponMenu", "", "758", "128", "64", "62"},
        {"koukan_blanc", "echange", "", "822", "128", "64", "62"},
        {"shop_blanc", "menu:Shop", "", "884", "128", "64", "62"},
        {"mission_blanc", "menu:Mission", "", "947", "128", "64", "62"},
        {"present_blanc", "menu:Mail", "", "1011", "128", "64", "62"},
        {"guilde", "bientot", "@guilde", "759", "-17", "46", "46"},
        {"rapport", "rapport", "", "811", "-17", "46", "46"},
        {"chat", "chat", "", "863", "-17", "46", "46"},
        {"ami", "menu:FriendList", "", "915", "-17", "46", "46"},
        {"favori", "bientot", "Favorite", "967", "-17", "46", "46"},
        {"info", "info", "", "1019", "-17", "46", "46"},
    };

    /** Missions pretes a recevoir ; -1 tant que l'etat n'a pas ete lu. */
    static volatile int missionsARecevoir = -1;

    /** Expeditions revenues ; -1 tant que l'etat n'a pas ete lu. */
    static volatile int expeditionsRevenues = -1;

    /**
     * These three lists are index-aligned: entry i of each describes banner page i. They are
     * cleared and refilled together by installerBandeau.
     */
    private static final ArrayList<Bitmap> pagesImg = new ArrayList<>();
    private static final ArrayList<String> pagesAct = new ArrayList<>();
    /**
     * End time in ms that drives the timer above the banner. majMinuterie rebuilds the banner when
     * this time has passed.
     */
    private static final ArrayList<Long> pagesFin = new ArrayList<>();   // 0 = sans date de fin
    /**
     * One dot view per page. It stays empty when there is a single page.
     */
    private static final ArrayList<View> points = new ArrayList<>();
    /**
     * Game unit the current banner was built with. It is reused when an expired page forces a
     * rebuild.
     */
    private static float uniteBandeau = 1f;

    /**
     * Banner tick on the main thread. It reposts itself before doing anything, so the early return
     * below still keeps the loop running every 250 ms.
     */
    private static final Runnable TOUR_BANDEAU = new Runnable() {
        @Override public void run() {
            UI.postDelayed(this, 250);
            final long now = SystemClock.uptimeMillis();
            // While the bar is under half opacity or a dialog is open, the automatic turn keeps
            // being pushed back. After the bar reappears a full pause passes before the next turn.
            if (opaciteBarre < 0.5f || dialogue != null) {
                prochainTour = now + PAUSE_BANDEAU;
                return;
            }
            if (now >= prochainTour) tournerBandeau(1);
            majMinuterie();
            majPastilles();
            // The tournament button only needs a once-per-second refresh, while the timer and
            // badges update every tick.
            if (now - enbuMaj >= 1000) { enbuMaj = now; majEnbu(); }
            // Periodic refresh while a banner exists. telechargerBandeau stamps bandeauVerifie at
            // its start, so a failed attempt still waits another ten minutes.
            if (activiteBandeau != null
                    && now - bandeauVerifie >= BANDEAU_RAFRAICHI) {
                telechargerBandeau(activiteBandeau, uniteBandeau);
            }
        }
    };

    /**
     * Starting at minus the interval makes the first installerBandeau start a refresh at once.
     */
    private static long bandeauVerifie = -BANDEAU_RAFRAICHI;
    private static long connexionVue = -CONNEXION_RECENTE;
    /**
     * Banner list text, a newline, then the gacha settings text, as seen at the last build. A
     * refresh only rebuilds the banner when the new concatenation differs.
     */
    private static String bandeauActuel = "";
    /** Ecart entre l'heure du site et SystemClock.elapsedRealtime() ; Long.MIN_VALUE tant qu'inconnu. */
    private static long decalageSite = Long.MIN_VALUE;
    /**
     * Banners kept by preparerGacha, sorted by descending priority. majMinuterieGacha reads it by
     * the banner index that the poll reports.
     */
    private static ArrayList<String[]> gachaOrdre = new ArrayList<>();   // {id, fin ms, priorite}
    /**
     * Banner id followed by its end time. It makes the "this gacha ended" notice appear once per
     * banner end, not on every poll.
     */
    private static String gachaExpireVu = "";
    private static long serveurVu = -CONNEXION_RECENTE;
    /**
     * Stamped when the gacha is opened through the overlay. surEtat skips verifierGachaOuvert for
     * 20 s after this stamp. enbuAutorise below does the same for the tournament check.
     */
    private static long gachaAutorise = -CONNEXION_RECENTE;
    /**
     * Last successful tournament server check. verifierEnbu reuses it for one minute.
     */
    private static long enbuVu = -CONNEXION_RECENTE;
    private static long enbuAutorise = -CONNEXION_RECENTE;
    private static final ArrayList<View> monnaies = new ArrayList<>();
    private static float opaciteMonnaies = -1f;
    /**
     * -2 means nothing shown yet. Any real value (>= 0) differs, so the first valid poll always
     * writes the text.
     */
    private static int vuEndurance = -2;
    private static int vuEnduranceMax = -2;
    private static int vuPierres = -2;
    private static int vuArgent = -2;
    /**
     * Last endurance values from the poll. They are volatile snapshots read by toastEndurance when
     * the player taps the endurance frame.
     */
    private static volatile int enduranceNow = -1;
    private static volatile int enduranceMax = -1;
    private static volatile int enduranceProchain = -1;
    private static volatile int endurancePlein = -1;
    private static float uMonnaies = 1f;
    /**
     * 0 when the currencies sit at home position, 1 when shifted. -2 forces the first poll with a
     * known menu to apply the translation.
     */
    private static int menuMonnaies = -2;
    /**
     * Raw trimmed text of the last "etat_menu" reply, or empty when the reply was null.
     */
    static volatile String dernierEtat = "";

    private Accueil() {}

    /**
     * Lazy, synchronized creation of the worker. Every caller gets the same single-threaded
     * handler, so commands keep their order.
     */
    static synchronized Handler worker() {
        if (worker == null) {
            final HandlerThread t = new HandlerThread("evvera");
            t.start();
            worker = new Handler(t.getLooper());
        }
        return worker;
    }

    /** Commande executee sur le fil de travail, resultat renvoye au fil d'interface. */
    static void commande(final String cmd, final Resultat r) {
        // Bridge.call runs on the worker thread, never on the main one. A null callback means
        // fire-and-forget. Otherwise the reply, which may be null, is handed to r.recu on the main
        // thread.
        worker().post(new Runnable() {
            @Override public void run() {
                final String res = Bridge.call(cmd);
                if (r != null) UI.post(new Runnable() { @Override public void run() { r.recu(res); } });
            }
        });
    }

    /**
     * Rounds to the nearest pixel, for example 12 dp at density 2.75 gives 33.5, which becomes 33.
     * density is only set by attach, so before attach every call returns 0.
     */
    static int dp(float dp) { return (int) (dp * density + 0.5f); }

    /** Fichier de donnees de l'editeur d'equipes. */
    static String fichierEquipes(Context c) {
        return new File(c.getFilesDir(), "evvera_equipes.json").getAbsolutePath();
    }

    /** Fichier du portefeuille utilise par l'economie reelle. */
    static String fichierPortefeuille(Context c) {
        return new File(c.getFilesDir(), "evvera_portefeuille.txt").getAbsolutePath();
    }

    /**
     * Entry point for an activity. It installs the currencies, then either the full button bar
     * (when its images exist) or two draggable fallback buttons, and starts the poll in both
     * cases.
     */
    static void attach(final Activity activity) {
        // A view carrying TAG already exists in this window, so the overlay is already there and
        // nothing is added twice.
        if (activity.getWindow().getDecorView().findViewWithTag(TAG) != null) return;
        density = activity.getResources().getDisplayMetrics().density;
        act = activity;
        boutons.clear();
        final int W = activity.getResources().getDisplayMetrics().widthPixels;
        final int H = activity.getResources().getDisplayMetrics().heightPixels;

        // Marqueur : evite d'installer l'accueil deux fois sur la meme fenetre
        View marker = new View(activity);
        marker.setTag(TAG);
        // The 1x1 marker is what the check above finds on later calls.
        activity.addContentView(marker, new FrameLayout.LayoutParams(1, 1));

        // Reseau.init and Rapport.lancerEnvoiAuto run before any view work. Both receive the
        // application context, not the activity.
        Reseau.init(activity.getApplicationContext());
        Rapport.lancerEnvoiAuto(activity.getApplicationContext(), 60000);

        // Currencies are installed first and independently of the bar. A missing currency image
        // only removes the currencies.
        installerMonnaies(activity, W, H);
        // installerBarre returns false as soon as a required bar image is missing, and in that
        // case has added nothing.
        if (installerBarre(activity, W, H)) {
            commande("accueil_barre 1", null);
            demarrerSurveillance(activity);
            return;
        }

        // Fallback layout: the quest and gacha images become free buttons that can be moved around
        // and whose position is remembered.
        final Bitmap quete = image(activity, "evvera/quete_bouton.png");
        if (quete != null) {
            ajouterBouton(activity, quete, "quete", 0.86f, 0.36f, 0.22f, W, H,
                    new Runnable() { @Override public void run() { ouvrirPanneau(activity); } });
        }
        final Bitmap gacha = image(activity, "evvera/gacha_bouton.png");
        if (gacha != null) {
            ajouterBouton(activity, gacha, "gacha", 0.86f, 0.70f, 0.18f, W, H,
                    new Runnable() { @Override public void run() { ouvrirGacha(activity); } });
        }
        demarrerSurveillance(activity);
    }

    /**
     * Decodes an asset into a bitmap. Any failure, including a missing asset, gives null, and
     * callers treat null as "feature absent".
     */
    static Bitmap image(Context c, String nom) {
        try {
            final InputStream is = c.getAssets().open(nom);
            final Bitmap b = BitmapFactory.decodeStream(is);
            is.close();
            return b;
        } catch (Exception e) { return null; }
    }

    /**
     * Reads a whole asset into memory in 8 KB chunks. Any failure gives null.
     */
    static byte[] octetsAsset(Context c, String nom) {
        try {
            final InputStream is = c.getAssets().open(nom);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[8192];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            return out.toByteArray();
        } catch (Exception e) { return null; }
    }

    /**
     * Same as octetsAsset but decodes the bytes as UTF-8 text. Null on failure.
     */
    static String texteAsset(Context c, String nom) {
        try {
            final InputStream is = c.getAssets().open(nom);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) out.write(buf, 0, n);
            is.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
    }

    /**
     * Adds a square button placed by screen fractions. Dragging moves it and saves the centre as
     * fractions in the "evvera_dev" preferences, while a short tap plays a sound and runs onTap.
     */
    private static void ajouterBouton(final Activity activity, final Bitmap img, final String cle,
                                      final float fx, final float fy, float frac,
                                      final int W, final int H, final Runnable onTap) {
        // The side is a fraction of the short screen side. For example W=2400, H=1080 and frac
        // 0.22 give a 237 px side.
        final int size = (int) (Math.min(W, H) * frac);
        final SharedPreferences prefs =
                activity.getSharedPreferences("evvera_dev", Context.MODE_PRIVATE);

        final ImageView v = new ImageView(activity);
        v.setImageBitmap(img);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Starts hidden. afficherBoutons shows it only when surEtat decides the home screen is
        // free.
        v.setVisibility(View.GONE);                // affiché seulement sur l'accueil
        activity.addContentView(v, new FrameLayout.LayoutParams(size, size, Gravity.LEFT | Gravity.TOP));
        // The stored value is the centre as a fraction of the screen, so half the size is
        // subtracted. With fraction 0.86, W=2400 and size 237, x is 2064 - 118.5 = 1945.5.
        v.setX(prefs.getFloat(cle + "_x", fx) * W - size / 2f);
        v.setY(prefs.getFloat(cle + "_y", fy) * H - size / 2f);

        v.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; boolean drag;
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY();
                        // ox and oy are declared at the end of this listener. They hold the offset
                        // from finger to view corner, so the view does not jump when the drag
                        // starts.
                        ox = view.getX() - sx; oy = view.getY() - sy;
                        drag = false;
                        view.setScaleX(0.93f); view.setScaleY(0.93f);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // A move only becomes a drag beyond 12 dp from the touch-down point.
                        // Shorter jitters still count as a tap on release.
                        if (!drag && Math.hypot(e.getRawX() - sx, e.getRawY() - sy) > dp(12)) drag = true;
                        if (drag) {
                            // Clamped so the whole button stays on screen.
                            view.setX(Math.max(0, Math.min(W - size, e.getRawX() + ox)));
                            view.setY(Math.max(0, Math.min(H - size, e.getRawY() + oy)));
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setScaleX(1f); view.setScaleY(1f);
                        if (drag) {
                            // Centre fractions are saved with apply, which writes asynchronously.
                            // The next attach reads them as the start position.
                            prefs.edit()
                                 .putFloat(cle + "_x", (view.getX() + size / 2f) / W)
                                 .putFloat(cle + "_y", (view.getY() + size / 2f) / H)
                                 .apply();
                        } else {
                            // Plays sound 12 through the bridge, then runs the action.
                            commande("son 12", null);
                            onTap.run();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setScaleX(1f); view.setScaleY(1f);
                        return true;
                    default: return false;
                }
            }
            float ox, oy;
        });
        boutons.add(v);
    }

    /**
     * Only the fallback buttons are listed here. The bar views are faded by opacite.
     */
    private static void afficherBoutons(boolean visible) {
        for (ImageView v : boutons) v.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Marge gauche de la zone de jeu (1136 unites de large) centree dans l'ecran. */
    static int origineX(int W, int H) {
        // Centres the 1136-unit game area horizontally. With W=2400 and H=1080 the unit is 1.6875,
        // the area is 1917 px wide, and the margin is (2400-1917)/2 = 241.5, truncated to 241. It
        // is never negative.
        return Math.max(0, (int) ((W - uniteJeu(W, H) * 1136) / 2f));
    }

    static int origineX(final Activity activity) {
        return origineX(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels);
    }

    /**
     * Lays out the full bar from BOUTONS. It first checks that every image exists, except for six
     * small top buttons, then adds each view with margins from the bottom or the top, sets up
     * badges and the enlarged tournament button, and finally builds the banner.
     */
    private static boolean installerBarre(Activity activity, int W, int H) {
        for (String[] b : BOUTONS) {
            // A missing image for any entry outside the six named ones aborts the whole bar before
            // any view is added, and attach then uses the fallback buttons.
            if (image(activity, "evvera/accueil_" + b[0] + ".png") == null
                    && !b[0].equals("ami") && !b[0].equals("guilde") && !b[0].equals("favori")
                    && !b[0].equals("info") && !b[0].equals("chat") && !b[0].equals("rapport")) return false;
        }
        // Clears references from a previous install so that stale views are never updated.
        barre.clear();
        final float u = uniteJeu(W, H);
        final int ox = origineX(W, H);
        enbuVue = null;
        feu = null;
        enbuPastille = null;
        pastilleAmis = pastilleMails = pastilleGuilde = pastilleMissions = pastilleExpedition = null;
        for (String[] b : BOUTONS) {
            // A missing optional image is skipped, so its button simply does not appear.
            final Bitmap img = image(activity, "evvera/accueil_" + b[0] + ".png");
            if (img == null) continue;
            // The tournament button is enlarged only when Saison.images reports the seasonal
            // images as available.
            final boolean enbu = b[0].equals("enbu") && Saison.images(activity);
            final ImageView v = icone(activity, img, b);
            float cx = Float.parseFloat(b[3]), y = Float.parseFloat(b[4]);
            int w = (int) (Float.parseFloat(b[5]) * u), h = (int) (Float.parseFloat(b[6]) * u);
            if (enbu) {
                // Bouton du tournoi agrandi, avec le feu dessine derriere lui
                w = (int) (140 * u);
                // Keeps a 300:272 ratio. With u=1.6875, w is 236 and h is 236*272/300 = 213.
                h = w * 272 / 300;
                enbuVue = v;
                final Bitmap feuImg = image(activity, "evvera/accueil_enbu_feu.png");
                if (feuImg != null) {
                    feu = new Saison.Feu(activity, feuImg);
                    final FrameLayout.LayoutParams fp = new FrameLayout.LayoutParams(
                            w, h, Gravity.LEFT | Gravity.BOTTOM);
                    // The fire sits behind the button, raised by 18% of its height. It is added
                    // before the button view, so it is drawn under it.
                    fp.bottomMargin = (int) (u * 2 + h * 0.18f);
                    fp.leftMargin = (int) (u * 172) + ox - w / 2;
                    activity.addContentView(feu, fp);
                    barre.add(feu);
                }
                // The enlarged button ignores its table row and is centred at 172 units, 2 units
                // from the bottom.
                y = 2f;
                cx = 172f;
            }
            final FrameLayout.LayoutParams lp;
            // A negative y in the table means a margin from the top, so it is negated before
            // scaling.
            if (y < 0) {
                lp = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.TOP);
                lp.topMargin = (int) (-y * u);
            } else {
                lp = new FrameLayout.LayoutParams(w, h, Gravity.LEFT | Gravity.BOTTOM);
                lp.bottomMargin = (int) (y * u);
            }
            // The centre in pixels is the game x times u plus the game-area margin. For "ami" with
            // u=1.6875 and ox=241 that is 1544 + 241 = 1785. With a width of 77 the left margin is
            // 1785 - 38 = 1747.
            final int cxPx = (int) (cx * u) + ox;
            final int demi = w / 2;
            lp.leftMargin = cxPx - demi;
            activity.addContentView(v, lp);
            barre.add(v);
            if (b[0].equals("ami")) {
                // The top badge takes the button's top edge as its reference. The bottom badges
                // receive y*u + h, the button's top edge measured from the bottom of the screen.
                pastilleAmis = installerPastille(activity, u, cxPx + demi, true, (int) (-y * u), PASTILLE_AMIS);
            } else if (b[0].equals("guilde")) {
                // aucune pastille n'est posee sur la guilde
            } else if (b[0].equals("present_blanc")) {
                pastilleMails = installerPastille(activity, u, cxPx + demi, false, (int) (y * u) + h, PASTILLE_MAILS);
            } else if (b[0].equals("mission_blanc")) {
                pastilleMissions = installerPastille(activity, u, cxPx + demi, false, (int) (y * u) + h, PASTILLE_MISSIONS);
            } else if (b[0].equals("ensei")) {
                pastilleExpedition = installerPastille(activity, u, cxPx + demi, false, (int) (y * u) + h, PASTILLE_EXPEDITION);
            }
        }
        final Bitmap quete = image(activity, "evvera/quete_bouton.png");
        if (quete != null) {
            // The quest button reuses icone with a three-field definition whose action is "quete",
            // which actionBarre maps to ouvrirPanneau.
            final ImageView v = icone(activity, quete, new String[]{"quete", "quete", ""});
            final int s = (int) (92 * u);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(s, s, Gravity.LEFT | Gravity.BOTTOM);
            lp.leftMargin = ox + (int) (6 * u);
            lp.bottomMargin = (int) (8 * u);
            activity.addContentView(v, lp);
            barre.add(v);
        }
        // Draws the tournament button once now. The banner tick keeps it current afterwards.
        majEnbu();
        installerBandeau(activity, u);
        // Everything starts hidden and transparent. opaciteBarre is 0, so the first opacite call
        // with a real value animates the views in.
        for (View v : barre) { v.setVisibility(View.GONE); v.setAlpha(0f); }
        opaciteBarre = 0f;
        return true;
    }

    /**
     * Pastille ronde posee sur le coin d'un bouton ; {@code sorte} decide d'ou
     * vient le nombre. Cachee tant que le nombre est a 0.
     */
    private static Pastille installerPastille(Activity activity, float u, int cx, boolean enHaut, int bord, int sorte) {
        // Badge view: a single-line bold number. It is not clickable, so taps reach the button
        // underneath.
        final TextView tv = new TextView(activity);
        tv.setTextColor(-1);
        tv.setTypeface(Typeface.DEFAULT_BOLD);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13f * u);
        tv.setGravity(Gravity.CENTER);
        tv.setIncludeFontPadding(false);
        tv.setSingleLine(true);
        tv.setPadding(0, 0, 0, 0);
        tv.setClickable(false);
        tv.setFocusable(false);
        final int hauteur = (int) (21 * u);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(hauteur, hauteur,
                (enHaut ? Gravity.TOP : Gravity.BOTTOM) | Gravity.LEFT);
        // Starts 14 units left of the button's right edge. majPastille later widens it to the left
        // for longer numbers.
        lp.leftMargin = cx - (int) (14 * u);
        if (enHaut) {
            // Clamped at 0 so the badge never gets a negative margin near the screen edge.
            lp.topMargin = Math.max(0, bord - (int) (5 * u));
        } else {
            lp.bottomMargin = Math.max(0, bord - (int) (16 * u));
        }
        activity.addContentView(tv, lp);
        barre.add(tv);
        // The Pastille keeps the button's right edge, so resizes can keep the badge's right side
        // fixed.
        final Pastille p = new Pastille(tv, cx, u, sorte);
        majPastille(p);
        return p;
    }

    /**
     * Called every 250 ms by the banner tick. Badges whose field is null, for example when their
     * button image is missing, are skipped.
     */
    private static void majPastilles() {
        majPastille(pastilleAmis);
        majPastille(pastilleMails);
        majPastille(pastilleGuilde);
        majPastille(pastilleMissions);
        majPastille(pastilleExpedition);
    }

    /**
     * Reads the count for the badge kind and only touches the view when the count changed. Zero or
     * less clears the text and background, and more than 99 shows "99+".
     */
    private static void majPastille(Pastille p) {
        if (p == null) return;
        final TextView tv = p.vue;
        final int n;
        // The expedition count comes from the poll and is shown even without an account. -1,
        // meaning not read yet, becomes 0.
        if (p.sorte == PASTILLE_EXPEDITION) {
            n = Math.max(0, expeditionsRevenues);
        } else if (!Reseau.aCompte() || Reseau.suspendu) {
            n = 0;
        } else if (p.sorte == PASTILLE_AMIS) {
            n = Reseau.demandesAmis;
        } else if (p.sorte == PASTILLE_MAILS) {
            n = Reseau.mails;
        } else if (p.sorte == PASTILLE_MISSIONS) {
            n = Math.max(0, missionsARecevoir);
        } else {
            // A negative unread count means the guild state is unknown, so no badge is shown.
            // Otherwise unread messages and requests are added together.
            n = Reseau.guildeNonLus >= 0 ? Reseau.guildeNonLus + Reseau.guildeDemandes : 0;
        }
        // nombre starts at -2, so the first real count, including 0, always passes this check.
        if (n == p.nombre) return;
        p.nombre = n;
        if (n <= 0) { tv.setText(""); tv.setBackground(null); return; }
        final float u = p.u;
        final String txt = n > 99 ? "99+" : String.valueOf(n);
        // Ronde pour 1 chiffre, allongee pour 2 chiffres et "99+"
        final int haut = (int) (21 * u);
        // Width grows with the text: at u=1.6875 the height is 35 and one digit gives 35, two
        // digits 45, and "99+" 55.
        final int large = txt.length() == 1 ? haut : (int) ((txt.length() == 2 ? 27 : 33) * u);
        final ViewGroup.LayoutParams lpv = tv.getLayoutParams();
        // s'elargit vers la gauche, le bord droit reste fixe
        if (lpv instanceof FrameLayout.LayoutParams) {
            final FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) lpv;
            lp.width = large;
            // The right edge stays at droite + 7u whatever the width, so the badge grows to the
            // left.
            lp.leftMargin = p.droite + (int) (7 * u) - large;
            tv.setLayoutParams(lp);
        }
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(-1564630);
        bg.setCornerRadius(haut / 2f);
        bg.setStroke(Math.max(2, (int) (u * 1.6f)), -1);
        tv.setBackground(bg);
        tv.setText(txt);
    }

    /**
     * Banner cache directory. Created when missing, and every call returns it.
     */
    private static File dossierBandeau(Context c) {
        final File d = new File(c.getFilesDir(), "evvera_bandeau");
        d.mkdirs();
        return d;
    }

    /** Liste du bandeau : celle telechargee du site, sinon celle de l'APK. */
    private static String listeBandeau(Context c) {
        // An empty or missing downloaded list falls back to the asset list. If that is missing
        // too, a built-in two-line list is used, so this never returns null.
        final File f = new File(dossierBandeau(c), "accueil_bandeau.txt");
        String s = f.length() > 0 ? lireFichier(f) : null;
        if (s == null) s = texteAsset(c, "evvera/accueil_bandeau.txt");
        return s != null ? s : "gacha_banniere.jpg gacha\naccueil_banniere_site.jpg web:" + SITE + "\n";
    }

    @SuppressWarnings("CharsetObjectCanBeUsed")
    static String lireFichier(File f) {
        try {
            final FileInputStream in = new FileInputStream(f);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
    }

    /**
     * Lit les periodes de gacha_pool.txt : {@code [nom]} puis des lignes
     * {@code debut} et {@code fin}, dans le fuseau donne par une ligne
     * {@code fuseau}. Retourne nom -> {debut, fin} en millisecondes ; 0 = non borne.
     */
    static LinkedHashMap<String, long[]> periodes(String texte) {
        // Two passes: the first finds the zone so that it applies to every date whatever line it
        // sits on, the second collects the dates by section. A null text gives an empty map.
        final LinkedHashMap<String, long[]> out = new LinkedHashMap<>();
        if (texte == null) return out;
        TimeZone fuseau = TimeZone.getTimeZone(FUSEAU_DEFAUT);
        for (final String brut : texte.split("\n")) {
            final String l = brut.trim();
            // When several "fuseau" lines exist, the last one wins. TimeZone.getTimeZone returns
            // GMT for an unknown id.
            if (l.startsWith("fuseau ")) fuseau = TimeZone.getTimeZone(l.substring(7).trim());
        }
        String nom = "";
        for (final String brut : texte.split("\n")) {
            final String l = brut.trim();
            if (l.startsWith("[") && l.endsWith("]")) {
                nom = l.substring(1, l.length() - 1).trim();
            } else if (l.startsWith("debut ") || l.startsWith("fin ")) {
                // Dates that appear before the first "[...]" header are ignored.
                if (nom.length() == 0) continue;
                final boolean fin = l.startsWith("fin ");
                final long t = dateDe(l.substring(fin ? 4 : 6).trim(), fuseau, fin);
                // Unreadable dates return 0 and are dropped, so that bound stays 0, which means
                // unbounded.
                if (t <= 0) continue;
                long[] periode = out.get(nom);
                if (periode == null) { periode = new long[2]; out.put(nom, periode); }
                // A repeated debut or fin line in the same section overwrites the earlier value.
                periode[fin ? 1 : 0] = t;
            }
        }
        return out;
    }

    /**
     * Traduit une date en instant absolu. Une date de fin sans heure
     * couvre toute la journee (jusqu'a 23:59:59).
     */
    static long dateDe(String s, TimeZone fuseau, boolean fin) {
        // Text with a space is parsed with seconds first, then without. Otherwise only the day
        // format is tried. The first format that matches wins, and 0 means unreadable.
        try {
            final String[] formats = s.contains(" ")
                    ? new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm"}
                    : new String[]{"yyyy-MM-dd"};
            for (String fmt : formats) {
                try {
                    final SimpleDateFormat f = new SimpleDateFormat(fmt, Locale.US);
                    f.setTimeZone(fuseau);
                    // Strict parsing rejects out-of-range fields instead of rolling them over into
                    // the next month or hour.
                    f.setLenient(false);
                    long t = f.parse(s).getTime();
                    // A bare day used as an end gets 86,399,000 ms added, which lands at 23:59:59
                    // of that day in the given zone.
                    if (fmt.equals("yyyy-MM-dd") && fin) t += 24 * 3600 * 1000 - 1000;
                    return t;
                } catch (ParseException ignore) { }   // format suivant
            }
        } catch (Exception ignore) { }
        Downloader.log("gacha : date illisible : " + s);
        return 0;
    }

    /**
     * Null means no period, so the page or banner is always shown. The start is inclusive and the
     * end exclusive, and 0 on either side means unbounded.
     */
    static boolean enCours(long[] periode) {
        final long now = maintenant();
        return periode == null
                || ((periode[0] == 0 || now >= periode[0]) && (periode[1] == 0 || now < periode[1]));
    }

    /**
     * Formats time left until fin. Under a day it shows hh:mm:ss with a prefix that changes below
     * 600 s. With days left, for example 90061 s, it shows the day count 1 plus "01:01:01". At or
     * past the end it returns a fixed ended label.
     */
    static String resteTexte(long fin) {
        final long total = (fin - maintenant()) / 1000;
        if (total <= 0) return "終了";
        final long j = total / 86400;
        final long h = total % 86400 / 3600;
        final long min = total % 3600 / 60;
        final long s = total % 60;
        final String hms = String.format(Locale.US, "%02d:%02d:%02d", h, min, s);
        if (j > 0) return "あと" + j + "日 " + hms;
        return (total < 600 ? "まもなく終了 " : "あと") + hms;
    }

    /**
     * Coarser text for the banner timer: only the largest unit is shown, truncated. For example
     * 5000 s left gives 1 hour, 59 s left gives the fixed "ending soon" text, and 0 or less gives
     * the ended label.
     */
    static String resteCourt(long fin) {
        long s = (fin - maintenant()) / 1000;
        if (s <= 0) return "終了";
        if (s >= 86400) return "あと" + (s / 86400) + "日";
        if (s >= 3600) return "あと" + (s / 3600) + "時間";
        if (s >= 60) return "あと" + (s / 60) + "分";
        return "まもなく終了";
    }

    /** Fond de la minuterie du bandeau : plaque en degrade avec un liseré. */
    static Drawable plaquePeriode(final float u) {
        // Draws a horizontal gradient that is symmetrical at both ends, then a border inset by
        // half the stroke width so that the stroke stays inside the bounds.
        return new Drawable() {
            @Override public void draw(Canvas canvas) {
                final Rect b = getBounds();
                final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                final float rx = u * 3;
                final RectF r = new RectF(b);
                p.setShader(new LinearGradient(b.left, 0, b.right, 0,
                        new int[]{-1916830, -7706078, -14017518, -14017518, -7706078, -1916830},
                        new float[]{0f, 0.08f, 0.22f, 0.78f, 0.92f, 1f},
                        Shader.TileMode.CLAMP));
                canvas.drawRoundRect(r, rx, rx, p);
                p.setShader(null);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(Math.max(1f, u * 1.2f));
                p.setColor(-2508710);
                r.inset(p.getStrokeWidth() / 2, p.getStrokeWidth() / 2);
                canvas.drawRoundRect(r, rx, rx, p);
            }
            // Alpha and colour filter are ignored. The timer fades through the view's own alpha
            // instead.
            @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
            @Override public void setAlpha(int alpha) { }
            @Override public void setColorFilter(ColorFilter cf) { }
        };
    }

    /** Reglage du gacha : celui telecharge du site, sinon celui de l'APK. */
    static String reglageGacha(Context c) {
        // A non-empty copy saved from the site takes priority over the APK asset. This returns
        // null when both are missing.
        final File f = new File(new File(c.getFilesDir(), "evvera_gacha_site"), "gacha_pool.txt");
        String s = f.length() > 0 ? lireFichier(f) : null;
        if (s == null) s = texteAsset(c, "evvera/gacha_pool.txt");
        return s;
    }

    /**
     * Flattens path separators so that any banner name maps to a single file directly in the cache
     * directory.
     */
    private static String nomCache(String nom) {
        return nom.replace('/', '_').replace('\\', '_');
    }

    private static String urlBandeau(String nom) {
        // Names containing '/' are resolved from the site root, and other names from the banner
        // path.
        return (nom.indexOf('/') >= 0 ? SITE + "/" : BANDEAU_URL) + nom;
    }

    private static byte[] telechargerBandeau(String nom, int delai) {
        final byte[] data = telecharger(urlBandeau(nom), delai);
        // Only names without a slash get the second location, and only when the first download
        // returned null.
        return data == null && nom.indexOf('/') < 0 ? telecharger(BANDEAU_URL_SECOURS + nom, delai) : data;
    }

    /**
     * Cache first. A cached file that fails to decode is deleted, so a later refresh downloads it
     * again, since refreshes skip files that already have content. Otherwise the image comes from
     * the APK asset with the same name.
     */
    private static Bitmap imageBandeau(Context c, String nom) {
        final File f = new File(dossierBandeau(c), nomCache(nom));
        if (f.length() > 0) {
            final Bitmap b = BitmapFactory.decodeFile(f.getPath());
            if (b != null) return b;
            f.delete();
        }
        return image(c, "evvera/" + nom);
    }

    /**
     * Turns banner list lines of the form "image action" into pages, skipping blanks and '#'
     * comments. gacha: and evenement pages are dropped outside their period and get an end time
     * for the timer, and a page whose image cannot be loaded is dropped too.
     */
    private static void chargerPages(Context c, String liste, ArrayList<Bitmap> imgs,
                                     ArrayList<String> actions, ArrayList<Long> fins) {
        final Map<String, long[]> periodes = periodes(reglageGacha(c));
        for (final String brut : liste.split("\n")) {
            final String l = brut.trim();
            if (l.length() == 0 || l.startsWith("#")) continue;
            final String[] p = l.split("\\s+", 2);
            final String action = p.length > 1 ? p[1].trim() : "";
            long fin = 0;
            if (action.startsWith("gacha:")) {
                final long[] periode = periodes.get(action.substring(6).trim());
                if (!enCours(periode)) continue;
                // A gacha name with no period in the settings keeps its page with no end time,
                // because enCours(null) is true.
                if (periode != null) fin = periode[1];
            } else if (action.equals("evenement") || action.startsWith("evenement:")) {
                // Strips the 10-character "evenement:" prefix. A plain "evenement" gives an empty
                // key, which means the first running event.
                final String cle = action.length() > 10 ? action.substring(10).trim() : "";
                final long[] ev = periodeEvenement(c, cle);
                // The page stays visible until the exchange end (ev[2]), not just the event end.
                if (ev == null || !enCours(new long[]{ev[0], ev[2]})) continue;
                // The timer counts to the event end first, and to the exchange end once the event
                // itself is over.
                fin = maintenant() < ev[1] ? ev[1] : ev[2];
            }
            final Bitmap b = imageBandeau(c, p[0]);
            if (b != null) {
                imgs.add(b);
                actions.add(action);
                fins.add(fin);
            }
        }
    }

    /**
     * Called by the tick. It rebuilds the banner when the shown page has expired, and otherwise
     * shows or hides the timer text and its plate depending on the page's end time and the bar
     * opacity.
     */
    private static void majMinuterie() {
        if (minuterieBandeau == null || pageBandeau >= pagesFin.size()) return;
        final long fin = pagesFin.get(pageBandeau);
        if (fin > 0 && maintenant() >= fin && activiteBandeau != null) {
            // page expiree : le bandeau est reconstruit sans elle
            installerBandeau(activiteBandeau, uniteBandeau);
            return;
        }
        final boolean montrer = fin > 0 && opaciteBarre > 0.02f;
        if (montrer) {
            // A fixed label followed by resteCourt. setText only runs when the text changes, which
            // keeps relayouts down at four ticks per second.
            final String txt = "\u958b\u50ac\u671f\u9593        " + resteCourt(fin);
            if (!txt.equals(minuterieBandeau.getText().toString())) minuterieBandeau.setText(txt);
        } else if (minuterieBandeau.getText().length() > 0) {
            minuterieBandeau.setText("");
        }
        minuterieBandeau.setBackground(montrer ? fondMinuterie : null);
    }

    static File dossierEvenements(Context c) {
        final File d = new File(c.getFilesDir(), "evvera_evenements");
        d.mkdirs();
        return d;
    }

    /**
     * Runs on the banner refresh thread. It fetches the event list through Reseau and downloads
     * any missing images, then replaces evenements.json. When the reply is not ok the previous
     * list is kept untouched.
     */
    private static void telechargerEvenements(Context c) {
        try {
            Reseau.init(c);
            final JSONObject rep = Reseau.appelerJson("evenements", new JSONObject());
            if (!rep.optBoolean("ok", false)) {
                Downloader.log("\u30a4\u30d9\u30f3\u30c8 : liste non recue (" + rep.optString("erreur", "?")
                        + "), derniere liste gardee");
                return;
            }
            final File dossier = dossierEvenements(c);
            final JSONArray liste = rep.optJSONArray("evenements");
            int recues = 0, manquantes = 0;
            for (int i = 0; liste != null && i < liste.length(); i++) {
                final JSONObject ev = liste.optJSONObject(i);
                final JSONObject config = ev != null ? ev.optJSONObject("config") : null;
                final JSONObject images = config != null ? config.optJSONObject("images") : null;
                if (images == null) continue;
                for (String cle : new String[]{"banniere", "echange", "fond", "accueil"}) {
                    final String nom = images.optString(cle, "");
                    // Only plain names of up to 60 safe characters ending in .png or .jpg are
                    // accepted, so no name can reach outside the events directory.
                    if (!nom.matches("[A-Za-z0-9_\\-]{1,60}\\.(png|jpg)")) continue;
                    final File f = new File(dossier, nom);
                    // An image already on disk is never downloaded again.
                    if (f.length() > 0) continue;
                    // The site is tried first, then the APK copy under evvera/evenements. An
                    // image found in neither is only counted.
                    byte[] data = telechargerBandeau(nom, 20000);
                    if (data == null) data = octetsAsset(c, "evvera/evenements/" + nom);
                    if (data == null) {
                        manquantes++;
                    } else {
                        ecrire(f, data);
                        recues++;
                    }
                }
            }
            // Written to a temporary file first, then renamed. Readers of evenements.json see
            // either the old list or the complete new one. A failed rename deletes the temporary
            // file and keeps the old list.
            final File tmp = new File(dossier, "evenements.json.tmp");
            ecrire(tmp, rep.toString().getBytes("UTF-8"));
            if (!tmp.renameTo(new File(dossier, "evenements.json"))) tmp.delete();
            Downloader.log("\u30a4\u30d9\u30f3\u30c8 : " + (liste != null ? liste.length() : 0)
                    + " evenement(s) recu(s), " + recues + " image(s) telechargee(s)"
                    + (manquantes > 0 ? ", " + manquantes + " introuvable(s)" : ""));
        } catch (Throwable e) {
            Downloader.log("\u30a4\u30d9\u30f3\u30c8 : " + e);
        }
    }

    /**
     * Periode {debut, fin, fin de l'echange} de l'evenement {@code cle}, ou du
     * premier evenement en cours si {@code cle} est vide ; null si aucun.
     */
    static long[] periodeEvenement(Context c, String cle) {
        // Reads the saved event list with dates in UTC. With a key it returns that event's period
        // whatever the time. With an empty key it returns the first event whose window from start
        // to exchange end contains now. It returns null when there is no file, no match or the
        // JSON cannot be read.
        final File f = new File(dossierEvenements(c), "evenements.json");
        final String texte = f.length() > 0 ? lireFichier(f) : null;
        if (texte == null) return null;
        try {
            final JSONArray liste = new JSONObject(texte).optJSONArray("evenements");
            final TimeZone utc = TimeZone.getTimeZone("UTC");
            final long now = maintenant();
            for (int i = 0; liste != null && i < liste.length(); i++) {
                final JSONObject ev = liste.optJSONObject(i);
                if (ev == null || (cle.length() > 0 && !cle.equals(ev.optString("cle")))) continue;
                final long[] p = new long[3];
                p[0] = dateDe(ev.optString("debut"), utc, false);
                p[1] = dateDe(ev.optString("fin"), utc, true);
                p[2] = dateDe(ev.optString("fin_echange"), utc, true);
                // Events with a missing or unreadable start or end are skipped.
                if (p[0] == 0 || p[1] == 0) continue;
                // A missing or earlier exchange end is raised to the event end, so p[2] >= p[1]
                // always holds.
                if (p[2] < p[1]) p[2] = p[1];
                if (cle.length() > 0 || (now >= p[0] && now <= p[2])) return p;
            }
        } catch (Exception e) {
            Downloader.log("\u30a4\u30d9\u30f3\u30c8 : liste illisible : " + e);
        }
        return null;
    }

    /**
     * True when any event with a non-empty "boutique" is between its start and its exchange end,
     * both inclusive. Unlike periodeEvenement, a missing exchange end here means closed.
     */
    static boolean evenementEchangeOuvert(Context c) {
        final File f = new File(dossierEvenements(c), "evenements.json");
        final String texte = f.length() > 0 ? lireFichier(f) : null;
        if (texte == null) return false;
        try {
            final JSONArray liste = new JSONObject(texte).optJSONArray("evenements");
            final TimeZone utc = TimeZone.getTimeZone("UTC");
            final long now = maintenant();
            for (int i = 0; liste != null && i < liste.length(); i++) {
                final JSONObject ev = liste.optJSONObject(i);
                final JSONObject config = ev != null ? ev.optJSONObject("config") : null;
                final JSONArray boutique = config != null ? config.optJSONArray("boutique") : null;
                if (boutique == null || boutique.length() == 0) continue;
                final long debut = dateDe(ev.optString("debut"), utc, false);
                final long fin = dateDe(ev.optString("fin_echange"), utc, true);
                if (debut > 0 && fin > 0 && now >= debut && now <= fin) return true;
            }
        } catch (Exception e) {
            Downloader.log("\u30a4\u30d9\u30f3\u30c8 : liste illisible : " + e);
        }
        return false;
    }

    /** Rafraichit en arriere-plan le reglage du gacha, les evenements et les pages du bandeau. */
    private static void telechargerBandeau(final Activity activity, final float u) {
        if (bandeauEnCours) return;
        bandeauEnCours = true;
        // Stamped at the start, not on success, so a failing site is retried only every ten
        // minutes.
        bandeauVerifie = SystemClock.uptimeMillis();
        new Thread(new Runnable() {
            @Override public void run() {
                boolean ok = false;
                try {
                    final byte[] pool = telecharger(GACHA_URL + "gacha_pool.txt", 8000);
                    if (pool != null && pool.length > 0) {
                        final File sd = new File(activity.getFilesDir(), "evvera_gacha_site");
                        sd.mkdirs();
                        ecrire(new File(sd, "gacha_pool.txt"), pool);
                    }
                    telechargerEvenements(activity);
                    final byte[] data = telechargerBandeau("accueil_bandeau.txt", 8000);
                    if (data != null) {
                        // A banner list received here counts as a recent site connection for the
                        // gacha's online check. This field is written from this background thread.
                        connexionVue = SystemClock.uptimeMillis();
                        // Removes a UTF-8 byte order mark so that the first image name is not
                        // corrupted.
                        final String liste = new String(data, "UTF-8").replace("\ufeff", "");
                        final File dossier = dossierBandeau(activity);
                        int manquantes = 0;
                        for (final String brut : liste.split("\n")) {
                            final String l = brut.trim();
                            if (l.length() == 0 || l.startsWith("#")) continue;
                            final String nom = l.split("\\s+", 2)[0];
                            final File f = new File(dossier, nomCache(nom));
                            // Skips images already cached, and any name containing ".." or a
                            // backslash.
                            if (f.length() > 0 || nom.contains("..") || nom.indexOf('\\') >= 0) continue;
                            final byte[] img = telechargerBandeau(nom, 20000);
                            if (img == null) {
                                manquantes++;
                            } else {
                                final FileOutputStream out = new FileOutputStream(f);
                                out.write(img);
                                out.close();
                            }
                        }
                        // The list is saved even when some images failed. chargerPages then falls
                        // back to the APK asset of the same name or drops the page.
                        final FileOutputStream out = new FileOutputStream(new File(dossier, "accueil_bandeau.txt"));
                        out.write(liste.getBytes("UTF-8"));
                        out.close();
                        Downloader.log("bandeau : liste du site recue (" + liste.split("\n").length + " ligne(s), "
                                + manquantes + " image(s) introuvable(s))");
                        ok = true;
                    } else {
                        Downloader.log("bandeau : site injoignable, pages en cache ou integrees");
                    }
                } catch (Throwable e) {
                    Downloader.log("bandeau : " + e);
                }
                final boolean recu = ok;
                UI.post(new Runnable() {
                    @Override public void run() {
                        bandeauEnCours = false;
                        // Rebuilds only when the refresh succeeded, the banner still belongs to
                        // this activity, and the list plus settings text differs from what was
                        // last built.
                        if (recu && activiteBandeau == activity
                                && !(listeBandeau(activity) + "\n" + reglageGacha(activity)).equals(bandeauActuel)) {
                            installerBandeau(activity, u);
                        }
                    }
                });
            }
        }, "bandeau").start();
    }

    /** Heure du site si elle est connue, sinon celle de l'appareil. */
    static long maintenant() {
        // Adds the stored offset to elapsedRealtime, which changes to the device clock do not
        // affect. For example a Date of 1,000,000,000,000 seen at elapsed 50,000 stores
        // 999,999,950,000, and at elapsed 110,000 this returns 1,000,000,060,000.
        return decalageSite != Long.MIN_VALUE ? SystemClock.elapsedRealtime() + decalageSite
                : System.currentTimeMillis();
    }

    static boolean heureSiteConnue() {
        return decalageSite != Long.MIN_VALUE;
    }

    /**
     * GET with the given connect and read timeout and caching disabled. It returns the body only
     * for status 200, and null for any other status or any exception.
     */
    static byte[] telecharger(String url, int delai) {
        try {
            final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(delai);
            c.setReadTimeout(delai);
            c.setUseCaches(false);
            c.setRequestProperty("User-Agent", "TojiNoMiko/2.3.1");
            try {
                final int code = c.getResponseCode();
                // l'en-tete Date du site recale l'horloge
                final long date = c.getHeaderFieldDate("Date", 0);
                if (date > 0 && url.startsWith(SITE)) decalageSite = date - SystemClock.elapsedRealtime();
                if (code != 200) return null;
                final InputStream in = c.getInputStream();
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
                final byte[] buf = new byte[16384];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                in.close();
                return out.toByteArray();
            } finally {
                c.disconnect();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Rebuilds the banner from scratch: it removes the old frame, dots and timer from the window
     * and from the bar list, reloads the pages, and adds new views at the current bar opacity.
     * Then it restarts the tick, which is removed first so that at most one copy is queued.
     */
    private static void installerBandeau(final Activity activity, float u) {
        final int ox = origineX(activity);
        if (cadreBandeau != null) {
            for (View v : new View[]{cadreBandeau, rangBandeau}) {
                if (v == null) continue;
                barre.remove(v);
                if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
            }
            rangBandeau = null;
            cadreBandeau = null;
        }
        pagesImg.clear();
        pagesAct.clear();
        pagesFin.clear();
        points.clear();
        if (minuterieBandeau != null) {
            barre.remove(minuterieBandeau);
            if (minuterieBandeau.getParent() instanceof ViewGroup) {
                ((ViewGroup) minuterieBandeau.getParent()).removeView(minuterieBandeau);
            }
            minuterieBandeau = null;
        }
        activiteBandeau = activity;
        // Snapshot compared later by the refresh thread to decide whether a rebuild is needed.
        bandeauActuel = listeBandeau(activity) + "\n" + reglageGacha(activity);
        chargerPages(activity, listeBandeau(activity), pagesImg, pagesAct, pagesFin);
        // May start a background refresh. That refresh calls this method again only if the texts
        // changed.
        if (SystemClock.uptimeMillis() - bandeauVerifie >= BANDEAU_RAFRAICHI) telechargerBandeau(activity, u);
        // With no page, nothing is drawn and the tick is not rescheduled by this call.
        if (pagesImg.isEmpty()) return;
        uniteBandeau = u;
        pageBandeau = 0;
        glisse = false;
        // A 250 x 84 unit frame anchored to the bottom right, 74 units inside the game area's
        // right edge and 252 units above the bottom.
        final int largeur = (int) (250 * u);
        final int hauteur = (int) (84 * u);
        final FrameLayout cadre = new FrameLayout(activity);
        final int bord = (int) (2 * u);
        final int pad = Math.max(2, bord);
        cadre.setPadding(pad, pad, pad, pad);
        final GradientDrawable fond = new GradientDrawable();
        fond.setColor(-3561909);
        fond.setCornerRadius(3 * u);
        cadre.setBackground(fond);
        vuesBandeau = new ImageView[2];
        for (int i = 0; i < 2; i++) {
            final ImageView v = new ImageView(activity);
            v.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Only layer 0 starts visible. Layer 1 waits off-screen for the next slide.
            v.setVisibility(i == 0 ? View.VISIBLE : View.INVISIBLE);
            cadre.addView(v, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            vuesBandeau[i] = v;
        }
        vuesBandeau[0].setImageBitmap(pagesImg.get(0));
        cadre.setOnTouchListener(new View.OnTouchListener() {
            float x0;
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        x0 = e.getX();
                        view.setScaleX(0.96f); view.setScaleY(0.96f);
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setScaleX(1f); view.setScaleY(1f);
                        // Taps are ignored while the bar is at or below half opacity, so a fading
                        // banner cannot be triggered.
                        if (opaciteBarre <= 0.5f) return true;
                        final float dx = e.getX() - x0;
                        // A horizontal move over 12% of the frame width turns the page, for
                        // example 48 px on a 400 px frame. A left swipe (negative dx) moves
                        // forward.
                        if (pagesImg.size() > 1 && Math.abs(dx) > view.getWidth() * 0.12f) {
                            tournerBandeau(dx < 0 ? 1 : -1);
                        } else if (e.getX() >= 0 && e.getY() >= 0
                                && e.getX() <= view.getWidth() && e.getY() <= view.getHeight()) {
                            commande("son 12", null);
                            actionBarre(activity, new String[]{"banniere", pagesAct.get(pageBandeau), ""});
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setScaleX(1f); view.setScaleY(1f);
                        return true;
                    default: return true;
                }
            }
        });
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(largeur, hauteur,
                Gravity.RIGHT | Gravity.BOTTOM);
        final int droite = ox + (int) (74 * u);
        lp.rightMargin = droite;
        final int bas = lp.bottomMargin = (int) (252 * u);
        activity.addContentView(cadre, lp);
        barre.add(cadre);
        cadreBandeau = cadre;

        final TextView minuterie = texte(activity, "", 0f, -1, true);
        minuterie.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12 * u);
        minuterie.setGravity(Gravity.CENTER);
        final int marge = (int) (u * 8);
        minuterie.setPadding(marge, 0, marge, 0);
        minuterie.setShadowLayer(1.5f * u, 0, u, -16777216);
        minuterie.setSingleLine(true);
        fondMinuterie = plaquePeriode(u);
        final FrameLayout.LayoutParams lpm = new FrameLayout.LayoutParams(largeur, (int) (20 * u),
                Gravity.RIGHT | Gravity.BOTTOM);
        lpm.rightMargin = droite;
        // The timer strip sits directly on top of the frame, separated by one border width.
        lpm.bottomMargin = bas + hauteur + bord;
        activity.addContentView(minuterie, lpm);
        barre.add(minuterie);
        minuterieBandeau = minuterie;
        // Views built while the bar is already showing take its current opacity, so a rebuild
        // during display does not flash.
        if (opaciteBarre >= 0) minuterie.setAlpha(opaciteBarre);
        if (opaciteBarre >= 0) {
            cadre.setAlpha(opaciteBarre);
            cadre.setVisibility(opaciteBarre > 0.02f ? View.VISIBLE : View.GONE);
        }

        // Dots are only built for two or more pages. The strip sits at 235 units, under the
        // frame's 252-unit bottom margin.
        if (pagesImg.size() > 1) {
            final LinearLayout rang = new LinearLayout(activity);
            rang.setOrientation(LinearLayout.HORIZONTAL);
            rang.setGravity(Gravity.CENTER);
            final int d = Math.max(4, (int) (9 * u));
            for (int i = 0; i < pagesImg.size(); i++) {
                final View point = new View(activity);
                final LinearLayout.LayoutParams lpp = new LinearLayout.LayoutParams(d, d);
                lpp.leftMargin = lpp.rightMargin = Math.max(2, (int) (4 * u));
                rang.addView(point, lpp);
                points.add(point);
            }
            final FrameLayout.LayoutParams lpr = new FrameLayout.LayoutParams(largeur, (int) (14 * u),
                    Gravity.RIGHT | Gravity.BOTTOM);
            lpr.rightMargin = droite;
            lpr.bottomMargin = (int) (235 * u);
            activity.addContentView(rang, lpr);
            barre.add(rang);
            rangBandeau = rang;
            if (opaciteBarre >= 0) {
                rang.setAlpha(opaciteBarre);
                rang.setVisibility(opaciteBarre > 0.02f ? View.VISIBLE : View.GONE);
            }
            majPoints();
        }
        // The first automatic turn waits a full pause after the build. Removing pending callbacks
        // first keeps a single tick loop.
        prochainTour = SystemClock.uptimeMillis() + PAUSE_BANDEAU;
        UI.removeCallbacks(TOUR_BANDEAU);
        UI.postDelayed(TOUR_BANDEAU, 250);
    }

    /**
     * Slides from the current page to the next one in direction sens (+1 forward, -1 back). It
     * does nothing with fewer than two pages, and retries a stuck slide.
     */
    private static void tournerBandeau(final int sens) {
        final int size = pagesImg.size();
        if (size < 2 || vuesBandeau == null) return;
        final ImageView cur = vuesBandeau[0];
        final ImageView nxt = vuesBandeau[1];
        if (glisse) {
            // A slide younger than 2 s is left alone. An older one is forced to its end state, the
            // layers are swapped, and the turn is retried once.
            if (SystemClock.uptimeMillis() - debutGlisse < 2000) return;
            // glissement bloque : on le termine avant de repartir
            nxt.animate().cancel();
            cur.animate().cancel();
            vuesBandeau[0] = nxt;
            vuesBandeau[1] = cur;
            cur.setVisibility(View.INVISIBLE);
            cur.setTranslationX(0);
            nxt.setTranslationX(0);
            glisse = false;
            tournerBandeau(sens);
            return;
        }
        final float w = cur.getWidth();
        // The frame has no width before its first layout, so the turn is skipped until then.
        if (w <= 0) return;
        // Wraps in both directions. From page 0 with sens -1 and 3 pages: ((0-1)%3 + 3)%3 = (-1 +
        // 3)%3 = 2.
        pageBandeau = ((pageBandeau + sens) % size + size) % size;
        nxt.setImageBitmap(pagesImg.get(pageBandeau));
        // The incoming layer starts one width away on the side it comes from, and both layers move
        // together by the same width.
        nxt.setTranslationX(sens * w);
        nxt.setVisibility(View.VISIBLE);
        glisse = true;
        debutGlisse = SystemClock.uptimeMillis();
        cur.animate().translationX(-sens * w).setDuration(GLISSEMENT).start();
        nxt.animate().translationX(0).setDuration(GLISSEMENT).withEndAction(new Runnable() {
            @Override public void run() {
                // At the end the layers swap, so index 0 is again the one on screen and the old
                // one is hidden and reset.
                vuesBandeau[0] = nxt;
                vuesBandeau[1] = cur;
                cur.setVisibility(View.INVISIBLE);
                cur.setTranslationX(0);
                glisse = false;
            }
        }).start();
        // The dots and the next automatic turn are updated at once, without waiting for the
        // animation to end.
        majPoints();
        prochainTour = SystemClock.uptimeMillis() + PAUSE_BANDEAU;
    }

    /**
     * Recreates every dot drawable on each call, with the current page filled and outlined
     * differently from the others.
     */
    private static void majPoints() {
        for (int i = 0; i < points.size(); i++) {
            final GradientDrawable d = new GradientDrawable();
            d.setShape(GradientDrawable.OVAL);
            d.setColor(i == pageBandeau ? POINT_ACTIF : POINT_INACTIF);
            d.setStroke(Math.max(1, (int) (uniteBandeau * 1.5f)), i == pageBandeau ? -3561909 : -855638017);
            points.get(i).setBackground(d);
        }
    }

    /**
     * First asks the game bridge to open the URL. Only when the reply lacks "navigateur ouvert"
     * does it start an ACTION_VIEW intent, with a short toast if no activity can handle it.
     */
    private static void ouvrirSite(final Activity activity, final String url) {
        commande("web " + url, new Resultat() {
            @Override public void recu(String r) {
                if (r != null && r.contains("navigateur ouvert")) return;
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    Toast.makeText(activity, "\u30da\u30fc\u30b8\u3092\u958b\u3051\u307e\u305b\u3093\u3067\u3057\u305f",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fades every bar view to the given opacity over 120 ms. Changes under 0.01 are ignored. Above
     * 0.02 the views are made visible first. At or below it they fade out and become GONE only if
     * the opacity is still that low when the fade ends, so a reshow during the fade is not
     * cancelled.
     */
    private static void opacite(final float valeur) {
        if (barre.isEmpty() || Math.abs(valeur - opaciteBarre) < 0.01f) return;
        opaciteBarre = valeur;
        for (final View v : barre) {
            v.animate().cancel();
            if (valeur > 0.02f) {
                v.setVisibility(View.VISIBLE);
                v.animate().alpha(valeur).setDuration(120).start();
                continue;
            }
            v.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
                @Override public void run() {
                    if (opaciteBarre <= 0.02f) v.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /**
     * Makes a bar button. Pressing shrinks it to 90%, and releasing inside its bounds runs
     * actionBarre with def. Every tap requires the bar opacity above 0.5, including taps on the
     * currency plus button, which is built here too.
     */
    private static ImageView icone(final Activity activity, Bitmap bmp, final String[] def) {
        ImageView v = new ImageView(activity);
        v.setImageBitmap(bmp);
        v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        v.setOnTouchListener(new View.OnTouchListener() {
            long debut; boolean long_;
            final Runnable appuiLong = new Runnable() {
                @Override public void run() { }
            };
            @Override public boolean onTouch(View view, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        long_ = false;
                        debut = SystemClock.uptimeMillis();
                        view.setScaleX(0.9f); view.setScaleY(0.9f);
                        UI.postDelayed(appuiLong, 800);
                        return true;
                    case MotionEvent.ACTION_UP:
                        UI.removeCallbacks(appuiLong);
                        view.setScaleX(1f); view.setScaleY(1f);
                        if (!long_ && e.getX() >= 0 && e.getY() >= 0
                                && e.getX() <= view.getWidth() && e.getY() <= view.getHeight()
                                && opaciteBarre > 0.5f) {
                            commande("son 12", null);
                            actionBarre(activity, def);
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        UI.removeCallbacks(appuiLong);
                        view.setScaleX(1f); view.setScaleY(1f);
                        return true;
                    default: return true;
                }
            }
        });
        return v;
    }

    /**
     * Dispatches a button action string, def[1]. Exact actions are tested before the generic
     * "menu:" and "web:" prefixes, so FriendList, Mail, Mission and the tournament menu get their
     * checks. Unknown actions show the "coming soon" dialog.
     */
    private static void actionBarre(final Activity activity, String[] def) {
        final String action = def[1];
        if (action.equals("rapport")) {
            Rapport.ouvrir(activity);
            return;
        }
        if (action.equals("info")) {
            Compte.ouvrirInfo(activity);
            return;
        }
        if (action.equals("chat")) {
            Compte.ouvrirChat(activity);
            return;
        }
        if (action.equals("guilde")) {
            Reseau.init(activity);
            if (!Reseau.aCompte()) {
                Compte.compteRequis(activity, "\u30ae\u30eb\u30c9");
                return;
            }
            // The guild page opens only if the home screen is still free once the server check
            // answers, since the player may have moved on meanwhile.
            verifierServeur(activity, "\u30ae\u30eb\u30c9", new Runnable() {
                @Override public void run() {
                    if (surAccueil()) {
                        Guilde.ouvrir(activity);
                    } else {
                        Downloader.log("\u30ae\u30eb\u30c9 : accueil plus libre apres la verification du serveur, page non ouverte");
                    }
                }
            });
            return;
        }
        if (action.equals("menu:NewPvEMatchMenu")) {
            verifierEnbu(activity, false, new Runnable() {
                @Override public void run() {
                    // Stamped before the menu command, so surEtat does not run a second tournament
                    // check when the screen opens.
                    enbuAutorise = SystemClock.uptimeMillis();
                    commande("menu NewPvEMatchMenu", null);
                }
            });
            return;
        }
        if (action.equals("quete")) {
            ouvrirPanneau(activity);
        } else if (action.equals("gacha") || action.startsWith("gacha:")) {
            // Without the gacha button asset the gacha counts as not available and only the
            // "coming soon" dialog appears.
            if (image(activity, "evvera/gacha_bouton.png") == null) {
                bientot(activity);
                return;
            }
            ouvrirGacha(activity);
        } else if (action.equals("quetes")) {
            choixQuetes(activity);
        } else if (action.equals("menu:FriendList") || action.equals("menu:Mail") || action.equals("menu:Mission")) {
            // Strips "menu:" so that the screen name can be sent, and also picks which feature
            // name the refusal dialogs show.
            final String menu = action.substring(5);
            verifierServeur(activity,
                    menu.equals("Mail") ? "\u30d7\u30ec\u30bc\u30f3\u30c8"
                    : menu.equals("Mission") ? "\u30df\u30c3\u30b7\u30e7\u30f3" : "\u30d5\u30ec\u30f3\u30c9",
                    new Runnable() {
                        @Override public void run() { commande("menu " + menu, null); }
                    });
        } else if (action.equals("evenement") || action.startsWith("evenement:")) {
            // Forwards the key after "evenement:" to the game, or no key at all for a plain
            // "evenement".
            commande("evenement" + (action.length() > 10 ? " " + action.substring(10) : ""), null);
        } else if (action.equals("echange")) {
            if (evenementEchangeOuvert(activity)) {
                commande("echange", null);
            } else {
                bientot(activity);
            }
        } else if (action.equals("raid")) {
            bientot(activity);
        } else if (action.equals("expedition")) {
            commande("menu ExpeditionSetting", null);
        } else if (action.equals("notes") || action.equals("menu:Notes")) {
            Compte.ouvrirNotes(activity);
        } else if (action.startsWith("menu:")) {
            commande("menu " + action.substring(5), null);
        } else if (action.startsWith("web:")) {
            ouvrirSite(activity, action.substring(4));
        } else {
            bientot(activity);
        }
    }

    /**
     * True only on the free home screen with no overlay dialog, panel, gacha preparation, report
     * page or guild page in front.
     */
    static boolean surAccueil() {
        return accueilLibre && dialogue == null && panneau == null && !gachaEnCours && !Rapport.ouvert()
                && !Guilde.ouvert();
    }

    /** Minuterie affichee sur l'ecran du gacha (menu 11) pour la banniere visible. */
    private static void majMinuterieGacha(Activity activity, int menu, int index) {
        if (menu == 11 && index >= 0) {
            if (minuterieGacha == null) {
                int court = activity.getResources().getDisplayMetrics().widthPixels;
                int long_ = activity.getResources().getDisplayMetrics().heightPixels;
                // Short and long sides are swapped when needed, so the layout is the same whatever
                // the orientation.
                if (court >= long_) {
                    final int t = long_;
                    long_ = court;
                    court = t;
                }
                // The unit comes from the short side. For example a 1080 px short side gives
                // 1.6875.
                final float u = court / 640f;
                final TextView tv = texte(activity, "", 0f, -1, true);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 15 * u);
                tv.setGravity(Gravity.CENTER);
                final float ombre = 2 * u;
                tv.setShadowLayer(ombre, 0, u, -16777216);
                final GradientDrawable bg = new GradientDrawable();
                bg.setColor(-12965344);
                bg.setCornerRadius(u * 5);
                bg.setStroke(Math.max(1, (int) ombre), -3561909);
                tv.setBackground(bg);
                tv.setClickable(true);
                final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) (0.209f * long_),
                        (int) (0.056f * court), Gravity.LEFT | Gravity.TOP);
                lp.leftMargin = (int) (long_ * 0.463f);
                lp.topMargin = (int) (court * 0.927f);
                activity.addContentView(tv, lp);
                minuterieGacha = tv;
            }
            // An index outside gachaOrdre, or a banner with no end, shows the fixed
            // permanent-banner label instead of a countdown.
            final String[] entree = index < gachaOrdre.size() ? gachaOrdre.get(index) : null;
            final long fin = entree != null ? Long.parseLong(entree[1]) : 0;
            minuterieGacha.setText(fin > 0 ? resteTexte(fin) : "\u5e38\u8a2d\u30ac\u30c1\u30e3");
            minuterieGacha.setVisibility(View.VISIBLE);
            // The notice fires once for each banner id and end time pair.
            if (entree != null && fin > 0 && maintenant() >= fin && !gachaExpireVu.equals(entree[0] + fin)) {
                gachaExpireVu = entree[0] + fin;
                fenetre(activity, "\u304a\u77e5\u3089\u305b",
                        "\u3053\u306e\u30ac\u30c1\u30e3\u306f\u7d42\u4e86\u3057\u307e\u3057\u305f\u3002");
                commande("menu Home", null);
            }
            return;
        }
        if (minuterieGacha != null) minuterieGacha.setVisibility(View.GONE);
    }

    /**
     * Opens the gacha after checks on a background thread: a server status (only when the last one
     * is over a minute old), a maintenance refusal, then data preparation. On the UI thread it
     * refuses when the site was unreachable or no banner is running, and otherwise enables the
     * gacha and opens its menu.
     */
    private static void ouvrirGacha(final Activity activity) {
        if (gachaEnCours) return;
        gachaEnCours = true;
        final Toast attente = Toast.makeText(activity,
                "\u30ac\u30c1\u30e3\u3092\u6e96\u5099\u3057\u3066\u3044\u307e\u3059\u2026", Toast.LENGTH_SHORT);
        attente.show();
        new Thread(new Runnable() {
            @Override public void run() {
                Reseau.init(activity);
                JSONObject lu = null;
                // With a recent server check no status is fetched. etat then stays null, which
                // enMaintenance treats as not in maintenance.
                if (SystemClock.uptimeMillis() - serveurVu >= CONNEXION_RECENTE) {
                    lu = Reseau.appelerJson("etat", null);
                }
                final JSONObject etat = lu;
                if (enMaintenance(etat)) {
                    UI.post(new Runnable() {
                        @Override public void run() {
                            gachaEnCours = false;
                            attente.cancel();
                            Downloader.log("gacha : serveur en maintenance, acces refuse");
                            refusServeur(activity, "\u30ac\u30c1\u30e3", etat);
                        }
                    });
                    return;
                }
                // Cleared before preparerGacha, which sets it on any successful site download. The
                // gacha counts as online if that happened or the site answered within the last
                // minute.
                siteRepond = false;
                final String dir = preparerGacha(activity);
                final boolean enLigne = siteRepond || SystemClock.uptimeMillis() - connexionVue < CONNEXION_RECENTE;
                UI.post(new Runnable() {
                    @Override public void run() {
                        gachaEnCours = false;
                        attente.cancel();
                        // Only a fresh ok reply renews the server timestamp.
                        if (etat != null && etat.optBoolean("ok", false)) serveurVu = SystemClock.uptimeMillis();
                        if (!enLigne) {
                            Downloader.log("gacha : site injoignable, acces refuse");
                            fenetre(activity, "\u901a\u4fe1\u30a8\u30e9\u30fc",
                                    "\u30ac\u30c1\u30e3\u3092\u5229\u7528\u3059\u308b\u306b\u306f\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u304c\u5fc5\u8981\u3067\u3059\u3002\n\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u3057\u3066\u304b\u3089\u3001\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
                            return;
                        }
                        if (dir == null) {
                            fenetre(activity, "\u304a\u77e5\u3089\u305b",
                                    "\u73fe\u5728\u958b\u50ac\u4e2d\u306e\u30ac\u30c1\u30e3\u306f\u3042\u308a\u307e\u305b\u3093\u3002\n\u6b21\u56de\u306e\u958b\u50ac\u3092\u304a\u5f85\u3061\u304f\u3060\u3055\u3044\u3002");
                            return;
                        }
                        // Stamped so that surEtat skips the open check. The two commands go
                        // through the single worker, so "gacha_on" always runs before "menu
                        // Gacha".
                        gachaAutorise = SystemClock.uptimeMillis();
                        commande("gacha_on " + dir, null);
                        commande("menu Gacha", null);
                    }
                });
            }
        }, "gacha").start();
    }

    /**
     * Maintenance is either an explicit flag or the error code "maintenance". A null reply is
     * never maintenance.
     */
    static boolean enMaintenance(JSONObject rep) {
        return rep != null
                && (rep.optBoolean("maintenance", false) || "maintenance".equals(rep.optString("erreur", "")));
    }

    /** Lance {@code suite} si le serveur repond et n'est pas en maintenance, sinon explique le refus. */
    static void verifierServeur(final Activity activity, final String fonction, final Runnable suite) {
        Reseau.init(activity);
        if (SystemClock.uptimeMillis() - serveurVu < CONNEXION_RECENTE) {
            suite.run();
            return;
        }
        if (serveurVerification) return;
        serveurVerification = true;
        final Toast attente = Toast.makeText(activity,
                "\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u3044\u307e\u3059\u2026", Toast.LENGTH_SHORT);
        attente.show();
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject rep = Reseau.appelerJson("etat", null);
                UI.post(new Runnable() {
                    @Override public void run() {
                        serveurVerification = false;
                        attente.cancel();
                        // Success needs ok and no maintenance, and it renews serveurVu for later
                        // calls.
                        if (rep.optBoolean("ok", false) && !enMaintenance(rep)) {
                            serveurVu = SystemClock.uptimeMillis();
                            suite.run();
                            return;
                        }
                        Downloader.log(fonction + " : serveur "
                                + (enMaintenance(rep) ? "en maintenance"
                                : "injoignable ou en erreur (" + rep.optString("erreur", "") + ")")
                                + ", acces refuse");
                        refusServeur(activity, fonction, rep);
                    }
                });
            }
        }, "serveur").start();
    }

    /**
     * Picks one of three dialogs: maintenance (with the server message appended unless it is empty
     * or equal to a fixed default text), a server error for any error code other than "reseau", or
     * a connection error for everything else, including a null reply.
     */
    static void refusServeur(Activity activity, String fonction, JSONObject rep) {
        final String erreur = rep != null ? rep.optString("erreur", "") : "";
        if (enMaintenance(rep)) {
            final String message = rep.optString("message", "");
            final boolean propre = message.length() > 0
                    && !message.equals("\u305f\u3060\u3044\u307e\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d\u3067\u3059");
            fenetre(activity, "\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9",
                    "\u305f\u3060\u3044\u307e\u30b5\u30fc\u30d0\u30fc\u306e\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d\u306e\u305f\u3081\u3001"
                    + fonction + "\u306f\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u307e\u305b\u3093\u3002"
                    + (propre ? "\n\n" + message : ""));
        } else if (erreur.length() > 0 && !erreur.equals("reseau")) {
            fenetre(activity, "\u30b5\u30fc\u30d0\u30fc\u30a8\u30e9\u30fc",
                    "\u30b5\u30fc\u30d0\u30fc\u3067\u554f\u984c\u304c\u767a\u751f\u3057\u3066\u3044\u308b\u305f\u3081\u3001"
                    + fonction
                    + "\u3092\u5229\u7528\u3067\u304d\u307e\u305b\u3093\u3002\n\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u3001\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
        } else {
            fenetre(activity, "\u901a\u4fe1\u30a8\u30e9\u30fc",
                    fonction
                    + "\u3092\u5229\u7528\u3059\u308b\u306b\u306f\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u304c\u5fc5\u8981\u3067\u3059\u3002\n\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u3057\u3066\u304b\u3089\u3001\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
        }
    }

    /** Gacha ouvert sans passer par les boutons : retour a l'accueil si le serveur est en maintenance. */
    private static void verifierGachaOuvert(final Activity activity) {
        Reseau.init(activity);
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject rep = Reseau.appelerJson("etat", null);
                if (!enMaintenance(rep)) return;
                UI.post(new Runnable() {
                    @Override public void run() {
                        Downloader.log("gacha : ouvert hors des boutons, serveur en maintenance : retour a l'accueil");
                        commande("menu Home", null);
                        refusServeur(activity, "\u30ac\u30c1\u30e3", rep);
                    }
                });
            }
        }, "gacha-verif").start();
    }

    /**
     * Runs suite when the site answered within the last minute. Otherwise it probes two site files
     * on a thread and either runs suite or shows the connection error dialog.
     */
    private static void siEnLigne(final Activity activity, final Runnable suite) {
        if (SystemClock.uptimeMillis() - connexionVue < CONNEXION_RECENTE) {
            suite.run();
            return;
        }
        final Toast attente = Toast.makeText(activity,
                "\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u3044\u307e\u3059\u2026", Toast.LENGTH_SHORT);
        attente.show();
        new Thread(new Runnable() {
            @Override public void run() {
                final boolean ok = telecharger(GACHA_URL + "gacha_pool.txt", 5000) != null
                        || telecharger(SITE + "/version.txt", 5000) != null;
                UI.post(new Runnable() {
                    @Override public void run() {
                        attente.cancel();
                        if (ok) {
                            connexionVue = SystemClock.uptimeMillis();
                            suite.run();
                        } else {
                            Downloader.log("gacha : site injoignable, acces refuse");
                            fenetre(activity, "\u901a\u4fe1\u30a8\u30e9\u30fc",
                                    "\u30ac\u30c1\u30e3\u3092\u5229\u7528\u3059\u308b\u306b\u306f\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u304c\u5fc5\u8981\u3067\u3059\u3002\n\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u3057\u3066\u304b\u3089\u3001\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
                        }
                    }
                });
            }
        }, "connexion").start();
    }

    /**
     * Verifie l'acces au tournoi (compte, serveur, saison). {@code retour} :
     * l'ecran est deja ouvert, on renvoie a l'accueil en cas de refus.
     */
    static void verifierEnbu(final Activity activity, final boolean retour, final Runnable suite) {
        Reseau.init(activity);
        if (!Reseau.aCompte()) {
            Downloader.log("\u6f14\u6b66\u5927\u4f1a : pas de compte, acces refuse");
            if (retour) commande("menu Home", null);
            Compte.compteRequis(activity, "\u6f14\u6b66\u5927\u4f1a");
            return;
        }
        if (SystemClock.uptimeMillis() - enbuVu < CONNEXION_RECENTE) {
            // The cached path still tests the season phase, using the device clock, so a season
            // that ended within the cache minute is refused.
            if (Saison.phase(System.currentTimeMillis()) == 0) {
                if (retour) commande("menu Home", null);
                enbuFerme(activity);
                return;
            }
            if (suite != null) suite.run();
            return;
        }
        if (enbuVerification) return;
        enbuVerification = true;
        final Toast attente = retour ? null : Toast.makeText(activity,
                "\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u3044\u307e\u3059\u2026", Toast.LENGTH_SHORT);
        if (attente != null) attente.show();
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject rep = Reseau.appelerJson("etat", null);
                UI.post(new Runnable() {
                    @Override public void run() {
                        enbuVerification = false;
                        if (attente != null) attente.cancel();
                        final boolean ok = rep.optBoolean("ok", false);
                        final boolean maintenance = rep.optBoolean("maintenance", false)
                                || "maintenance".equals(rep.optString("erreur", ""));
                        // The season data from an ok reply is handed to Saison.retenir before the
                        // phase test below runs.
                        if (ok) Saison.retenir(rep.optJSONObject("saison"));
                        if (ok && !maintenance && Saison.phase(System.currentTimeMillis()) == 0) {
                            Downloader.log("\u6f14\u6b66\u5927\u4f1a : repos entre deux saisons, acces refuse");
                            if (retour) commande("menu Home", null);
                            enbuFerme(activity);
                            return;
                        }
                        if (ok && !maintenance) {
                            enbuVu = SystemClock.uptimeMillis();
                            if (suite != null) suite.run();
                            return;
                        }
                        final String erreur = rep.optString("erreur", "");
                        // "reseau" and an empty error count as connection problems. Any other
                        // error code while not in maintenance shows the server error dialog.
                        final boolean enErreur = !maintenance && erreur.length() > 0 && !erreur.equals("reseau");
                        Downloader.log("\u6f14\u6b66\u5927\u4f1a : serveur "
                                + (maintenance ? "en maintenance"
                                : enErreur ? "en erreur (" + erreur
                                + (rep.has("detail") ? " " + rep.optString("detail", "") : "") + ")"
                                : "injoignable")
                                + ", acces refuse");
                        if (retour) commande("menu Home", null);
                        if (maintenance) {
                            final String message = rep.optString("message", "");
                            fenetre(activity, "\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9",
                                    "\u305f\u3060\u3044\u307e\u30b5\u30fc\u30d0\u30fc\u306e\u30e1\u30f3\u30c6\u30ca\u30f3\u30b9\u4e2d\u306e\u305f\u3081\u3001\u6f14\u6b66\u5927\u4f1a\u306f\u3054\u5229\u7528\u3044\u305f\u3060\u3051\u307e\u305b\u3093\u3002"
                                    + (message.length() > 0 ? "\n\n" + message : ""));
                        } else if (enErreur) {
                            fenetre(activity, "\u30b5\u30fc\u30d0\u30fc\u30a8\u30e9\u30fc",
                                    "\u30b5\u30fc\u30d0\u30fc\u3067\u554f\u984c\u304c\u767a\u751f\u3057\u3066\u3044\u308b\u305f\u3081\u3001\u6f14\u6b66\u5927\u4f1a\u3092\u5229\u7528\u3067\u304d\u307e\u305b\u3093\u3002\n\u3057\u3070\u3089\u304f\u3057\u3066\u304b\u3089\u3001\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
                        } else {
                            fenetre(activity, "\u901a\u4fe1\u30a8\u30e9\u30fc",
                                    "\u6f14\u6b66\u5927\u4f1a\u3092\u5229\u7528\u3059\u308b\u306b\u306f\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u63a5\u7d9a\u304c\u5fc5\u8981\u3067\u3059\u3002\n\u901a\u4fe1\u74b0\u5883\u3092\u78ba\u8a8d\u3057\u3066\u304b\u3089\u3001\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u304f\u3060\u3055\u3044\u3002");
                        }
                    }
                });
            }
        }, "enbu").start();
    }

    /**
     * Closed-tournament dialog with the next opening and the time left, computed from the device
     * clock. The calendar sentence is added only when Saison returns a non-empty text.
     */
    private static void enbuFerme(Activity activity) {
        final long now = System.currentTimeMillis();
        final String calendrier = Saison.calendrier();
        fenetre(activity, "\u6f14\u6b66\u5927\u4f1a",
                "\u73fe\u5728\u3001\u6f14\u6b66\u5927\u4f1a\u306f\u4f11\u6b62\u671f\u9593\u4e2d\u3067\u3059\u3002\n\u6b21\u56de\u306e\u958b\u50ac\uff1a"
                + Saison.prochaine(now) + "\uff08"
                + Saison.reste(Saison.cible(now) - now) + "\uff09"
                + (calendrier.length() > 0 ? "\n\n\u958b\u50ac\u671f\u9593\uff1a" + calendrier + "\u3067\u3059\u3002" : ""));
    }

    /** Image du bouton du tournoi selon la phase de la saison. */
    private static void majEnbu() {
        if (enbuVue == null) return;
        final long now = System.currentTimeMillis();
        final int phase = Saison.phase(now);
        final String cle = phase + "|" + Saison.pastille(now);
        if (feu != null) feu.actif(phase == 2);
        if (cle.equals(enbuPastille)) return;
        enbuPastille = cle;
        try {
            enbuVue.setImageBitmap(Saison.bouton(phase, Saison.pastille(now)));
        } catch (Throwable e) {
            Downloader.log("\u6f14\u6b66\u5927\u4f1a : image du bouton impossible : " + e);
        }
    }

    /**
     * Raid entry: it needs an account, then a status on a thread (with concurrent calls dropped).
     * An active and open rotation opens the game's raid screen. Active but not open shows the next
     * start when known. An inactive rotation shows "coming soon", and a failed check explains the
     * refusal.
     */
    static void ouvrirRaids(final Activity activity) {
        Reseau.init(activity);
        if (!Reseau.aCompte()) {
            Downloader.log("\u5927\u8352\u9b42\u8a0e\u4f10\u6226 : pas de compte, acces refuse");
            Compte.compteRequis(activity, "\u5927\u8352\u9b42\u8a0e\u4f10\u6226");
            return;
        }
        if (raidVerification) return;
        raidVerification = true;
        final Toast attente = Toast.makeText(activity,
                "\u63a5\u7d9a\u3092\u78ba\u8a8d\u3057\u3066\u3044\u307e\u3059\u2026", Toast.LENGTH_SHORT);
        attente.show();
        new Thread(new Runnable() {
            @Override public void run() {
                final JSONObject rep = Reseau.appelerJson("etat", null);
                UI.post(new Runnable() {
                    @Override public void run() {
                        raidVerification = false;
                        attente.cancel();
                        if (rep.optBoolean("ok", false) && !enMaintenance(rep)) {
                            serveurVu = SystemClock.uptimeMillis();
                            final JSONObject raids = rep.optJSONObject("raids");
                            if (raids != null && raids.optBoolean("actif", false)) {
                                if (raids.optBoolean("ouvert", false)) {
                                    Downloader.log("\u5927\u8352\u9b42\u8a0e\u4f10\u6226 : \u5171\u95d8\u6226 en cours, ecran du jeu ouvert");
                                    commande("menu MultiRaid", null);
                                    return;
                                }
                                final String prochain = raids.optString("prochain", "");
                                Downloader.log("\u5927\u8352\u9b42\u8a0e\u4f10\u6226 : pas de \u5171\u95d8\u6226 en ce moment (prochain : "
                                        + prochain + ")");
                                fenetre(activity, "\u5927\u8352\u9b42\u8a0e\u4f10\u6226",
                                        "\u73fe\u5728\u958b\u50ac\u4e2d\u306e\u5171\u95d8\u6226\u306f\u3042\u308a\u307e\u305b\u3093\u3002"
                                        + (prochain.length() > 0
                                        ? "\n\u6b21\u56de\u306e\u5171\u95d8\u6226\u306f " + prochain
                                        + " \u304b\u3089\u958b\u50ac\u4e88\u5b9a\u3067\u3059\u3002" : ""));
                                return;
                            }
                            Downloader.log("\u5927\u8352\u9b42\u8a0e\u4f10\u6226 : rotation des raids arretee sur le serveur");
                            bientot(activity);
                            return;
                        }
                        Downloader.log("\u5927\u8352\u9b42\u8a0e\u4f10\u6226 : serveur "
                                + (enMaintenance(rep) ? "en maintenance"
                                : "injoignable ou en erreur (" + rep.optString("erreur", "") + ")")
                                + ", acces refuse");
                        refusServeur(activity, "\u5927\u8352\u9b42\u8a0e\u4f10\u6226", rep);
                    }
                });
            }
        }, "raids").start();
    }

    static void bientot(Activity activity) {
        fenetre(activity, "\u304a\u77e5\u3089\u305b",
                "\u3053\u306e\u6a5f\u80fd\u306f\u73fe\u5728\u6e96\u5099\u4e2d\u3067\u3059\u3002\n\u4eca\u5f8c\u306e\u30a2\u30c3\u30d7\u30c7\u30fc\u30c8\u3067\u8ffd\u52a0\u3055\u308c\u308b\u4e88\u5b9a\u3067\u3059\u3002");
    }

    /**
     * Generic message dialog with a title, a scrolling text and an OK button. When another dialog
     * is already open, cadre returns null and this message is not shown.
     */
    static void fenetre(Activity activity, String titre, String message) {
        final float u = unite(activity);
        final LinearLayout boite = cadre(activity, titre, u);
        if (boite == null) return;
        final TextView tv = texte(activity, message, 0f, -13421773, false);
        final float taille = 24 * u;
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, taille);
        tv.setGravity(Gravity.CENTER);
        tv.setLineSpacing(6 * u, 1f);
        // The width is capped at 600 units and also kept 140 units narrower than the screen.
        final int largeur = Math.min((int) (600 * u),
                activity.getResources().getDisplayMetrics().widthPixels - (int) (140 * u));
        // texte defilant, hauteur limitee
        final ScrollView defil = new ScrollView(activity) {
            @Override protected void onMeasure(int w, int h) {
                // The height is capped at 330 units. Longer text scrolls inside the box.
                super.onMeasure(w, View.MeasureSpec.makeMeasureSpec((int) (u * 330), View.MeasureSpec.AT_MOST));
            }
        };
        defil.addView(tv, new FrameLayout.LayoutParams(largeur, ViewGroup.LayoutParams.WRAP_CONTENT));
        boite.addView(defil, new LinearLayout.LayoutParams(largeur, ViewGroup.LayoutParams.WRAP_CONTENT));
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (200 * u), (int) (68 * u));
        lp.topMargin = (int) taille;
        boite.addView(boutonRouge(activity, "OK", u, new Runnable() {
            @Override public void run() { fermerDialogue(); }
        }), lp);
        montrerDialogue(activity, boite);
    }

    /** Unite d'affichage : 1 pour un petit cote de 640 pixels. */
    static float unite(Activity activity) {
        return Math.min(activity.getResources().getDisplayMetrics().widthPixels,
                activity.getResources().getDisplayMetrics().heightPixels) / 640f;
    }

    /**
     * Button using the dialog OK image as background, or a rounded plain colour when that asset is
     * missing. The label is centred in it and a click runs action.
     */
    static FrameLayout boutonRouge(Activity activity, String texte, float u, final Runnable action) {
        final FrameLayout bouton = new FrameLayout(activity);
        final Bitmap img = image(activity, "evvera/accueil_dialogue_ok.png");
        if (img != null) {
            bouton.setBackground(new BitmapDrawable(activity.getResources(), img));
        } else {
            bouton.setBackground(arrondi(-3665874));
        }
        final TextView tv = texte(activity, texte, 0f, -1, true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, u * 26);
        bouton.addView(tv, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        bouton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { action.run(); }
        });
        return bouton;
    }

    /**
     * Lists quest types from evvera_quetes/types.txt as buttons, or four built-in types when the
     * file is missing or has no valid line. Each button closes the dialog and sends "quete_menu"
     * with the type id and its second field.
     */
    private static void choixQuetes(Activity activity) {
        final float u = unite(activity);
        final ArrayList<String[]> types = new ArrayList<>();
        try {
            final BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(
                    new File(new File(activity.getFilesDir(), "evvera_quetes"), "types.txt")), "UTF-8"));
            String ligne;
            while ((ligne = in.readLine()) != null) {
                final String[] p = ligne.trim().split("\\s+", 4);
                // Only lines with four fields whose first starts with "KND_" are used. The label
                // is the fourth field up to its first '|'.
                if (p.length == 4 && p[0].startsWith("KND_")) {
                    final int barre = p[3].indexOf('|');
                    types.add(new String[]{p[0], p[1], barre >= 0 ? p[3].substring(0, barre) : p[3]});
                }
            }
            in.close();
        } catch (Exception e) {
            types.clear();
        }
        if (types.isEmpty()) {
            types.add(new String[]{"KND_0001", "story", "\u30b9\u30c8\u30fc\u30ea\u30fc"});
            types.add(new String[]{"KND_0002", "mission", "\u66dc\u65e5\u9650\u5b9a"});
            types.add(new String[]{"KND_0003", "character",
                    "\u30ad\u30e3\u30e9\u30af\u30bf\u30fc\u30af\u30a8\u30b9\u30c8"});
            types.add(new String[]{"KND_0004", "event", "\u30a4\u30d9\u30f3\u30c8"});
        }
        final LinearLayout boite = cadre(activity, "\u4efb\u52d9", u);
        if (boite == null) return;
        for (final String[] t : types) {
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (360 * u), (int) (64 * u));
            lp.topMargin = (int) (10 * u);
            boite.addView(boutonRouge(activity, t[2], u, new Runnable() {
                @Override public void run() {
                    fermerDialogue();
                    commande("quete_menu " + t[0] + " " + t[1], null);
                }
            }), lp);
        }
        final TextView fermer = texte(activity, "\u9589\u3058\u308b", 0f, -12701360, true);
        fermer.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24 * u);
        fermer.setGravity(Gravity.CENTER);
        fermer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fermerDialogue(); }
        });
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (200 * u), (int) (56 * u));
        lp.topMargin = (int) (u * 18);
        boite.addView(fermer, lp);
        montrerDialogue(activity, boite);
    }

    /** Cadre de dialogue avec titre ; null si un dialogue est deja ouvert. */
    static LinearLayout cadre(Activity activity, String titre, float u) {
        if (dialogue != null) return null;
        final FrameLayout fond = new FrameLayout(activity);
        fond.setBackgroundColor(-1728053248);
        // The clickable background takes every touch, so the game and the bar under the dialog
        // cannot be tapped.
        fond.setClickable(true);
        final LinearLayout boite = new LinearLayout(activity);
        boite.setOrientation(LinearLayout.VERTICAL);
        boite.setGravity(Gravity.CENTER_HORIZONTAL);
        final int cote = (int) (28 * u);
        boite.setPadding(cote, (int) (16 * u), cote, (int) (20 * u));
        boite.setClickable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(-724488);
        bg.setCornerRadius(10 * u);
        bg.setStroke(Math.max(2, (int) (3 * u)), -3561909);
        boite.setBackground(bg);
        final TextView tv = texte(activity, titre, 0f, -12701360, true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * u);
        tv.setGravity(Gravity.CENTER);
        boite.addView(tv);
        final View trait = new View(activity);
        trait.setBackgroundColor(-3561909);
        final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (420 * u),
                Math.max(1, (int) (2 * u)));
        lp.topMargin = (int) (8 * u);
        lp.bottomMargin = (int) (u * 18);
        boite.addView(trait, lp);
        fond.addView(boite, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return boite;
    }

    /**
     * boite must come from cadre, because its parent is the view that gets attached. Setting
     * dialogue here is what pauses the banner and hides the currencies on the next tick and poll.
     */
    static void montrerDialogue(Activity activity, LinearLayout boite) {
        final FrameLayout fond = (FrameLayout) boite.getParent();
        activity.addContentView(fond, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        dialogue = fond;
        fond.setAlpha(0f);
        fond.animate().alpha(1f).setDuration(150).start();
        boite.setScaleX(0.85f);
        boite.setScaleY(0.85f);
        boite.animate().scaleX(1f).scaleY(1f).setDuration(150).start();
        commande("son 1", null);
    }

    static boolean dialogueOuvert() {
        return dialogue != null;
    }

    /**
     * The field is cleared before the fade, so a new dialog can open at once while the old one
     * fades and is then removed from its parent.
     */
    static void fermerDialogue() {
        final View d = dialogue;
        if (d == null) return;
        dialogue = null;
        commande("son 2", null);
        d.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
            @Override public void run() {
                if (d.getParent() instanceof ViewGroup) ((ViewGroup) d.getParent()).removeView(d);
            }
        }).start();
    }

    /**
     * Builds the three currency frames and the plus button in game units. Without all three
     * currency images nothing is built and majMonnaies returns at once. The sentinels are reset so
     * that the first poll rewrites every value.
     */
    private static void installerMonnaies(final Activity activity, int W, int H) {
        monnaies.clear();
        vuEndurance = vuEnduranceMax = vuPierres = vuArgent = menuMonnaies = -2;
        final Bitmap endurance = image(activity, "evvera/accueil_monnaie_endurance.png");
        final Bitmap pierre = image(activity, "evvera/accueil_monnaie_pierre.png");
        final Bitmap argent = image(activity, "evvera/accueil_monnaie_argent.png");
        if (endurance == null || pierre == null || argent == null) return;
        final float u = uniteJeu(W, H);
        final int ox = origineX(W, H);
        uMonnaies = u;
        txtEndurance = cadreMonnaie(activity, u, ox, endurance, 330, 440, 12);
        // The text's parent is the frame, so tapping the endurance frame shows the endurance
        // toast.
        if (txtEndurance.getParent() instanceof View) {
            ((View) txtEndurance.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { toastEndurance(activity); }
            });
        }
        // Frames span the given game x range. For example the stones run from 447 to 592 units,
        // 145u wide.
        txtPierres = cadreMonnaie(activity, u, ox, pierre, 447, 592, 36);
        txtArgent = cadreMonnaie(activity, u, ox, argent, 602, 716, 12);
        final Bitmap plus = image(activity, "evvera/accueil_monnaie_plus.png");
        if (plus != null) {
            final ImageView v = icone(activity, plus, new String[]{"plus", "bientot", ""});
            final int s = (int) (30 * u);
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(s, s, Gravity.LEFT | Gravity.TOP);
            final int demi = s / 2;
            // The plus button is centred at 576 units and 23 units down, which is the same
            // vertical centre as the currency icons.
            lp.leftMargin = ox + (int) (576 * u) - demi;
            lp.topMargin = (int) (u * 23) - demi;
            activity.addContentView(v, lp);
            monnaies.add(v);
        }
        // Hidden and transparent until the first poll gives a target opacity.
        for (View v : monnaies) { v.setVisibility(View.GONE); v.setAlpha(0f); }
        opaciteMonnaies = 0f;
    }

    /** Cadre d'une monnaie, de {@code debut} a {@code fin} en unites du jeu ; rend le texte du montant. */
    private static TextView cadreMonnaie(Activity activity, float u, int ox, Bitmap img,
                                         float debut, float fin, float marge) {
        final int haut = (int) (26 * u);
        final int taille = (int) (38 * u);
        final FrameLayout cadre = new FrameLayout(activity);
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(-870439376);
        bg.setCornerRadius(haut / 2f);
        cadre.setBackground(bg);
        final TextView tv = texte(activity, "", 0f, -1, false);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, 19 * u);
        tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        tv.setShadowLayer(2 * u, 0, u, -1442840576);
        final FrameLayout.LayoutParams lpt = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lpt.rightMargin = (int) (marge * u);
        cadre.addView(tv, lpt);
        final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) ((fin - debut) * u), haut,
                Gravity.LEFT | Gravity.TOP);
        final int gauche = lp.leftMargin = ox + (int) (debut * u);
        lp.topMargin = (int) (10 * u);
        activity.addContentView(cadre, lp);
        monnaies.add(cadre);
        final ImageView iv = new ImageView(activity);
        iv.setImageBitmap(img);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        final FrameLayout.LayoutParams lpi = new FrameLayout.LayoutParams(taille, taille, Gravity.LEFT | Gravity.TOP);
        lpi.leftMargin = gauche - taille / 3;
        lpi.topMargin = (int) (u * 23) - taille / 2;
        activity.addContentView(iv, lpi);
        monnaies.add(iv);
        return tv;
    }

    /**
     * Seconds as h:mm:ss from one hour up, otherwise m:ss. For example 3725 gives "1:02:05" and
     * 125 gives "2:05".
     */
    private static String duree(int s) {
        if (s >= 3600) {
            return String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
        }
        return String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Shows nothing until the poll has reported endurance and a positive maximum. Timers are shown
     * only when endurance is below the maximum and a full-refill time is known. A negative
     * next-point time shows as 0:00.
     */
    private static void toastEndurance(Activity activity) {
        final int now = enduranceNow;
        final int max = enduranceMax;
        final int prochain = enduranceProchain;
        final int plein = endurancePlein;
        if (now < 0 || max <= 0) return;
        Toast.makeText(activity,
                now < max && plein > 0
                ? "\u30b9\u30bf\u30df\u30ca\u3000" + now + "\uff0f" + max
                + "\n\u6b21\u306e\u56de\u5fa9\u307e\u3067\u3000" + duree(Math.max(prochain, 0))
                + "\n\u5168\u56de\u5fa9\u307e\u3067\u3000" + duree(plein)
                : "\u30b9\u30bf\u30df\u30ca\u3000" + now + "\uff0f" + max
                + "\n\u6e80\u30bf\u30f3\u3067\u3059", Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies one poll to the currencies: it stores the endurance snapshot, rewrites the texts
     * that changed, shifts the views off the home menu, and fades them. They are hidden when the
     * game reports nothing visible, an unknown menu, a sub-screen, a busy state, an open panel or
     * dialog, or unknown endurance.
     */
    private static void majMonnaies(int menu, int sousEcran, int occupe, int pourcent, int visible,
                                    int endurance, int pierres, int argent, int max, int prochain, int plein) {
        if (monnaies.isEmpty()) return;
        enduranceNow = endurance;
        enduranceMax = max;
        enduranceProchain = prochain;
        endurancePlein = plein;
        if (endurance >= 0 && (endurance != vuEndurance || max != vuEnduranceMax)) {
            // With an unknown maximum (0 or less) the text shows the endurance as its own maximum.
            txtEndurance.setText(endurance + "/" + (max > 0 ? max : endurance));
            vuEndurance = endurance;
            vuEnduranceMax = max;
        }
        if (pierres >= 0 && pierres != vuPierres) {
            txtPierres.setText(String.valueOf(pierres));
            vuPierres = pierres;
        }
        if (argent >= 0 && argent != vuArgent) {
            txtArgent.setText(String.valueOf(argent));
            vuArgent = argent;
        }
        // hors de l'accueil, les monnaies sont decalees vers la droite
        final int decale = menu == 0 ? 0 : 1;
        // The shift is only applied when it changes, and an unknown menu (-1) keeps the previous
        // one.
        if (menu >= 0 && decale != menuMonnaies) {
            menuMonnaies = decale;
            final float dx = decale == 0 ? 0f : uMonnaies * DECALAGE_HORS_ACCUEIL;
            for (View v : monnaies) v.setTranslationX(dx);
        }
        final float cible;
        if (visible == 0 || menu < 0 || sousEcran != 0 || occupe != 0 || panneau != null || dialogue != null
                || endurance < 0) {
            cible = 0f;
        } else if (menu == 0) {
            // On the home menu the opacity follows the game's own percentage, clamped to 0 to 100.
            // For example 150 gives 1.0.
            cible = Math.max(0, Math.min(100, pourcent)) / 100f;
        } else {
            cible = 1f;
        }
        // Targets within 0.01 of the current one are ignored, so steady polls start no new
        // animation.
        if (Math.abs(cible - opaciteMonnaies) < 0.01f) return;
        opaciteMonnaies = cible;
        for (final View v : monnaies) {
            v.animate().cancel();
            if (cible > 0.02f) {
                v.setVisibility(View.VISIBLE);
                v.animate().alpha(cible).setDuration(120).start();
                continue;
            }
            v.animate().alpha(0f).setDuration(120).withEndAction(new Runnable() {
                @Override public void run() {
                    if (opaciteMonnaies <= 0.02f) v.setVisibility(View.GONE);
                }
            }).start();
        }
    }

    /** Lit l'etat du jeu en boucle ("etat_menu") et met l'accueil a jour. */
    private static void demarrerSurveillance(final Activity activity) {
        // Starts the state poll. The array lets the runnable post itself. The next poll is posted
        // only after the reply arrives, so two polls never overlap. The first poll waits 3 s, and
        // later ones come every 100 ms on menu 0 and every 300 ms elsewhere.
        final Runnable[] tour = new Runnable[1];
        tour[0] = new Runnable() {
            @Override public void run() {
                // The window was destroyed (closed or recreated): its poll ends.
                if (activity.isDestroyed()) return;
                commande("etat_menu", new Resultat() {
                    @Override public void recu(String r) {
                        // Defaults for a missing or broken reply: unknown menu, a sub-screen,
                        // busy, nothing visible. Fields parsed before a bad token keep their
                        // values.
                        int menu = -1, sousEcran = 1, occupe = 1, pourcent = 100, visible = 0,
                                endurance = -1, pierres = -1, argent = -1, gachaIndex = -1, etatTitre = -1,
                                endMax = -1, endProchain = -1, endPlein = -1, missions = -1, expeditions = -1;
                        try {
                            // A null reply throws here, and the catch keeps the defaults.
                            final String[] t = r.trim().split(" ");
                            menu = Integer.parseInt(t[0]);
                            sousEcran = t.length > 1 ? Integer.parseInt(t[1]) : 1;
                            occupe = t.length > 2 ? Integer.parseInt(t[2]) : 0;
                            if (t.length > 3) pourcent = Integer.parseInt(t[3]);
                            visible = t.length > 4 ? Integer.parseInt(t[4]) : 0;
                            endurance = t.length > 5 ? Integer.parseInt(t[5]) : -1;
                            pierres = t.length > 6 ? Integer.parseInt(t[6]) : -1;
                            argent = t.length > 7 ? Integer.parseInt(t[7]) : -1;
                            gachaIndex = t.length > 8 ? Integer.parseInt(t[8]) : -1;
                            etatTitre = t.length > 9 ? Integer.parseInt(t[9]) : -1;
                            endMax = t.length > 10 ? Integer.parseInt(t[10]) : -1;
                            endProchain = t.length > 11 ? Integer.parseInt(t[11]) : -1;
                            endPlein = t.length > 12 ? Integer.parseInt(t[12]) : -1;
                            missions = t.length > 13 ? Integer.parseInt(t[13]) : -1;
                            expeditions = t.length > 14 ? Integer.parseInt(t[14]) : -1;
                        } catch (Exception ignore) { }
                        dernierEtat = r == null ? "" : r.trim();
                        missionsARecevoir = missions;
                        expeditionsRevenues = expeditions;
                        // Plantage.jeuDemarre is called as soon as the poll reports a menu or
                        // title state. The other handlers below run on every reply, in this order.
                        if (menu >= 0 || etatTitre >= 0) Plantage.jeuDemarre(activity);
                        Compte.verifierTransfert(activity);
                        Titre.surEtat(activity, etatTitre);
                        surEtat(activity, menu, sousEcran, occupe, pourcent);
                        majMinuterieGacha(activity, menu, gachaIndex);
                        majMonnaies(menu, sousEcran, occupe, pourcent, visible, endurance, pierres, argent,
                                endMax, endProchain, endPlein);
                        Rapport.devant();
                        Guilde.devant();
                        // Notifications are only requested when the menu is known, and lireNotif
                        // limits them to once per second.
                        if (menu >= 0) lireNotif(activity);
                        UI.postDelayed(tour[0], menu == 0 ? 100 : 300);
                    }
                });
            }
        };
        UI.postDelayed(tour[0], 3000);
    }

    /**
     * Asks the game for a pending notification at most once per second of uptime, and shows any
     * non-empty reply as a long toast unless the activity is finishing.
     */
    private static void lireNotif(final Activity activity) {
        long maintenant = SystemClock.uptimeMillis();
        if (maintenant - notifVue < 1000) return;
        notifVue = maintenant;
        commande("notif", new Resultat() {
            @Override public void recu(String r) {
                if (r != null && r.trim().length() > 0 && !activity.isFinishing()) {
                    Toast.makeText(activity, r.trim(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Reacts to each polled state. It prepares local data on the first home arrival and reloads
     * teams when coming back home. It runs the tournament and gacha checks on entry, loads or
     * saves teams around menu 2, and sets the bar's visibility and opacity.
     */
    private static void surEtat(final Activity activity, int menu, int sousEcran, int occupe, int pourcent) {
        final boolean accueil = menu == 0 && sousEcran == 0;
        // equipesChargees is only set here and never cleared, so this preparation runs once while
        // the class stays loaded.
        if (accueil && !equipesChargees) {
            // premiere arrivee sur l'accueil : preparation des donnees locales
            equipesChargees = true;
            horsAccueil = false;
            if (!barre.isEmpty()) commande("accueil_barre 1", null);
            commande("equipes_charger " + fichierEquipes(activity), null);
            final File dossier = activity.getFilesDir();
            // The backup copy is posted to the worker before the economy command, and the worker
            // runs in order, so the save files are copied before "economie reelle" reaches the
            // game.
            worker().post(new Runnable() {
                @Override public void run() { copieDeSecours(dossier); }
            });
            commande("economie reelle " + fichierPortefeuille(activity), null);
            // Objects and quests are copied on the main thread because their paths are needed in
            // the commands that follow. The fights and collab supports are copied later on the
            // worker.
            final String objets = copierObjets(activity);
            commande("serveur_local " + (objets == null ? "-" : objets), null);
            final String quetes = copierQuetes(activity);
            if (quetes != null) commande("quetes " + quetes, null);
            worker().post(new Runnable() {
                @Override public void run() { copierTousCombats(activity); }
            });
            worker().post(new Runnable() {
                @Override public void run() {
                    final String collab = copierSupportsCollab(activity);
                    if (collab != null) commande("supports_collab " + collab, null);
                }
            });
            Compte.demarrer(activity);
        }
        // A return to home after any other menu reloads the teams file and pings Compte.
        if (accueil && horsAccueil && equipesChargees) {
            commande("equipes_charger " + fichierEquipes(activity), null);
            Compte.pingAccueil();
        }
        // Sub-screens of menu 0 neither set nor clear horsAccueil. Only a real other menu sets it.
        if (accueil) horsAccueil = false; else if (menu != 0) horsAccueil = true;

        // Entering a tournament screen (menu 56 or 73) without the 20 s grace from a button press
        // runs the check with retour, so a refusal sends the game home.
        if (ecranEnbu(menu) && !ecranEnbu(dernierMenu)
                && SystemClock.uptimeMillis() - enbuAutorise > 20000) {
            verifierEnbu(activity, true, null);
        }
        // Entering menu 11 from any menu other than 11 or 59, without a recent authorised open,
        // runs the maintenance check.
        if (menu == 11 && dernierMenu != 11 && dernierMenu != 59
                && SystemClock.uptimeMillis() - gachaAutorise > 20000) {
            verifierGachaOuvert(activity);
        }
        // Teams are reloaded from file when menu 2 is entered and saved when it is left for a
        // known menu.
        if (menu == 2 && dernierMenu != 2) {
            commande("equipes_charger " + fichierEquipes(activity), null);
        }
        if (dernierMenu == 2 && menu != 2 && menu >= 0) {
            commande("equipes_sauver " + fichierEquipes(activity), null);
        }
        // Unknown polls (-1) do not count as a menu change, so a single failed reply cannot start
        // a false entry check.
        if (menu >= 0) dernierMenu = menu;
        if (menu != 0) masquerJusque = 0;
        // The bar shows only on the free home screen, with no quest panel, and after any hide
        // delay set by a fight or the party screen.
        final boolean montrer = accueil && occupe == 0 && panneau == null
                && SystemClock.uptimeMillis() >= masquerJusque;
        accueilLibre = accueil && occupe == 0;
        afficherBoutons(montrer);
        opacite(montrer ? Math.max(0, Math.min(100, pourcent)) / 100f : 0f);
    }

    /** Panneau des quetes : un bouton par difficulte, avec son cout en endurance. */
    private static void ouvrirPanneau(final Activity activity) {
        if (panneau != null) return;
        afficherBoutons(false);
        opacite(0f);
        final FrameLayout fond = new FrameLayout(activity);
        fond.setBackgroundColor(-1610612736);
        fond.setClickable(true);
        fond.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fermerPanneau(); }
        });
        final LinearLayout boite = new LinearLayout(activity);
        boite.setOrientation(LinearLayout.VERTICAL);
        boite.setGravity(Gravity.CENTER_HORIZONTAL);
        boite.setPadding(dp(22), dp(14), dp(22), dp(16));
        // The box is clickable so that taps inside it do not reach the background's close
        // listener.
        boite.setClickable(true);
        final GradientDrawable bg = new GradientDrawable();
        bg.setColor(-266726848);
        bg.setCornerRadius(dp(10));
        bg.setStroke(dp(2), -2567952);
        boite.setBackground(bg);
        boite.addView(texte(activity, "\u4efb\u52d9  \u30af\u30a8\u30b9\u30c8", 22f, -1, true));
        final TextView sous = texte(activity, "\u30c6\u30b9\u30c8\u6226\u95d8 \u30fb 2018\u5e74\u306e\u30c7\u30fc\u30bf", 11f,
                -4673320, false);
        sous.setPadding(0, 0, 0, dp(10));
        boite.addView(sous);
        final String[][] niveaux = {
                {"facile", "\u521d\u7d1a", "", "evvera/quete_niveau_0.png"},
                {"moyen", "\u4e2d\u7d1a", "", "evvera/quete_niveau_1.png"},
                {"difficile", "\u4e0a\u7d1a", "", "evvera/quete_niveau_2.png"},
                {"boss", "\u8d85\u7d1a", "", "evvera/quete_niveau_3.png"},
                {"extreme", "\u6975", "", "evvera/quete_niveau_4.png"},
                {"raid", "\u5927\u8352\u9b42\u8a0e\u4f10\u6226", "", "evvera/quete_niveau_5.png"}};
        for (final String[] n : niveaux) {
            // Each label shows the difficulty name and its cost from enduranceCombat.
            final TextView bouton = texte(activity, n[1] + "\u3000\u30b9\u30bf\u30df\u30ca" + enduranceCombat(n[0]),
                    18f, -14016944, true);
            final Bitmap img = image(activity, n[3]);
            if (img != null) {
                bouton.setBackground(new BitmapDrawable(activity.getResources(), img));
            } else {
                bouton.setBackground(arrondi(-1514256));
            }
            // These four levels get white text over their images.
            if (n[0].equals("difficile") || n[0].equals("boss") || n[0].equals("extreme") || n[0].equals("raid")) {
                bouton.setTextColor(-1);
            }
            bouton.setGravity(Gravity.CENTER);
            bouton.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) { lancerCombat(activity, n[0]); }
            });
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(260), dp(44));
            lp.topMargin = dp(6);
            boite.addView(bouton, lp);
        }
        final TextView equipe = texte(activity, "\u90e8\u968a\u7de8\u6210", 16f, -1, true);
        equipe.setGravity(Gravity.CENTER);
        equipe.setBackground(arrondi(-8769464));
        equipe.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                fermerPanneau();
                // The bar stays hidden for 6 s while the game opens the party screen.
                masquerJusque = SystemClock.uptimeMillis() + 6000;
                commande("menu Party", null);
            }
        });
        final LinearLayout.LayoutParams lpe = new LinearLayout.LayoutParams(dp(260), dp(42));
        lpe.topMargin = dp(16);
        boite.addView(equipe, lpe);
        final TextView fermer = texte(activity, "\u9589\u3058\u308b", 13f, -4673320, false);
        fermer.setGravity(Gravity.CENTER);
        fermer.setPadding(dp(12), dp(10), dp(12), dp(2));
        fermer.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { fermerPanneau(); }
        });
        boite.addView(fermer);
        final ScrollView defil = new ScrollView(activity);
        defil.setVerticalScrollBarEnabled(false);
        defil.setFillViewport(false);
        defil.addView(boite, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        final FrameLayout.LayoutParams lpd = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        lpd.topMargin = lpd.bottomMargin = dp(4);
        fond.addView(defil, lpd);
        activity.addContentView(fond, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        panneau = fond;
        commande("son 1", null);
    }

    /**
     * Removed at once, without animation, and the field is cleared first so that ouvrirPanneau can
     * run again.
     */
    private static void fermerPanneau() {
        final View p = panneau;
        if (p == null) return;
        panneau = null;
        if (p.getParent() instanceof ViewGroup) ((ViewGroup) p.getParent()).removeView(p);
        commande("son 2", null);
    }

    /**
     * The size is in sp. Callers passing 0f set a pixel size afterwards with COMPLEX_UNIT_PX.
     */
    static TextView texte(Context context, String s, float sp, int couleur, boolean gras) {
        final TextView t = new TextView(context);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(couleur);
        if (gras) t.setTypeface(Typeface.DEFAULT_BOLD);
        return t;
    }

    private static GradientDrawable arrondi(int couleur) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(couleur);
        d.setCornerRadius(dp(6));
        return d;
    }

    /** Cout en endurance d'un combat selon la difficulte. */
    private static int enduranceCombat(String diff) {
        if (diff.equals("facile")) return 5;
        if (diff.equals("moyen")) return 8;
        if (diff.equals("difficile")) return 10;
        if (diff.equals("boss")) return 12;
        if (diff.equals("extreme")) return 15;
        return 20;  // raid
    }

    /**
     * Asks the game to take the cost. A reply containing "manque" closes the panel with no fight.
     * A reply containing "ok" means the cost was paid and can be refunded later. Any other reply
     * launches with nothing to refund.
     */
    private static void lancerCombat(final Activity activity, final String diff) {
        final int cout = enduranceCombat(diff);
        commande("endurance_payer " + cout, new Resultat() {
            @Override public void recu(String r) {
                if (r != null && r.contains("manque")) { fermerPanneau(); return; }
                // l'endurance n'est rendue en cas d'echec que si elle a vraiment ete payee
                lancerCombatPaye(activity, diff, r != null && r.contains("ok") ? cout : 0);
            }
        });
    }

    /**
     * Picks a random fight of the difficulty from niveaux.txt, where each line is difficulty,
     * name, level and an optional label. It copies the fight's JSON and starts it, and refunds the
     * paid endurance whenever no fight can start.
     */
    private static void lancerCombatPaye(final Activity activity, String diff, final int paye) {
        final ArrayList<String[]> liste = new ArrayList<>();
        final String txt = lireAsset(activity, "evvera/combats/niveaux.txt");
        if (txt != null) {
            for (final String ligne : txt.split("\n")) {
                final String[] p = ligne.trim().split(" ", 4);
                if (p.length < 3 || !p[0].equals(diff)) continue;
                liste.add(p);
            }
        }
        if (liste.isEmpty()) {
            Toast.makeText(activity,
                    "\u3053\u306e\u96e3\u6613\u5ea6\u306e\u30af\u30a8\u30b9\u30c8\u306f\u3042\u308a\u307e\u305b\u3093",
                    Toast.LENGTH_LONG).show();
            rendreEndurance(paye);
            return;
        }
        // combat tire au hasard parmi ceux de la difficulte
        final String[] choix = liste.get(new Random().nextInt(liste.size()));
        // The fight file is copied from the APK again on every launch.
        final String fichier = copierCombat(activity, choix[1]);
        if (fichier == null) {
            Toast.makeText(activity, "クエストが見つかりません（" + choix[1] + "）", Toast.LENGTH_LONG).show();
            rendreEndurance(paye);
            return;
        }
        fermerPanneau();
        // l'accueil reste cache pendant le chargement du combat
        masquerJusque = SystemClock.uptimeMillis() + 15000;
        Toast.makeText(activity,
                (choix.length > 3 ? choix[3] : choix[1]) + "（敵Lv." + choix[2] + "）",
                Toast.LENGTH_SHORT).show();
        Downloader.log("quete " + diff + " : " + choix[1] + (choix.length > 3 ? " " + choix[3] : ""));
        commande("combat " + fichier, new Resultat() {
            @Override public void recu(String r) {
                // Only a reply containing the launch marker counts as success. An empty team, or
                // any other reply, refunds the paid amount and shows a toast.
                if (r.contains("EQUIPE_VIDE")) {
                    masquerJusque = 0;
                    Toast.makeText(activity, "部隊にメンバーがいません。部隊編成で追加してください",
                            Toast.LENGTH_LONG).show();
                    rendreEndurance(paye);
                } else if (!r.contains("preparation des ressources lancee")) {
                    masquerJusque = 0;
                    Toast.makeText(activity, "戦闘を開始できませんでした", Toast.LENGTH_LONG).show();
                    Downloader.log("combat refuse : " + r);
                    rendreEndurance(paye);
                }
            }
        });
    }

    /**
     * Nothing is sent for 0, which is the case when the payment was not confirmed.
     */
    private static void rendreEndurance(int n) {
        if (n > 0) commande("endurance_rendre " + n, null);
    }

    /**
     * Reads a whole asset as UTF-8 text. Null on failure.
     */
    static String lireAsset(Context c, String nom) {
        try {
            InputStream in = c.getAssets().open(nom);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return new String(out.toByteArray(), "UTF-8");
        } catch (Exception e) { return null; }
    }

    /**
     * Overwrites dest with the asset's bytes. Returns false on any failure, which may leave a
     * partial dest.
     */
    static boolean copierAsset(Context c, String nom, File dest) {
        try {
            InputStream in = c.getAssets().open(nom);
            FileOutputStream out = new FileOutputStream(dest);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.close();
            in.close();
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Copie les combats JSON de l'APK ; evvera_combats/version.txt evite de
     * recopier tant que l'APK n'a pas change.
     */
    static void copierTousCombats(Context c) {
        final File dossier = new File(c.getFilesDir(), "evvera_combats");
        dossier.mkdirs();
        final File vf = new File(dossier, "version.txt");
        try {
            final PackageManager pm = c.getPackageManager();
            final String ver = "2.3.1 " + pm.getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
            if (vf.exists() && ver.equals(lireTexte(vf).trim())) return;
            int n = 0;
            for (String name : c.getAssets().list("evvera/combats")) {
                if (!name.endsWith(".json")) continue;
                if (copierAsset(c, "evvera/combats/" + name, new File(dossier, name))) n++;
            }
            final FileOutputStream out = new FileOutputStream(vf);
            out.write(ver.getBytes("UTF-8"));
            out.close();
            Downloader.log("combats copies : " + n);
        } catch (Exception e) { vf.delete(); }
    }

    /** Copie evvera/supports_collab de l'APK ; rend le dossier, ou null s'il n'y a rien. */
    static String copierSupportsCollab(Context c) {
        final File dossier = new File(c.getFilesDir(), "evvera_supports_collab");
        dossier.mkdirs();
        final File vf = new File(dossier, "version.txt");
        try {
            String[] noms = c.getAssets().list("evvera/supports_collab");
            if (noms == null || noms.length == 0) return null;
            final PackageManager pm = c.getPackageManager();
            final String ver = "2.3.1 " + pm.getPackageInfo(c.getPackageName(), 0).lastUpdateTime;
            if (!vf.exists() || !ver.equals(lireTexte(vf).trim())) {
                int n = 0;
                for (String name : noms) {
                    if (copierAsset(c, "evvera/supports_collab/" + name, new File(dossier, name))) n++;
                }
                final FileOutputStream out = new FileOutputStream(vf);
                out.write(ver.getBytes("UTF-8"));
                out.close();
                Downloader.log("supports collab copies : " + n);
            }
            return dossier.getAbsolutePath();
        } catch (Exception e) { vf.delete(); return null; }
    }

    /**
     * Unlike lireFichier, this throws, which sends the callers' failures into their catch blocks.
     */
    static String lireTexte(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return new String(out.toByteArray(), "UTF-8");
    }

    /** Copie evvera/combats/<nom>.json de l'APK ; rend son chemin, ou null. */
    static String copierCombat(Context ctx, String nom) {
        File dossier = new File(ctx.getFilesDir(), "evvera_combats");
        dossier.mkdirs();
        File f = new File(dossier, nom + ".json");
        return copierAsset(ctx, "evvera/combats/" + nom + ".json", f) ? f.getAbsolutePath() : null;
    }

    /** Garde une copie des sauvegardes du jeu, une seule fois, avant toute modification. */
    static void copieDeSecours(File dossier) {
        final String[] noms = {"data10", "tempUserData00"};
        for (String nom : noms) {
            File src = new File(dossier, nom);
            File sauvegarde = new File(dossier, nom + ".avant_ameliorations");
            if (!src.exists() || sauvegarde.exists()) continue;
            try {
                FileInputStream in = new FileInputStream(src);
                FileOutputStream out = new FileOutputStream(sauvegarde);
                byte[] buf = new byte[16384]; int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                out.close(); in.close();
            } catch (Exception e) { sauvegarde.delete(); }
        }
    }

    /** Copie evvera/quetes de l'APK ; rend le dossier, ou null si rien n'a ete copie. */
    static String copierQuetes(Context c) {
        final File dossier = new File(c.getFilesDir(), "evvera_quetes");
        dossier.mkdirs();
        int n = 0;
        try {
            for (String nom : c.getAssets().list("evvera/quetes")) {
                if (copierAsset(c, "evvera/quetes/" + nom, new File(dossier, nom))) n++;
            }
        } catch (Exception e) { return null; }
        return n > 0 ? dossier.getAbsolutePath() : null;
    }

    static String copierObjets(Context ctx) {
        final File f = new File(ctx.getFilesDir(), "evvera_objets.txt");
        return copierAsset(ctx, "evvera/objets_amelioration.txt", f) ? f.getAbsolutePath() : null;
    }

    /**
     * Copie les fichiers du gacha de l'APK (liste, cartes, pool, banniere et
     * GACHA_*) ; null s'il manque un fichier de donnees indispensable.
     */
    static String copierGacha(Context ctx) {
        final File dossier = new File(ctx.getFilesDir(), "evvera_gacha");
        dossier.mkdirs();
        final ArrayList<String> noms = new ArrayList<>();
        noms.add("gacha_list.json");
        noms.add("gacha_cartes.txt");
        noms.add("gacha_pool.txt");
        noms.add("gacha_banniere.jpg");
        try {
            for (String f : ctx.getAssets().list("evvera")) {
                if (f.startsWith("GACHA_")) noms.add(f);
            }
        } catch (Exception ignore) { }
        for (String nom : noms) {
            if (!copierAsset(ctx, "evvera/" + nom, new File(dossier, nom))
                    && (nom.endsWith(".json") || nom.endsWith(".txt")) && !nom.equals("gacha_pool.txt")) {
                return null;
            }
        }
        return dossier.getAbsolutePath();
    }

    /**
     * Prepare le dossier du gacha : donnees du site, tri et filtrage des
     * bannieres selon leur periode, dates de fin (gacha_fins.txt) et images.
     * Rend le dossier, ou null si aucune banniere n'est en cours.
     */
    static String preparerGacha(Context ctx) {
        final String dossier = copierGacha(ctx);
        if (dossier == null) return null;
        final File dir = new File(dossier);
        int site = 0;
        for (String nom : new String[]{"gacha_list.json", "gacha_pool.txt"}) {
            final byte[] data = telecharger(GACHA_URL + nom, 6000);
            if (data == null || data.length == 0) continue;
            siteRepond = true;
            connexionVue = SystemClock.uptimeMillis();
            // site counts files written from the site. A download alone also sets siteRepond and
            // connexionVue, even if writing fails.
            if (ecrire(new File(dir, nom), data)) site++;
        }
        // image de fond par banniere ("" = banniere generale)
        final LinkedHashMap<String, String> imgs = new LinkedHashMap<>();
        final String texte = lireFichier(new File(dir, "gacha_pool.txt"));
        ArrayList<String> ordre = null;
        if (texte != null) {
            String section = "";
            for (String brut : texte.split("\n")) {
                final String l = brut.trim();
                if (l.startsWith("[") && l.endsWith("]")) {
                    section = l.substring(1, l.length() - 1).trim();
                } else if (l.startsWith("bannieres") && section.length() == 0) {
                    ordre = new ArrayList<>();
                    for (String g : l.substring(9).trim().split("\\s+")) {
                        if (g.length() > 0) ordre.add(g);
                    }
                } else if (l.startsWith("image ")) {
                    imgs.put(section, l.substring(6).trim());
                }
            }
        }
        final File sd = new File(ctx.getFilesDir(), "evvera_gacha_site");
        sd.mkdirs();
        // Stores the pool used now as the site copy, so that reglageGacha and the banner timers
        // read the same periods.
        if (texte != null) ecrire(new File(sd, "gacha_pool.txt"), texte.getBytes(Charset.forName("UTF-8")));
        final Map<String, long[]> periodes = periodes(texte);
        final ArrayList<String[]> ordreTries = new ArrayList<>();   // {id, fin ms, priorite}
        final StringBuilder fins = new StringBuilder();
        int images = 0;
        try {
            final JSONObject root = new JSONObject(lireFichier(new File(dir, "gacha_list.json")));
            final JSONArray arr = root.getJSONArray("gacha_list");
            final JSONArray keep = new JSONArray();
            int horsPeriode = 0;
            // With a "bannieres" line, banners follow that order and get priority 100 - i (the
            // first id 100, the second 99), and banners not listed are never kept. Without it each
            // banner is kept in file order.
            for (int i = 0; i < (ordre != null ? ordre.size() : arr.length()); i++) {
                for (int k = 0; k < arr.length(); k++) {
                    final JSONObject gl = arr.getJSONObject(k);
                    final JSONObject gd = gl.getJSONObject("gacha_group_data");
                    final String id = gd.optString("gacha_group_master_id", "");
                    if (ordre == null) {
                        if (k != i) continue;
                    } else {
                        if (!id.equals(ordre.get(i))) continue;
                        gd.put("priority", 100 - i);
                    }
                    final long[] periode = periodes.get(id);
                    // une banniere datee n'est gardee que si l'heure du site est connue
                    if (!enCours(periode) || (periode != null && !heureSiteConnue())) {
                        horsPeriode++;
                        continue;
                    }
                    final long fin = periode != null ? periode[1] : 0;
                    if (fin > 0) {
                        fins.append(id).append(' ').append(fin / 1000).append('\n');
                        // end_date is formatted without setting a zone, so it uses the device's
                        // default zone.
                        gd.put("end_date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fin)));
                    }
                    final String[] entree = {id, String.valueOf(fin), String.valueOf(gd.optInt("priority", 0))};
                    // Insertion that keeps descending priority and stays stable. For example a 99
                    // entry after [100, 99] goes last, and a 100 entry goes between them.
                    int pos = ordreTries.size();
                    while (pos > 0 && Integer.parseInt(ordreTries.get(pos - 1)[2]) < Integer.parseInt(entree[2])) pos--;
                    ordreTries.add(pos, entree);
                    keep.put(gl);
                    final String idImage = gd.optString("image_url_master_id", "");
                    final String fond = imgs.get(id);
                    // The banner's background is written under the banner's image id, and the file
                    // with the other extension is deleted so that only one remains.
                    if (fond != null && idImage.length() > 0) {
                        final byte[] img = imageDuSite(ctx, sd, fond);
                        final String ext = fond.toLowerCase().endsWith(".png") ? ".png" : ".jpg";
                        if (img != null && ecrire(new File(dir, idImage + ext), img)) {
                            new File(dir, idImage + (ext.equals(".png") ? ".jpg" : ".png")).delete();
                            images++;
                        }
                    }
                }
            }
            // The list is rewritten only when something was reordered, filtered or dated.
            // Otherwise the copied file stays as it was.
            if (ordre != null || horsPeriode > 0 || fins.length() > 0) {
                root.put("gacha_list", keep);
                ecrire(new File(dir, "gacha_list.json"), root.toString().getBytes("UTF-8"));
                Downloader.log("gacha : " + keep.length() + " banniere(s) gardee(s) sur " + arr.length()
                        + " (" + horsPeriode + " hors periode)");
            }
            if (keep.length() == 0) {
                Downloader.log("gacha : aucune banniere en cours");
                gachaOrdre = ordreTries;
                return null;
            }
        } catch (Throwable t) { Downloader.log("gacha : liste illisible (" + t + ")"); }
        // The "horloge" line pairs site time in seconds with elapsedRealtime in ms. It is present
        // only when the site clock is known.
        if (heureSiteConnue()) fins.insert(0, "horloge " + (maintenant() / 1000) + " " + SystemClock.elapsedRealtime() + "\n");
        ecrire(new File(dir, "gacha_fins.txt"), fins.toString().getBytes(Charset.forName("UTF-8")));
        gachaOrdre = ordreTries;
        final String general = imgs.get("");
        if (general != null) {
            final byte[] fond = imageDuSite(ctx, sd, general);
            if (fond != null && ecrire(new File(dir, "gacha_banniere.jpg"), fond)) images++;
        }
        // images citees par la liste : cache du site, sinon telechargement
        final ArrayList<String> ids = new ArrayList<>();
        final String json = lireFichier(new File(dir, "gacha_list.json"));
        if (json != null) {
            // Plain text scan instead of JSON parsing: for each key it takes the next quoted
            // value, keeps only ids made of letters, digits and '_', and removes duplicates.
            for (String cle : new String[]{"\"image_url_master_id\"", "\"banner_master_id\""}) {
                int p = 0;
                while (true) {
                    final int q = json.indexOf(cle, p);
                    if (q < 0) break;
                    final int a = json.indexOf('"', q + cle.length());
                    final int b = a >= 0 ? json.indexOf('"', a + 1) : -1;
                    if (b < 0) break;
                    final String n = json.substring(a + 1, b);
                    if (n.length() > 0 && n.matches("[A-Za-z0-9_]+") && !ids.contains(n)) ids.add(n);
                    p = b + 1;
                }
            }
        }
        ids.add("gacha_banniere.jpg");
        for (String id : ids) {
            // Ids are tried as .png then .jpg, first in the site cache, then from the site. The
            // .jpg banner name is used as is.
            final String[] opts = id.endsWith(".jpg") ? new String[]{id} : new String[]{id + ".png", id + ".jpg"};
            File src = null;
            for (String n : opts) { File f = new File(sd, n); if (f.length() > 0) { src = f; break; } }
            if (src == null) {
                for (String n : opts) {
                    final byte[] data = telecharger(GACHA_URL + n, 20000);
                    if (data != null && data.length > 0 && ecrire(new File(sd, n), data)) {
                        src = new File(sd, n);
                        break;
                    }
                }
            }
            if (src == null) continue;
            final byte[] data = lireOctets(src);
            // The found file is copied into the gacha directory under its own name. images only
            // counts successful writes.
            if (data != null && ecrire(new File(dir, src.getName()), data)) images++;
        }
        Downloader.log("gacha : " + site + " fichier(s) du site, " + images + " image(s) du site (" + ids.size()
                + " cherchee(s))");
        return dossier;
    }

    /**
     * Image du site par son nom : cache local, puis site, puis APK ; null si
     * introuvable ou si le nom contient un separateur de chemin.
     */
    static byte[] imageDuSite(Context ctx, File cache, String nom) {
        if (nom.indexOf('/') >= 0 || nom.indexOf('\\') >= 0) return null;
        final File f = new File(cache, nom);
        if (f.length() > 0) return lireOctets(f);
        final byte[] data = telecharger(GACHA_URL + nom, 20000);
        if (data != null && data.length > 0) {
            ecrire(f, data);
            return data;
        }
        try {
            final InputStream in = ctx.getAssets().open("evvera/" + nom);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            Downloader.log("gacha : image introuvable (site et APK) : " + nom);
            return null;
        }
    }

    /**
     * Overwrites f. Returns false on any failure.
     */
    static boolean ecrire(File f, byte[] data) {
        try {
            final FileOutputStream out = new FileOutputStream(f);
            out.write(data);
            out.close();
            return true;
        } catch (Exception e) { return false; }
    }

    /**
     * Reads a whole file into memory. Null on failure.
     */
    static byte[] lireOctets(File f) {
        try {
            final FileInputStream in = new FileInputStream(f);
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) { return null; }
    }

    private static boolean ecranEnbu(int menu) { return menu == 56 || menu == 73; }

    /** Pixels par unite du jeu (1136 x 640), en gardant toute la zone de jeu visible. */
    static float uniteJeu(int W, int H) {
        final float u = H / 640f;
        return u * 1136 > W ? W / 1136f : u;
    }

    /**
     * commande calls this on the main thread with Bridge.call's reply, which may be null.
     */
    interface Resultat { void recu(String resultat); }

    /** Pastille posee sur un bouton ; {@code droite} est le bord droit du bouton. */
    private static final class Pastille {
        int nombre = -2;
        final TextView vue;
        final int droite;
        final float u;
        final int sorte;
        Pastille(TextView vue, int droite, float u, int sorte) {
            this.vue = vue; this.droite = droite; this.u = u; this.sorte = sorte;
        }
    }
}
