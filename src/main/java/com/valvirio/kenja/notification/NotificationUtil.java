/*
 * Acts as the single notification bridge that the static sqex methods forward to. Initialize
 * builds the one instance from NativeActivity.getInstances() and registers it with NativeActivity;
 * every static call needs that to have happened first, because gInstances is null otherwise. The
 * instance asks Firebase for the instance-id token asynchronously and caches it. It writes the
 * "enablePush" flag that FCMService and NotificationCreator read, in the preferences file named
 * after NativeActivity. Local notification scheduling and clearing go through a LocalNotification
 * created on first use.
 */
package com.valvirio.kenja.notification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.IUtilityInterface;
import com.valvirio.kenja.NativeActivity;

import java.lang.ref.WeakReference;

public class NotificationUtil implements IUtilityInterface
{
    private static NotificationUtil gInstances = null;

    private Activity mCurrentActivity;
    private boolean mInstanceIdListenerRegisterd;
    private String mDeviceToken;

    static final String TAG = "NotificationUtil";
    static final String KEY_REG_ID = "registration_id";
    static final String KEY_APP_VERSION = "appVersion";

    LocalNotification m_ln;

    private NotificationUtil( Activity activity )
    {
        mCurrentActivity = new WeakReference<Activity>(activity).get();
        mInstanceIdListenerRegisterd = false;
        setInstanceIdListener();
    }

    private void setInstanceIdListener()
    {
        if( mCurrentActivity == null ) return;
        // The flag is set only after the request has been registered, so an exception leaves it
        // false and a later getDeviceToken tries again.
        if( mInstanceIdListenerRegisterd == true ) return;
        
        try
        {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(mCurrentActivity, new OnSuccessListener<InstanceIdResult>() {
                        @Override
                        public void onSuccess(InstanceIdResult instanceIdResult) {
                            mDeviceToken = instanceIdResult.getToken();
                        }
                    });
            mInstanceIdListenerRegisterd = true;
        }
        catch(Exception e)
        {
            Debug.logError( e.toString() );
        }
    }

    @Override
    public void dispose()
    {
        // Clearing the static lets a later Initialize build a new instance.
        gInstances         = null;
        mCurrentActivity   = null;
    }

    @Override
    public void setEnableDebugLog( boolean enable )
    {
    }
   
    @Override
    public boolean requestAction( int requestCode, int resultCode, Intent intent )
    {
        return false;
    }

    public void enablePushNotification( boolean enable )
    {
        SharedPreferences pref = mCurrentActivity.getSharedPreferences( NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE )  ;
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean( "enablePush", enable );
        editor.apply();
    }

    public String getDeviceToken()
    {
        setInstanceIdListener();
        // The token arrives asynchronously, so early calls can return null until onSuccess has
        // run.
        return mDeviceToken;
    }

    public void clearRegistrationIdCash()
    {
        SharedPreferences prefs = mCurrentActivity.getSharedPreferences( NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE)  ;
        // Removing both keys makes getRegistrationId return "" until storeRegistrationId writes
        // them again.
        prefs.edit().remove(KEY_REG_ID).remove(KEY_APP_VERSION).apply();
    }

    public int getVersionCode()
    {
        PackageManager packageManager = mCurrentActivity.getPackageManager();
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(mCurrentActivity.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        }
        catch( PackageManager.NameNotFoundException e )
        {
            e.printStackTrace();
        }
        return versionCode;
    }

    private String getRegistrationId()
    {
        SharedPreferences prefs = mCurrentActivity.getSharedPreferences( NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString( KEY_REG_ID, "" );
        if (registrationId.isEmpty()){
            return "";
        }

        // A cached id counts only if it was stored under the current version code; a missing
        // version reads as Integer.MIN_VALUE, which does not match the current code.
        int registeredVersion = prefs.getInt( KEY_APP_VERSION, Integer.MIN_VALUE );
        int currentVersion = getVersionCode();
        if ( registeredVersion != currentVersion ) {
            return "";
        }
        return registrationId;
    }

    private void storeRegistrationId( String registrationId )
    {
        SharedPreferences prefs = mCurrentActivity.getSharedPreferences( NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( KEY_REG_ID, registrationId );
        editor.putInt( KEY_APP_VERSION, getVersionCode() );
        editor.apply();
    }

    public void sendLocalNotification(String message, long timestamp, int primaryKey, String bigPictureStyle)
    {
        // LocalNotification keeps no state of its own, so creating it once on first use is enough.
        if( m_ln == null ) {
            m_ln = new LocalNotification();
        }
        m_ln.Send( mCurrentActivity, message, timestamp, primaryKey, bigPictureStyle );
    }

    public void clearLocalNotification(int primaryKey )
    {
        if( m_ln == null ) {
            m_ln = new LocalNotification();
        }
        m_ln.Clear(mCurrentActivity, primaryKey);
    }

    public static void Initialize()
    {
        if(gInstances == null)
        {
            NativeActivity activity = NativeActivity.getInstances();
            gInstances = new NotificationUtil(activity);
            NativeActivity.addUtilityClass(gInstances);
        }
    }

    public static void sqexEnablePushNotification(boolean enabled)
    {
        // Initialize must have run, or gInstances is null here.
        gInstances.enablePushNotification(enabled);
    }

    public static String sqexGetDeviceToken()
    {
        return gInstances.getDeviceToken();
    }

    public static void sqexRegistrationIdCashClear() {
        gInstances.clearRegistrationIdCash();
    }
    /**
     * The timestamp is a Unix time in seconds, and the key identifies the alarm for a later
     * sqexLocalNotificationClear.
     */
    public static void sqexLocalNotificationSend(String message, long timestamp, int primaryKey) {
        gInstances.sendLocalNotification(message, timestamp, primaryKey, null);
    }

    public static void sqexLocalNotificationSend(String message, long timestamp, int primaryKey, String bigPictureStyle) {
        gInstances.sendLocalNotification(message, timestamp, primaryKey, bigPictureStyle);
    }

    /**
     * Cancels the alarm for this key and empties its "LNotification" preferences file.
     */
    public static void sqexLocalNotificationClear(int primaryKey) {
        gInstances.clearLocalNotification(primaryKey);
    }
}
