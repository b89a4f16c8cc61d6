package com.valvirio.kenja.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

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
        long dans1h = System.currentTimeMillis() / 1000 + 3600;
        NotificationUtil.sqexLocalNotificationSend("遠征完了", dans1h, 3);
        // The preferences reach the disk, as they would before a reboot.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");

        ShadowAlarmManager alarmes = shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE));
        new LocalNotification().Clear(ctx, 3);
        assertNull(alarmes.getNextScheduledAlarm());

        new LocalNotification().onReceive(ctx, new Intent(Intent.ACTION_BOOT_COMPLETED));

        ShadowAlarmManager.ScheduledAlarm alarme = alarmes.getNextScheduledAlarm();
        assertEquals(dans1h * 1000, alarme.getTriggerAtMs());
        Intent prevue = shadowOf(alarme.operation).getSavedIntent();
        assertEquals("遠征完了", prevue.getStringExtra("MESSAGE"));
        assertEquals(3, prevue.getIntExtra("PRIMARY_KEY", 0));
        jeu.destroy();
    }
}
