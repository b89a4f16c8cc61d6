/*
 * Tests that LocalNotification, on BOOT_COMPLETED, schedules again the notifications still pending
 * in NotificationUtil's saved preferences. Three are sent: key 3 due in one hour, key 4 cleared at
 * once, and key 5 due a minute earlier and fired before the reboot. Only key 3 comes back.
 */
package com.valvirio.kenja.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.valvirio.kenja.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

// Local notifications come back after a reboot (BOOT_COMPLETED).
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationBootTest {

    @Test
    public void notificationProgrammeeRevientApresRedemarrage() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).setup();
        NotificationUtil.Initialize();
        // Times are given in seconds while the alarm is in milliseconds, hence dans1h * 1000
        // below.
        long dans1h = System.currentTimeMillis() / 1000 + 3600;
        NotificationUtil.sqexLocalNotificationSend("遠征完了", dans1h, 3);
        // One cleared by the game and one already shown do not come back.
        NotificationUtil.sqexLocalNotificationSend("スタミナ回復", dans1h, 4);
        NotificationUtil.sqexLocalNotificationClear(4);
        NotificationUtil.sqexLocalNotificationSend("ガチャ開催中", dans1h - 60, 5);
        ShadowAlarmManager alarmes = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        // Fires the next alarm and runs the main Looper, so the receiver's work is done before the
        // preferences are flushed.
        alarmes.fireAlarm(alarmes.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        // The preferences reach the disk, as they would before a reboot; the reboot drops the alarms.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        while (alarmes.getNextScheduledAlarm() != null);

        // The receiver is called directly with the boot intent, as the system would deliver it.
        new LocalNotification().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.getNextScheduledAlarm();
        // Exactly one alarm is scheduled again, due at dans1h in milliseconds, and it carries the
        // message and key 3 as extras.
        assertEquals(dans1h * 1000, alarme.getTriggerAtMs());
        Intent prevue = shadowOf(alarme.operation).getSavedIntent();
        assertEquals("遠征完了", prevue.getStringExtra("MESSAGE"));
        assertEquals(3, prevue.getIntExtra("PRIMARY_KEY", 0));
        assertNull(alarmes.getNextScheduledAlarm());
        jeu.destroy();
    }
}
