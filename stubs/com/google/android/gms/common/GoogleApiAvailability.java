// Stand-in for Google Play services' availability check (device service): the device has the services.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // This always reports success, whatever the device; the real check reports missing,
        // disabled or outdated services.
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int code) {
        return code != ConnectionResult.SUCCESS;
    }

    public Dialog getErrorDialog(Activity activity, int code, int requestCode, DialogInterface.OnCancelListener cancel) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play 開発者サービスを利用できません（" + code + "）")
                .setOnCancelListener(cancel)
                .create();
    }
}
