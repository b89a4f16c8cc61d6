/*
 * Posts a local notification from a worker thread. LocalNotificationReceiver starts it with an
 * explicit intent carrying the message, key and picture extras, on API levels below 26. It drops
 * entries whose message is empty or whose key is 0, and hands the rest to NotificationCreator,
 * which uses the key as the notification id.
 */
package com.valvirio.kenja.notification;

import android.app.IntentService;
import android.content.Intent;

import com.valvirio.kenja.Debug;

public class LocalNotificationService extends IntentService
{
    static final String TAG = "LocalNotificationService";

    public LocalNotificationService() {
        super("LocalNotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String message = intent.getStringExtra("MESSAGE");
        Integer primary = intent.getIntExtra("PRIMARY_KEY", 0);
        String bigPictureStyle = intent.getStringExtra("BIG_PICTURE_STYLE");
        // メッセージが空なら表示しない
        if( message == null || message.length() == 0 ){
            return;
        }
        // primary が 0 なら表示しない
        if( primary == 0 ){
            return;
        }

        String action = intent.getAction();
        // The intent from LocalNotificationReceiver has no action, so the normal path is the else
        // branch.
        if( Intent.ACTION_BOOT_COMPLETED.equals(action) ) {
            Debug.log("ACTION_BOOT_COMPLETED:" + message);
        }
        else {
            new NotificationCreator(this, message, primary, bigPictureStyle).RegistNotificaton();
        }
    }
}
