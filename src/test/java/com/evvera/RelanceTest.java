/*
 * Checks that a deliberate restart through Relance.relancer finishes the game activity, kills the
 * process and schedules an alarm whose intent opens Downloader. It then checks that on the next
 * launch the SIGNALED exit record Android reports is logged as the wanted restart, with no alert
 * dialog shown. Both halves share the Robolectric application: first the restart itself, then a
 * simulated next launch fed with a fake exit record.
 */
package com.evvera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

// La relance marque l'arret comme voulu, programme le lanceur et finit le processus.
@RunWith(RobolectricTestRunner.class)
public class RelanceTest {

    @Test
    public void laRelanceProgrammeLeLanceurEtNEstPasPrisePourUnPlantage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Relance pendant le lancement (marque de lancement encore posee).
        Plantage.lancement(app);
        Activity jeu = Robolectric.buildActivity(Activity.class).create().get();
        // Read before the call so the alarm time can be shown to lie after it.
        long avant = System.currentTimeMillis();
        Relance.relancer(jeu);

        assertTrue(jeu.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.peekNextScheduledAlarm();
        assertTrue(alarme.getTriggerAtMs() > avant);
        // The intent the alarm carries is started only once the alarm is fired by hand;
        // getNextStartedActivity then returns that launcher intent.
        alarmes.fireAlarm(alarme);
        Intent lanceur = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Downloader.class.getName(), lanceur.getComponent().getClassName());

        // Au lancement suivant, Android rapporte le processus tue par la relance.
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).addApplicationExitInfo(
                ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                        .setProcessName(app.getPackageName())
                        .setReason(ApplicationExitInfo.REASON_SIGNALED)
                        .setTimestamp(System.currentTimeMillis()).build());
        // Puts the static verifie flag of Plantage back to false by reflection, so the launch
        // built below behaves as if no check had yet run in this process.
        Field f = Plantage.class.getDeclaredField("verifie");
        f.setAccessible(true);
        f.setBoolean(null, false);
        ShadowEnvironment.addExternalDir("sdcard");
        File obb = new File(app.getObbDir(), Downloader.NAMES[0]);
        new FileOutputStream(obb).close();
        // The launcher is built with the very intent the alarm started, as the relaunch would give
        // it.
        Downloader d = Robolectric.buildActivity(Downloader.class, lanceur).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // The log line naming the SIGNALED reason shows that the exit record was read and classed
        // as a wanted restart.
        assertTrue(Downloader.LOG.toString().contains("arretee par une relance voulue (SIGNALED)"));
        assertTrue(d.isFinishing());
    }
}
