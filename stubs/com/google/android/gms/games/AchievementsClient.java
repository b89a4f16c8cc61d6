// Stand-in for Google Play games services' achievements (games service): unlocks kept in prefs.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

public class AchievementsClient {
    private final Context context;

    AchievementsClient(Context context) {
        this.context = context;
    }

    /**
     * The unlock is stored on the device at once; the real client sends it to the games service.
     */
    public void unlock(String id) {
        Set<String> ids = debloques(context);
        ids.add(id);
        prefs(context).edit().putStringSet("debloques", ids).commit();
    }

    public Task<Intent> getAchievementsIntent() {
        return Task.reussie(new Intent("com.google.android.gms.games.SUCCES"));
    }

    // Succès débloqués sur l'appareil (ce que les tests observent).
    public static Set<String> debloques(Context context) {
        return new HashSet<String>(prefs(context).getStringSet("debloques", new HashSet<String>()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("google_games", Context.MODE_PRIVATE);
    }
}
