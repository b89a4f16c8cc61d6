/*
 * Shows an alert for a failed Play Games activity result, with the message chosen from the result
 * code.
 */
package com.valvirio.kenja.achievement;

import android.app.Activity;
import android.app.AlertDialog;

import com.valvirio.kenja.Debug;

/**
 * Dialogs of the Play Games sign-in. Label ids looked up by name may be 0; this package's
 * gamehelper_* strings stand in for them.
 */
public class BaseGameUtils {
    static final int RESULT_SIGN_IN_FAILED = 10002;

    public static void showActivityResultError(Activity activity, int requestCode, int actResp, int errorSigninId, int errorOtherId) {
        // With no activity, nothing is logged or shown.
        if (activity == null) {
            return;
        }
        Debug.log("showActivityResultError:" + requestCode + ":" + actResp);
        int id;
        // Result 10002 picks the sign-in message and any other code picks the generic one. An id
        // of 0 falls back to this package's gamehelper_* string, so getString never receives 0.
        if (actResp == RESULT_SIGN_IN_FAILED) {
            id = errorSigninId != 0 ? errorSigninId : R.string.gamehelper_sign_in_failed;
        } else {
            id = errorOtherId != 0 ? errorOtherId : R.string.gamehelper_unknown_error;
        }
        new AlertDialog.Builder(activity)
                .setMessage(activity.getString(id))
                .setNeutralButton(android.R.string.ok, null)
                .show();
    }
}
