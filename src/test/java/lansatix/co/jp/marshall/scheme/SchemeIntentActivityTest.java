/*
 * Opens SchemeIntentActivity with a VIEW intent for an evvera link and checks that it starts
 * NativeActivity and finishes.
 */
package lansatix.co.jp.marshall.scheme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.valvirio.kenja.NativeActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Le lien du schema de l'appli ouvre l'activite du jeu. */
@RunWith(RobolectricTestRunner.class)
public class SchemeIntentActivityTest {
    @Test public void trampolineOuvreLeJeu() {
        Intent lien = new Intent(Intent.ACTION_VIEW, Uri.parse("evvera://ouvrir"));
        SchemeIntentActivity a = Robolectric.buildActivity(SchemeIntentActivity.class, lien).create().get();
        // Advances the main looper by 10 ms, so work posted with a delay of up to 10 ms runs
        // before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent suivant = shadowOf(a).getNextStartedActivity();
        assertEquals(NativeActivity.class.getName(), suivant.getComponent().getClassName());
        // Compares the whole flag set, so any flag beyond REORDER_TO_FRONT fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, suivant.getFlags());
        assertTrue(a.isFinishing());
    }
}
