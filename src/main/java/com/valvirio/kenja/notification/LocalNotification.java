/*
 * Schedules local notifications as AlarmManager alarms that broadcast to LocalNotificationReceiver
 * at a given Unix time in seconds. Send also writes each entry to a preferences file named
 * "LNotification" plus its key, and the boot handler rebuilds the alarms from those files. The
 * primary key is both the PendingIntent request code and the file suffix, so calling Send again
 * with the same key replaces the earlier alarm and overwrites its file. Clear undoes both halves
 * for one key.
 */
package com.valvirio.kenja.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valvirio.kenja.Debug;
import java.io.File;
import java.util.Calendar;

/**
 * Alarms set through AlarmManager do not survive a reboot. On boot completion this receiver
 * schedules again each entry that Send stored in its "LNotification" preferences files.
 */
public class LocalNotification extends BroadcastReceiver {
    /**
     * Called when the BroadcastReceiver is receiving an Intent broadcast.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if( Intent.ACTION_BOOT_COMPLETED.equals(action) ) {
            // The file list is null if the shared_prefs directory does not exist, and the loop
            // condition then ends the loop at once.
            String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
            // Each file has its own try, so an error on one entry is swallowed and the remaining
            // files are still processed.
            for (int i = 0; files != null && i < files.length; i++) try {
                if (!files[i].startsWith("LNotification") || !files[i].endsWith(".xml")) continue;
                // Strips the 4-character ".xml" suffix, because getSharedPreferences takes the
                // bare name: "LNotification7.xml" becomes "LNotification7".
                SharedPreferences pref = context.getSharedPreferences( files[i].substring(0, files[i].length() - 4), Context.MODE_PRIVATE );
                String message = pref.getString("MESSAGE", "");
                int primaryKey = pref.getInt("PRIMARY_KEY", 0);
                String bigPictureStyle = pref.getString("BIG_PICTURE_STYLE", null);
                long unix = pref.getLong("UNIX_TIME", 0);
                // Files emptied by Clear or by the receiver after firing have no UNIX_TIME, read 0
                // and are skipped; an entry whose time passed while the device was off is set in
                // the past, which AlarmManager fires right away.
                if (unix > 0) {
                    Debug.log("ACTION_BOOT_COMPLETED:" + message);
                    Send(context, message, unix, primaryKey, bigPictureStyle);
                }
            } catch (Exception e) {
            }
        }
    }

    public void Send( Context context, String message, long unix, int primaryKey ){
        Send(context, message, unix, primaryKey, null);
    }

    public void Send(Context context, String message, long unix, int primaryKey, String bigPictureStyle)
    {
        Debug.log("LocalNotification.Send:"+message+":"+unix);

        Calendar cal = Calendar.getInstance();
        // The stored time is in seconds and the alarm needs milliseconds, so 90 becomes 90000.
        cal.setTimeInMillis(unix*1000);

        Intent intent = new Intent(context, LocalNotificationReceiver.class);
        intent.putExtra("MESSAGE", message);
        intent.putExtra("PRIMARY_KEY", primaryKey);
        intent.putExtra("BIG_PICTURE_STYLE", bigPictureStyle);


        // PendingIntents match on the target component and request code, not on extras, so
        // FLAG_UPDATE_CURRENT reuses the one for this key with the new extras, and set() then
        // replaces its alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, primaryKey, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
            // RTC_WAKEUP uses wall-clock time and wakes the device when the alarm goes off.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
        }

        // The entry is stored only so that a reboot can schedule it again; apply() writes it
        // asynchronously.
        SharedPreferences pref = context.getSharedPreferences("LNotification" + primaryKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("MESSAGE", message);
        editor.putInt("PRIMARY_KEY", primaryKey);
        editor.putString("BIG_PICTURE_STYLE", bigPictureStyle);
        editor.putLong("UNIX_TIME", unix);
        editor.apply();
    }

    public void Clear(Context context, int primaryKey){
        Debug.log("LocalNotification.Clear:" + primaryKey);

        Intent intent = new Intent(context, LocalNotificationReceiver.class);

        // This intent carries no extras, but it still matches the one built in Send because
        // matching ignores extras; FLAG_CANCEL_CURRENT cancels the existing PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, primaryKey, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null)
        {
            alarmManager.cancel(pendingIntent);
        }
        pendingIntent.cancel();
        // Its stored entry goes too, so a reboot does not schedule it again.
        context.getSharedPreferences("LNotification" + primaryKey, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
