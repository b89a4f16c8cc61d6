/*
 * Switches screen recording off and then on from a created game activity. After idling the main
 * looper each time, it checks the window's FLAG_SECURE bit and the IsEnabledRecording field.
 */
package jp.co.obtefen.flplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.WindowManager;

import com.valvirio.kenja.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** L'interrupteur d'enregistrement d'ecran pose et retire FLAG_SECURE. */
@RunWith(RobolectricTestRunner.class)
public class RecordingPermissionSwitcherTest {
    @Test public void basculeFlagSecure() throws Exception {
        ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).create();
        // les references sont gardees d'un appel a l'autre : on part de rien
        RecordingPermissionSwitcher.unityPlayerActivity = null;
        RecordingPermissionSwitcher.unityWindow = null;
        RecordingPermissionSwitcher.unityPlayer = null;
        RecordingPermissionSwitcher.unitySurfaceView = null;
        // Turning recording off is expected to set FLAG_SECURE on the activity's window.
        RecordingPermissionSwitcher.SetEnabledRecording(false);
        shadowOf(Looper.getMainLooper()).idle();
        int secure = WindowManager.LayoutParams.FLAG_SECURE;
        // Masking keeps the other window flags out: the result is FLAG_SECURE when the bit is set
        // and 0 when it is cleared.
        assertEquals(secure, jeu.get().getWindow().getAttributes().flags & secure);
        assertFalse(RecordingPermissionSwitcher.IsEnabledRecording);
        RecordingPermissionSwitcher.SetEnabledRecording(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, jeu.get().getWindow().getAttributes().flags & secure);
        assertTrue(RecordingPermissionSwitcher.IsEnabledRecording);
        // Reached only if every assertion passes; a failure leaves the activity undestroyed.
        jeu.destroy();
    }
}
