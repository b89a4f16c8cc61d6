/*
 * Restarts the app in a new process. It marks the exit as intended for Plantage, then schedules
 * the launcher through AlarmManager 500 ms later with a task-clearing intent. Finally it closes
 * this task's activities and kills the current process.
 */
package com.evvera;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

// Relance du jeu dans un nouveau processus : Watermark.onCreate y lit ses drapeaux.
class Relance {
    static void relancer(Activity activity) {
        Context c = activity.getApplicationContext();
        // Marque d'abord la sortie comme voulue : ce n'est pas un plantage.
        Plantage.relanceVoulue(c);
        Intent lanceur = new Intent(c, Downloader.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // FLAG_CANCEL_CURRENT replaces any pending launcher intent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(c, 0, lanceur, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmes = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        // Le lanceur revient un moment apres la fin du processus.
        alarmes.set(AlarmManager.RTC, System.currentTimeMillis() + 500, pi);
        Downloader.log("relance : lanceur programme, fin du processus");
        if (Build.VERSION.SDK_INT >= 16)
            activity.finishAffinity();
        else
            activity.finish();
        // The process ends here; the alarm set above starts the launcher again.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
