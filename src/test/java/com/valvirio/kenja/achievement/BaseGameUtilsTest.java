/*
 * Checks which message BaseGameUtils.showActivityResultError puts in its alert dialog. Response
 * 10002 takes the sign-in failure string id and 10003 the other-error one, and an id of 0 falls
 * back to the package's own texts.
 */
package com.valvirio.kenja.achievement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Le message d'erreur de connexion que choisit BaseGameUtils. */
@RunWith(RobolectricTestRunner.class)
public class BaseGameUtilsTest {

    /**
     * Each call builds a new activity and reads the latest dialog, so earlier dialogs do not
     * matter.
     */
    private static String message(int reponse, int signin, int autre) {
        Activity a = Robolectric.buildActivity(Activity.class).create().get();
        BaseGameUtils.showActivityResultError(a, 9001, reponse, signin, autre);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test public void libelleSelonLaReponse() {
        int echec = R.string.signin_failure, autre = R.string.signin_other_error;
        assertEquals("サインインに失敗しました。", message(10002, echec, autre));
        assertEquals("サインイン中にエラーが発生しました。", message(10003, echec, autre));
        // libelles introuvables (id 0) : ceux du paquet
        assertEquals("サインインできませんでした。", message(10002, 0, 0));
        assertEquals("不明なエラーが発生しました。", message(10003, 0, 0));
    }
}
