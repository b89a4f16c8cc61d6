/*
 * Switches whether the Unity screen may be captured by setting the secure state on both the
 * player's surface view and the activity window. The first call takes the activity, window, player
 * and surface view from Unity and caches them in static fields, reading the last two through
 * private fields by reflection. Later calls reuse these cached objects. The change itself is
 * posted to the UI thread, where the surface is marked, the player is set as content again and
 * FLAG_SECURE is added or cleared.
 */
package jp.co.obtefen.flplugin;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.Field;

public class RecordingPermissionSwitcher {

    public static UnityPlayerActivity unityPlayerActivity;
    public static Window unityWindow;
    public static UnityPlayer unityPlayer;
    public static SurfaceView unitySurfaceView;
    public static boolean IsEnabledRecording;

    /**
     * Recording enabled means not secure, so passing true ends in SetSecure(false), which clears
     * FLAG_SECURE.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void SetEnabledRecording(boolean enable) throws NoSuchFieldException, IllegalAccessException {
        if (unityPlayerActivity == null) {
            unityPlayerActivity = (UnityPlayerActivity) UnityPlayer.currentActivity;
        }

        if (unityWindow == null) {
            unityWindow = unityPlayerActivity.getWindow();
        }
        if (unityPlayer == null) {
            Field field = UnityPlayerActivity.class.getDeclaredField("mUnityPlayer");
            //privateをリフレクションから触る場合は必要
            field.setAccessible(true);
            unityPlayer = (UnityPlayer) field.get(unityPlayerActivity);
        }
        if (unitySurfaceView == null) {
            Field field = UnityPlayer.class.getDeclaredField("r");
            field.setAccessible(true);
            unitySurfaceView = (SurfaceView) field.get(unityPlayer);
        }

        SetSecure(!enable);
        // Stores the requested state at once, even though the posted UI-thread work may not have
        // run yet.
        IsEnabledRecording = enable;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static void ResetSecure(boolean inSecure) throws NoSuchFieldException, IllegalAccessException {
        unitySurfaceView.setSecure(inSecure);
        unityPlayerActivity.setContentView(unityPlayer);
    }

    private static void SetSecure(final boolean inSecure) {
        unityPlayerActivity.runOnUiThread(new Runnable() {
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void run() {
                try {
                    ResetSecure(inSecure);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // This step still runs when ResetSecure threw one of the caught exceptions, so the
                // window flag still follows the request.
                if (inSecure) {
                    unityWindow.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                } else {
                    unityWindow.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                }
            }
        });
    }

}
