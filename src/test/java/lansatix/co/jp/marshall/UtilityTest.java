/*
 * Checks the used-memory figure, asked for while a game activity exists, against the JVM heap.
 */
package lansatix.co.jp.marshall;

import static org.junit.Assert.assertTrue;

import com.valvirio.kenja.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Memoire utilisee par le processus, en Ko, demandee depuis l'activite du jeu. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Test public void memoireUtilisee() {
        ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).create();
        long ko = Utility.getUsedMemorySize();
        Runtime r = Runtime.getRuntime();
        // le tas Java de la JVM fait tout le PSS sous Robolectric (ShadowMemoire)
        assertTrue(ko > 0 && ko <= r.totalMemory() / 1024);
        jeu.destroy();
    }
}
