/*
 * Works out which phase of a repeating season (予選, 本戦 or rest) a given moment falls in, and draws
 * the home-screen button that announces it. Season bounds arrive as a JSON object through retenir,
 * or are read once from the stored "saison" setting by charger. phase then shifts them forward by
 * whole cycles in place, and cible, pastille and prochaine all build on that shifted state. Feu is
 * a separate view that animates a sprite sheet of flames over the button. bouton relies on images
 * having loaded all four button pictures first.
 */
package com.evvera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Le calendrier de la saison (予選, 本戦, puis repos) et la vignette du bouton
 * qui l'annonce.
 */
final class Saison {

    private Saison() {
    }

    // Taille de la vignette du bouton.
    static final int L = 300;
    /**
     * Every bitmap from bouton is L by H pixels, and the fixed offsets there (title inset by 40,
     * badge 44 pixels above the title) are laid out for this size.
     */
    static final int H = 272;

    /**
     * Phase codes returned by phase: INCONNUE when no valid cycle is known, and REPOS both before
     * debut and between fin and suivante.
     */
    static final int INCONNUE = -1;
    static final int REPOS = 0;
    static final int YOSEN = 1;
    static final int HONSEN = 2;

    // Images du bouton, vues dans « evvera/accueil_enbu_*.png ».
    private static Bitmap yosen, honsen, etoile, texte;
    /**
     * Set on the first call to images, before loading, so a missing picture is not looked up again
     * on later calls.
     */
    private static boolean images;

    // Bornes du cycle courant, en millisecondes UTC.
    private static long debut;
    private static long finYosen;
    private static long fin;
    private static long suivante;
    /**
     * True once bounds have been received or a stored read was attempted, so charger touches the
     * stored setting at most once per process.
     */
    private static boolean lue;

    /**
     * Parses a UTC timestamp. Any failure, including the empty default that lire passes for a
     * missing field, gives 0, and lire rejects 0 as a start.
     */
    private static long date(String valeur) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format.parse(valeur).getTime();
        } catch (Exception erreur) {
            return 0L;
        }
    }

    /** Retient les bornes de la saison si elles sont bien ordonnées. */
    private static boolean lire(JSONObject saison) {
        // The bounds are stored only if debut is positive and debut ≤ finYosen ≤ fin ≤ suivante
        // with suivante strictly after debut. Otherwise the previous bounds stay untouched.
        if (saison == null) return false;
        long debutLu = date(saison.optString("debut", ""));
        long finYosenLue = date(saison.optString("fin_yosen", ""));
        long finLue = date(saison.optString("fin", ""));
        long suivanteLue = date(saison.optString("suivante", ""));
        if (debutLu > 0L && finYosenLue >= debutLu && finLue >= finYosenLue
                && suivanteLue >= finLue && suivanteLue > debutLu) {
            debut = debutLu;
            finYosen = finYosenLue;
            fin = finLue;
            suivante = suivanteLue;
            return true;
        }
        return false;
    }

    /**
     * Setting lue here stops a later charger from overwriting these fresh bounds with the older
     * stored copy. The raw response is saved so the next launch can read it back.
     */
    static void retenir(JSONObject reponse) {
        if (lire(reponse)) {
            lue = true;
            Reseau.retenir("saison", reponse.toString());
        }
    }

    /**
     * lue is raised before reading, so an unreadable or empty setting still counts as the one
     * attempt and the season stays INCONNUE.
     */
    private static void charger() {
        if (lue) return;
        lue = true;
        try {
            String valeur = Reseau.reglage("saison");
            if (valeur.length() > 0) {
                lire(new JSONObject(valeur));
            }
        } catch (Exception ignore) {
            // réglage illisible : la saison reste inconnue
        }
    }

    /**
     * The cycle length is suivante minus debut. With no valid bounds it is zero or negative, and
     * the result is INCONNUE.
     */
    static int phase(long maintenant) {
        charger();
        long duree = suivante - debut;
        if (suivante <= 0L || duree <= 0L) return INCONNUE;
        // Le cycle se répète : on avance toutes les bornes d'un nombre entier de cycles.
        if (maintenant >= suivante) {
            // Integer division rounds down to whole cycles. With debut at day 0, suivante at day
            // 10 and now at day 25, the shift is 20 days, so the cycle becomes day 20 to day 30
            // and the static bounds keep this shifted value.
            long decalage = (maintenant - debut) / duree * duree;
            debut += decalage;
            finYosen += decalage;
            fin += decalage;
            suivante += decalage;
        }
        if (maintenant < debut) return REPOS;
        if (maintenant < finYosen) return YOSEN;
        if (maintenant < fin) return HONSEN;
        return REPOS;
    }

    /** L'heure du prochain changement de phase. */
    static long cible(long maintenant) {
        // After phase has shifted the cycle, the next change is finYosen during 予選 and fin during
        // 本戦. During rest it is debut if the cycle has not started yet, otherwise suivante.
        int phase = phase(maintenant);
        if (phase == YOSEN) return finYosen;
        if (phase == HONSEN) return fin;
        return maintenant < debut ? debut : suivante;
    }

    /** Les durées du cycle en jours ; vide si le cycle est inconnu. */
    static String calendrier() {
        charger();
        // Uses the stored cycle as is; shifting by phase does not change the durations. For
        // example, bounds 7, 3 and 4 days apart give 予選7日・本戦3日、そのあと4日お休み.
        if (suivante > debut && fin >= finYosen && finYosen >= debut) {
            double jour = 86_400_000L;
            long joursYosen = Math.round((finYosen - debut) / jour);
            long joursHonsen = Math.round((fin - finYosen) / jour);
            long joursRepos = Math.round((suivante - fin) / jour);
            return "予選" + joursYosen + "日・本戦" + joursHonsen + "日"
                    + (joursRepos > 0L ? "、そのあと" + joursRepos + "日お休み" : "（お休みなし）");
        }
        return "";
    }

    static String reste(long delai) {
        // Negative delays count as zero, and the coarsest unit wins: 90 minutes gives あと1時間 and
        // 3000 minutes gives あと2日. Every result starts with あと, which pastille relies on.
        long minutes = Math.max(0L, delai) / 60_000L;
        if (minutes >= 1440L) return "あと" + (minutes / 1440L) + "日";
        if (minutes >= 60L) return "あと" + (minutes / 60L) + "時間";
        // jamais moins d'une minute affichée
        return "あと" + Math.max(1L, minutes) + "分";
    }

    /**
     * No time zone is set on this format, so the next change is shown in the device's default
     * zone, unlike the UTC parsing in date.
     */
    static String prochaine(long maintenant) {
        return new SimpleDateFormat("M/d(E) H:mm", Locale.JAPAN)
                .format(new Date(cible(maintenant)));
    }

    /** Ce que montre la pastille ; vide si le créneau reste inconnu. */
    static String pastille(long maintenant) {
        int phase = phase(maintenant);
        if (phase == INCONNUE) return "";

        // During rest, the two-character あと prefix from reste is dropped and replaced by 開催まで. For
        // example, あと3日 becomes 開催まで3日.
        String duree = reste(cible(maintenant) - maintenant);
        return phase == REPOS ? "開催まで" + duree.substring(2) : duree;
    }

    /**
     * Overlays five flame sprites that loop while actif is on. Each frame of onDraw schedules the
     * next one, so the animation stops as soon as actif is off or there is no sheet.
     */
    static final class Feu extends View {

        private final Paint peinture = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
        private final Bitmap planche;
        private final Rect src = new Rect();
        private final RectF dst = new RectF();
        /**
         * The shared time origin for all five flames; each trajectory adds its own offset to the
         * time elapsed since then.
         */
        private final long debutAnimation = SystemClock.uptimeMillis();
        private boolean actif;

        // les 5 feux qui vont et viennent, départ en décalage (ms),
        // x/y en fraction de la zone, échelle en fraction de la largeur
        private static final float[][] trajectoires = {
            { 0,   0.22f, 0.58f, 0.50f },
            { 250, 0.42f, 0.52f, 0.62f },
            { 500, 0.66f, 0.56f, 0.55f },
            { 750, 0.82f, 0.62f, 0.45f },
            { 380, 0.32f, 0.66f, 0.42f },
        };
        /**
         * One flame cycle in milliseconds, spread over the 16 cells of the sheet, about 69 ms per
         * cell.
         */
        private static final long VIE = 1100;

        Feu(Context context, Bitmap planche) {
            super(context);
            // The sheet is converted once here, so onDraw only blits the already transparent
            // version.
            this.planche = planche != null ? sansNoir(planche) : null;
            setClickable(false);
        }

        /** Le halo d'image redevient un feu : luminance en intensité, noir en
         * transparence. */
        static Bitmap sansNoir(Bitmap source) {
            int largeur = source.getWidth();
            int hauteur = source.getHeight();
            int[] pixels = new int[largeur * hauteur];
            source.getPixels(pixels, 0, largeur, 0, 0, largeur, hauteur);
            for (int i = 0; i < pixels.length; i++) {
                int couleur = pixels[i];
                int r = (couleur >> 16) & 0xFF;
                int g = (couleur >> 8) & 0xFF;
                int b = couleur & 0xFF;
                int max = Math.max(r, Math.max(g, b));
                if (max == 0) {
                    pixels[i] = 0;
                } else {
                    // Alpha becomes the brightest channel, and the colour is stretched so that
                    // channel reaches 255. For example, r=128, g=64, b=0 becomes alpha 128 with
                    // r=255, g=127, b=0, and pure black becomes fully transparent.
                    pixels[i] = (max << 24) | ((r * 255 / max) << 16) |
                            ((g * 255 / max) << 8) | (b * 255 / max);
                }
            }
            return Bitmap.createBitmap(pixels, largeur, hauteur, Bitmap.Config.ARGB_8888);
        }

        /**
         * Invalidates only when the state changes; once active, onDraw keeps itself going.
         */
        void actif(boolean actif) {
            if (actif != this.actif) {
                this.actif = actif;
                invalidate();
            }
        }

        @Override protected void onDraw(Canvas canvas) {
            if (!actif || planche == null) return;
            long ecoule = SystemClock.uptimeMillis() - debutAnimation;
            int largeur = getWidth();
            int hauteur = getHeight();
            // la planche porte 4 x 4 images
            int cw = planche.getWidth() / 4;
            int ch = planche.getHeight() / 4;
            for (float[] effet : trajectoires) {
                // For example, with a 750 ms offset and 600 ms elapsed, mt is 250, frame is
                // 16*250/1100 = 3 (column 3, row 0) and age is about 0.23.
                long mt = ((long) effet[0] + ecoule) % VIE;
                int frame = (int) (16 * mt / VIE);
                float age = mt / (float) VIE;
                src.set((frame % 4) * cw, (frame / 4) * ch,
                        (frame % 4 + 1) * cw, (frame / 4 + 1) * ch);
                // The half-size grows from 0.40 to 0.65 of scale × width over one cycle while the
                // flame rises by up to 35% of the view height, then it jumps back when mt wraps.
                float taille = effet[3] * largeur * (0.5f * age + 0.80f) / 2;
                float x = effet[1] * largeur;
                float y = effet[2] * hauteur - age * 0.35f * hauteur;
                dst.set(x - taille, y - taille, x + taille, y + taille);
                canvas.drawBitmap(planche, src, dst, peinture);
            }
            // Requests the next frame on the display's animation timing; this is what keeps the
            // loop running while the view is active.
            postInvalidateOnAnimation();
        }
    }

    /**
     * Returns true only when all four pictures loaded. bouton dereferences them without checks, so
     * callers must get true here before calling it.
     */
    static boolean images(Context contexte) {
        if (!images) {
            images = true;
            yosen = Accueil.image(contexte, "evvera/accueil_enbu_yosen.png");
            honsen = Accueil.image(contexte, "evvera/accueil_enbu_honsen.png");
            etoile = Accueil.image(contexte, "evvera/accueil_enbu_etoile.png");
            texte = Accueil.image(contexte, "evvera/accueil_enbu_texte.png");
        }
        return yosen != null && honsen != null && etoile != null && texte != null;
    }

    /** La vignette du bouton pour une phase, avec la pastille si elle n'est pas vide. */
    static Bitmap bouton(int phase, String pastille) {
        // A fresh bitmap is created on every call, and the caller owns it.
        Bitmap sortie = Bitmap.createBitmap(L, H, Bitmap.Config.ARGB_8888);
        Canvas toile = new Canvas(sortie);
        Paint peinture = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        if (phase == YOSEN || phase == HONSEN) {
            Bitmap source = phase == YOSEN ? yosen : honsen;
            // The phase picture is scaled to the full width L, keeping its aspect ratio, and drawn
            // 4 pixels from the top.
            int hauteurImage = source.getHeight() * L / source.getWidth();
            toile.drawBitmap(source, null, new Rect(0, 4, L, hauteurImage + 4), peinture);
        } else {
            int cote = 200;
            // During rest or an unknown phase, the star is scaled to 200 pixels high and centred
            // horizontally.
            int larg = etoile.getWidth() * cote / etoile.getHeight();
            toile.drawBitmap(etoile, null, new Rect((L - larg) / 2, 0, (larg + L) / 2, cote), peinture);
        }

        // le titre est posé en bas de la vignette
        int hauteurTitre = texte.getHeight() * 220 / texte.getWidth();
        // The title is scaled to a width of 220 and sits on the bottom edge; sceau is its top. For
        // example, a 440×110 title is 55 high, so sceau is 217.
        int sceau = H - hauteurTitre;
        toile.drawBitmap(texte, null, new Rect(40, sceau, L - 40, H), peinture);

        if (pastille.length() > 0) {
            Paint encre = new Paint(Paint.ANTI_ALIAS_FLAG);
            encre.setTypeface(Typeface.DEFAULT_BOLD);
            encre.setTextSize(27);
            encre.setColor(Color.WHITE);
            float largeurTexte = encre.measureText(pastille);
            // The badge is at least 130 wide, or the text width plus 34 of padding, centred and
            // ending 4 pixels above the title: with sceau at 217 it spans y 173 to 213.
            float largeurBulle = Math.max(130, 34 + largeurTexte);
            RectF bulle = new RectF((L - largeurBulle) / 2, sceau - 44,
                    (L + largeurBulle) / 2, sceau - 4);
            Paint fond = new Paint(Paint.ANTI_ALIAS_FLAG);
            fond.setColor(phase == REPOS ? 0xFF6E6A7E : 0xFFE5487F);
            toile.drawRoundRect(bulle, 20, 20, fond);
            fond.setStyle(Paint.Style.STROKE);
            fond.setStrokeWidth(3.5f);
            fond.setColor(Color.WHITE);
            toile.drawRoundRect(bulle, 20, 20, fond);
            Paint.FontMetrics mesure = encre.getFontMetrics();
            // The baseline that vertically centres the text in the badge: the midpoint minus half
            // of ascent plus descent, since ascent is negative.
            float bas = (bulle.top + bulle.bottom) / 2 - (mesure.ascent + mesure.descent) / 2;
            toile.drawText(pastille, (L - largeurTexte) / 2, bas, encre);
        }
        return sortie;
    }

}
