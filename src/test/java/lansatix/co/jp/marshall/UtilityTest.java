package lansatix.co.jp.marshall;

import static org.junit.Assert.assertTrue;

import com.valvirio.kenja.NativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Job 23 : memoire utilisee, lue depuis l'activite du jeu. */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {
    @Test public void memoireUtilisee() {
        ActivityController<NativeActivity> jeu = Robolectric.buildActivity(NativeActivity.class).create();
        assertTrue(Utility.getUsedMemorySize() >= 0);
        jeu.destroy();
    }
}
