/*
 * Tests AchevementUtil's sign-in to the Play Games achievements. A first SignIn sets the status to
 * CONNECTING, and the result of the sign-in screen (request code 9001) then moves it to SIGNIN or
 * SIGNOUT. Once signed in, an unlock reaches AchievementsClient.debloques and the achievements
 * screen opens with 9002; after SignOut, unlocks are dropped. A relaunch with the same account
 * signs in without a screen, and a cancelled sign-in shows an error dialog. AchevementUtil keeps
 * static state, so it is cleared and set up again before each test.
 */
package com.valvirio.kenja.achievement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.AchievementsClient;
import com.valvirio.kenja.NativeActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Connexion aux succes, deblocage, affichage, etat. */
@RunWith(RobolectricTestRunner.class)
public class AchevementUtilTest {

    /**
     * Not final, because the relaunch test swaps in a second activity; fin() destroys whichever
     * one is current.
     */
    private ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).create();
    /**
     * Shadow of the first activity only; after the swap the test reads the new activity through
     * shadowOf directly.
     */
    private final ShadowActivity ecran = shadowOf(jeu.get());

    @Before public void debut() {
        // un test precedent a pu laisser son instance (activite non detruite)
        ReflectionHelpers.setStaticField(AchevementUtil.class, "gInstances", null);
        AchevementUtil.Initialize();
    }

    @After public void fin() { jeu.destroy(); }

    /**
     * Runs what is queued on the main Looper; the sign-in request and the screens only show after
     * it.
     */
    private static void attendre() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Premiere connexion : l'ecran de connexion s'ouvre ; sa reponse passe par onActivityResult. */
    private ShadowActivity.IntentForResult connexion() {
        assertTrue(AchevementUtil.SignIn());
        assertEquals(AchevementUtil.GAME_SERVICE_CONNECTING, AchevementUtil.GetSigninStatus());
        assertFalse(AchevementUtil.SignIn());   // deja en cours
        attendre();
        ShadowActivity.IntentForResult demande = ecran.getNextStartedActivityForResult();
        assertEquals(9001, demande.requestCode);
        return demande;
    }

    @Test public void connexionDeblocageAffichageDeconnexion() {
        ShadowActivity.IntentForResult demande = connexion();
        ecran.receiveResult(demande.intent, Activity.RESULT_OK, demande.intent);
        assertEquals(AchevementUtil.GAME_SERVICE_SIGNIN, AchevementUtil.GetSigninStatus());
        AchevementUtil.UnlockAchievement("premier_combat");
        // AchievementsClient.debloques gives the ids unlocked for the activity, here just
        // premier_combat.
        assertEquals(Collections.singleton("premier_combat"), AchievementsClient.debloques(jeu.get()));
        AchevementUtil.ShowAchievements();
        attendre();
        assertEquals(9002, ecran.getNextStartedActivityForResult().requestCode);

        assertTrue(AchevementUtil.SignOut());
        attendre();
        // After SignOut the status is SIGNOUT and IsOKAchievement is false.
        assertEquals(AchevementUtil.GAME_SERVICE_SIGNOUT, AchevementUtil.GetSigninStatus());
        assertFalse(AchevementUtil.IsOKAchievement());
        AchevementUtil.UnlockAchievement("second");   // deconnecte : rien
        // Because of that, the unlock of second is dropped and the count stays at 1.
        assertEquals(1, AchievementsClient.debloques(jeu.get()).size());
    }

    @Test public void reconnexionSilencieuseAuLancementSuivant() {
        ShadowActivity.IntentForResult demande = connexion();
        ecran.receiveResult(demande.intent, Activity.RESULT_OK, demande.intent);
        // Destroying the first activity and building a new one mimics a relaunch, and Initialize
        // runs again as the game would.
        jeu.destroy();
        // nouveau lancement du jeu : le compte deja connecte revient sans ecran
        jeu = Robolectric.buildActivity(NativeActivity.class).create();
        AchevementUtil.Initialize();
        assertTrue(AchevementUtil.SignIn());
        attendre();
        // SignIn succeeds with no 9001 screen started, because the account signed in earlier comes
        // back.
        assertNull(shadowOf(jeu.get()).getNextStartedActivityForResult());
        assertTrue(AchevementUtil.IsOKAchievement());
    }

    @Test public void connexionAnnuleeMontreLErreur() {
        ShadowActivity.IntentForResult demande = connexion();
        ecran.receiveResult(demande.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result brings the status back to SIGNOUT and shows an alert dialog with the
        // sign-in failure message.
        assertEquals(AchevementUtil.GAME_SERVICE_SIGNOUT, AchevementUtil.GetSigninStatus());
        assertEquals("サインインに失敗しました。",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
