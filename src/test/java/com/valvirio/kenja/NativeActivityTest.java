/*
 * Tests the static helper registry of NativeActivity. A helper added with addUtilityClass sees the
 * debug switch, activity results and dispose, in that order. A failed Play services resolution
 * finishes the activity without passing the result on, and the ad-tracking query answers true only
 * off the main thread. Calls on the helper are recorded as strings in appels and compared in one
 * go.
 */
package com.valvirio.kenja;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** NativeActivity, registre des utilitaires et requete du suivi publicitaire. */
@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {

    private final ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).create();
    private final List<String> appels = new ArrayList<String>();

    private final IUtilityInterface util = new IUtilityInterface() {
        @Override public void dispose() { appels.add("dispose"); }
        @Override public void setEnableDebugLog(boolean e) { appels.add("debug " + e); }
        // Records request and result code as r:c; Activity.RESULT_OK is -1, which gives 10001:-1
        // below.
        @Override public boolean requestAction(int r, int c, Intent d) { appels.add(r + ":" + c); return true; }
    };

    @After public void fin() {
        // Debug.Enable is static, so it is reset here to keep a switched-on debug log from
        // carrying over; destroy runs only if the test has not already done it.
        Debug.Enable = false;
        if (!jeu.get().isDestroyed()) jeu.destroy();
    }

    @Test public void registreTransmetResultatsEtLibere() {
        assertFalse(jeu.get().isFinishing());   // services Play presents
        assertTrue(NativeActivity.addUtilityClass(util));
        assertTrue(NativeActivity.addUtilityClass(util));   // deja inscrit : une fois seulement
        NativeActivity.sqexEnableDebugLog(true);
        jeu.get().onActivityResult(10001, Activity.RESULT_OK, null);
        jeu.destroy();
        // dispose comes from destroy, after the forwarded result.
        assertEquals("[debug true, 10001:-1, dispose]", appels.toString());
        // Once the activity is destroyed, the registry refuses new helpers.
        assertFalse(NativeActivity.addUtilityClass(util));
    }

    @Test public void echecDeResolutionPlayFermeSansTransmettre() {
        NativeActivity.addUtilityClass(util);
        // A cancelled REQUEST_GOOGLE_PLAY_SERVICES result closes the game and is not forwarded, so
        // appels stays empty.
        jeu.get().onActivityResult(NativeActivity.REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_CANCELED, null);
        assertTrue(jeu.get().isFinishing());
        assertTrue(appels.isEmpty());
    }

    @Test public void suiviPublicitaireHorsDuFilPrincipal() throws Exception {
        // sur le fil principal le service refuse : faux
        assertFalse(NativeActivity.sqexIsAdTrackingEnable());
        final boolean[] r = new boolean[1];
        // The query runs on a plain thread that is joined before the check, and the one-slot array
        // carries its answer back.
        Thread t = new Thread(new Runnable() {
            @Override public void run() { r[0] = NativeActivity.sqexIsAdTrackingEnable(); }
        });
        t.start();
        t.join();
        assertTrue(r[0]);
    }
}
