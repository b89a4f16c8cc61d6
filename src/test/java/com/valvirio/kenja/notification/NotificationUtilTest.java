/*
 * Runs the notification helper inside a Robolectric game activity and reads the results back from
 * the shadow alarm and notification services. Local notifications are scheduled by
 * sqexLocalNotificationSend. sonner then fires them through the shadow AlarmManager and waits for
 * them in the shadow NotificationManager. Pushes are fed in by starting FCMService with a
 * messaging intent. Each test calls Initialize first, after debut has cleared the static
 * gInstances field, and fin destroys the activity afterwards.
 */
package com.valvirio.kenja.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.valvirio.kenja.NativeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

/** Notifications locales et push. */
@RunWith(RobolectricTestRunner.class)
public class NotificationUtilTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own created activity, which
     * fin destroys again.
     */
    private final ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).create();
    private final NativeActivity a = jeu.get();

    @Before public void debut() {
        // un test precedent a pu laisser son instance (activite non detruite)
        ReflectionHelpers.setStaticField(NotificationUtil.class, "gInstances", null);
    }

    @After public void fin() { jeu.destroy(); }

    private ShadowAlarmManager alarmes() {
        return shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE));
    }

    private NotificationManager gestionnaire() {
        return (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(gestionnaire());
    }

    /** L'alarme programmee pour ce moment sonne ; rend la notification affichee. */
    private Notification sonner(int cle) throws InterruptedException {
        // The test expects the delay 2000000000 passed to the send call to land at 2000000000000
        // ms, that is, multiplied by 1000. Peeking leaves the alarm in place for fireAlarm.
        ShadowAlarmManager.ScheduledAlarm alarme = alarmes().peekNextScheduledAlarm();
        assertEquals(2000000000000L, alarme.getTriggerAtMs());
        alarmes().fireAlarm(alarme);
        // Runs the main-looper work queued by the fired alarm's intent before polling starts.
        shadowOf(Looper.getMainLooper()).idle();
        // posee par un fil a part
        for (int i = 0; i < 100 && notifications().getNotification(cle) == null; i++) Thread.sleep(50);
        return notifications().getNotification(cle);
    }

    private void pousser(String message) {
        Intent push = new Intent(FirebaseMessagingService.ACTION)
                .putExtra("from", "serveur").putExtra("message", message);
        // startCommand(0, 1) delivers the intent through onStartCommand with no flags and start id
        // 1, so no Firebase delivery is involved.
        Robolectric.buildService(FCMService.class, push).create().startCommand(0, 1);
    }

    @Test public void localeProgrammeeSonneEtSAffiche() throws Exception {
        NotificationUtil.Initialize();
        NotificationUtil.sqexLocalNotificationSend("スタミナが全回復しました", 2000000000L, 3);
        // Id 3 is the last argument of the send call above and the key the shown notification is
        // looked up by.
        Notification n = sonner(3);
        assertEquals("com.evvera", n.getChannelId());
        assertNotNull(gestionnaire().getNotificationChannel("com.evvera"));
        assertEquals("evvera", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("スタミナが全回復しました", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test public void localeAvecImage() throws Exception {
        NotificationUtil.Initialize();
        NotificationUtil.sqexLocalNotificationSend("ガチャ開催中", 2000000000L, 5, "notify_l");
        assertNotNull(sonner(5).extras.get(Notification.EXTRA_PICTURE));
    }

    @Test public void localeEffacee() {
        NotificationUtil.Initialize();
        NotificationUtil.sqexLocalNotificationSend("a", 2000000000L, 4);
        // Clearing id 4 must cancel its alarm, which leaves the shadow's list of scheduled alarms
        // empty.
        NotificationUtil.sqexLocalNotificationClear(4);
        assertTrue(alarmes().getScheduledAlarms().isEmpty());
    }

    @Test public void pushAfficheeSaufSiDesactivee() {
        NotificationUtil.Initialize();
        pousser("新しいイベントが始まりました");
        assertEquals("新しいイベントが始まりました",
                notifications().getNotification(0).extras.getString(Notification.EXTRA_TEXT));
        // Clears the first push so that the count of 0 below reflects only the disabled state, and
        // the count of 1 only the re-enabled push.
        gestionnaire().cancelAll();
        NotificationUtil.sqexEnablePushNotification(false);
        pousser("x");
        assertEquals(0, notifications().size());
        NotificationUtil.sqexEnablePushNotification(true);
        pousser("y");
        assertEquals(1, notifications().size());
    }

    @Test public void jetonDeLAppareil() {
        NotificationUtil.Initialize();
        assertNull(NotificationUtil.sqexGetDeviceToken());   // pas encore recu
        // The token arrives through main-looper work, so it can be read only after idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(NotificationUtil.sqexGetDeviceToken());
    }
}
