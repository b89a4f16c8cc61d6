/*
 * Replaces ActivityManager's process memory query under Robolectric with one MemoryInfo per
 * requested pid, each reporting the same figure.
 */
package lansatix.co.jp.marshall;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/**
 * Hote Robolectric : son ActivityManager ne donne aucune memoire de processus (null) ; celle-ci
 * rend, pour chaque pid, le tas Java utilise de la JVM comme PSS (en Ko).
 */
@Implements(ActivityManager.class)
public class ShadowMemoire extends ShadowActivityManager {
    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        Runtime r = Runtime.getRuntime();
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Used heap in bytes is total minus free, then divided by 1024: 50 MiB used gives
            // 51200.
            infos[i].dalvikPss = (int) ((r.totalMemory() - r.freeMemory()) / 1024);
        }
        return infos;
    }
}
