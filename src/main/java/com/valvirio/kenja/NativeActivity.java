/*
 * Extends the Unity player activity to keep a static handle to itself and a registry of helper
 * objects that follow its lifecycle. onCreate builds the registry, publishes the instance, then
 * checks Google Play services, showing a resolution dialog or closing the activity when they are
 * missing. Helpers join through addUtilityClass. onActivityResult forwards results to each helper,
 * sqexEnableDebugLog passes the debug flag to them, and onDestroy disposes and drops them all. The
 * static methods reach the activity only through that handle, so they need onCreate to have run
 * first.
 */
package com.valvirio.kenja;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

public class NativeActivity extends com.unity3d.player.UnityPlayerActivity
{
    /**
     * Copy-on-write list, so each loop over it walks a snapshot and is not disturbed by additions
     * made during the loop; it is set to null on destroy.
     */
    private CopyOnWriteArrayList<IUtilityInterface> mUtilityList;
	/**
	 * Read by the static entry points; it is set in onCreate and cleared in onDestroy, so it is
	 * null before creation and after destruction.
	 */
	private static NativeActivity gThisActivity;
    /**
     * Request code for the resolution dialog; onActivityResult finishes the activity on any non-OK
     * result for it.
     */
    final static int REQUEST_GOOGLE_PLAY_SERVICES = 9000;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        String libsKenja = "[libSqexKenja]--\n";
        libsKenja += "[need]com.google.android.gms:play-services-ads-identifier:15.0.1\n";
        libsKenja += "[need]com.google.android.gms:play-services-games:15.0.1\n";
        libsKenja += "[need]com.android.support:support-v4:27.1.0\n";
        libsKenja += "[need]com.google.firebase:firebase-core:16.0.1\n";
        libsKenja += "[need]com.google.firebase:firebase-messaging:17.0.0";

        Log.d("libSqexKenja", "----------------\n" );

        Debug.log( "onCreate");
        mUtilityList = new CopyOnWriteArrayList<IUtilityInterface>();
        gThisActivity = new WeakReference<NativeActivity>(NativeActivity.this).get();
        if (gThisActivity==null){
            Debug.logError("This Null");
        }
		checkGooglePlayServices();
    }

	private boolean checkGooglePlayServices() {
        Debug.log("checkGooglePlayServices");
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        final int code = api.isGooglePlayServicesAvailable(this);
        // Any code other than SUCCESS ends in either a dialog or finish(); onCreate ignores the
        // returned value.
        if (code != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(code)) {
                final Dialog dialog = api.getErrorDialog(
                        NativeActivity.this, code, REQUEST_GOOGLE_PLAY_SERVICES,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                // Cancelling the resolution dialog closes the activity instead of
                                // letting it run without the services.
                                NativeActivity.this.finish();
                            }
                        });
                dialog.show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        Debug.log("onDestroy");
        disposeUtilityClass();
        gThisActivity = null;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        Debug.log("onPause");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Debug.log("onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Debug.log("onActivityResult:"+requestCode+":"+resultCode);
        // A failed or cancelled resolution closes the activity, and its result is not passed to
        // the helpers.
        if (requestCode==REQUEST_GOOGLE_PLAY_SERVICES && resultCode!=Activity.RESULT_OK)
        {
            finish();
            return;
        }
        // Helpers see each result before the Unity superclass does.
        doActivityResultOfUtility(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

	private void doActivityResultOfUtility(int requestCode, int resultCode, Intent intentData) {
	    if (mUtilityList!=null){
	        for (IUtilityInterface item: mUtilityList){
	            item.requestAction(requestCode, resultCode, intentData);
	        }
        }
    }

    private void disposeUtilityClass(){
	    if (mUtilityList!=null){
	        for (IUtilityInterface item: mUtilityList){
                item.dispose();
            }
	        // After this, result forwarding skips its loop through the null check.
	        mUtilityList.clear();
	        mUtilityList = null;
        }
    }

	static public NativeActivity getInstances(){ return gThisActivity; }


    static public void sqexEnableDebugLog(boolean flag){
        // The global flag is set first, so Debug output changes even when no helpers are
        // registered.
        Debug.Enable = flag;

        if (gThisActivity.mUtilityList!=null){
            for (IUtilityInterface utility: gThisActivity.mUtilityList){
                utility.setEnableDebugLog(flag);
            }
        }
    }


	/**
	 * @fn addUtilityClass
	 * @brief Utility クラスの追加
	 * Activity 側のライフサイクルに反映させるためクラスを登録します
     * @return 登録済みまたは登録できたら true
	 */
	static public boolean addUtilityClass(IUtilityInterface utilClass){
        // Returns true both for a new entry and for one already present, because the contains
        // check keeps duplicates out; any throwable, such as one from a null handle, gives false.
        boolean ret = false;
	    try {
	        if (!gThisActivity.mUtilityList.contains(utilClass)){
	            gThisActivity.mUtilityList.add(utilClass);
            }
	        ret = true;
        }
        catch (Throwable e){
            Debug.log("AddUtilityClass() :"+e.toString());
        }
        return ret;
    }

    /**
     * Returns true only when the advertising ID info loads and limit-ad-tracking is off; any
     * exception gives false.
     */
    public static boolean sqexIsAdTrackingEnable() {
		boolean limitAdTracking = false;
		try {
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(gThisActivity);
			limitAdTracking = adInfo.isLimitAdTrackingEnabled();
		}
		catch(Exception E) {
			return false;
		}
		return !limitAdTracking;
	}
}
