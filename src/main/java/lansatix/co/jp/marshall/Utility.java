/*
 * Returns this process's memory use in kilobytes, as the total PSS that ActivityManager reports
 * for its own process id.
 */
package lansatix.co.jp.marshall;

import android.app.ActivityManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

public class Utility {
    /**
     * 現在のアプリが使用しているメモリ使用量を取得
     * @return キロバイト
     */
    public static long getUsedMemorySize() {
        // メモリマネージャー?
        ActivityManager actManager = (ActivityManager) UnityPlayer.currentActivity.getApplication().getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        // プロセスごとのメモリ情報を取得
        android.os.Debug.MemoryInfo[] memInfo = actManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

        // アプリに割り当てられたメモリ量(使用サイズ) PSSの合計
        long totalPss = 0;

        // Only one process id is passed, so this usually runs once. Summing still works for any
        // length, and an empty array gives 0.
        for (android.os.Debug.MemoryInfo pidMemoryInfo : memInfo) {
            totalPss += pidMemoryInfo.getTotalPss();
        }

        return totalPss;
    }
}
