/*
 * Handles incoming Firebase Cloud Messaging messages by turning them into notifications. It first
 * reads the "enablePush" flag from the preferences file named after NativeActivity's simple name,
 * and NotificationUtil.enablePushNotification writes that same flag. It then reads the "message"
 * and optional "big_picture_style" entries from the data payload, and the body from the
 * notification payload. Each text found is handed to NotificationCreator under id 0.
 */
package com.valvirio.kenja.notification;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valvirio.kenja.Debug;
import com.valvirio.kenja.NativeActivity;

import java.util.Map;

/*FirebaseMessagingServiceクラスのラッパー*/
public class FCMService extends FirebaseMessagingService
{
    private static final String TAG = "FCMService";
    /**
     * レシーバから通知内容を取得し、通知メソッドを呼ぶ
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // プッシュ通知が無効になっている場合はメッセージを表示しない
        SharedPreferences pref = getSharedPreferences(NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        // A missing flag defaults to true, so push notifications stay on until false has been
        // stored.
        boolean enablePush = pref.getBoolean("enablePush", true);
        if (!enablePush) {
            Debug.log("enablePush:false");
            return;
        }

        Debug.log("Notification_From: " + remoteMessage.getFrom());

        //データーペイロード
        if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0)
        {
            Map<String, String> data = remoteMessage.getData();
            if (data.size() > 0) {
                Debug.log("Message data payload: " + remoteMessage.getData());
                String message = data.get("message");
                String bigPictureURL = data.get("big_picture_style");
                // A data payload without "message" posts nothing, even when it has a picture
                // entry; a null picture makes NotificationCreator use the big-text style.
                if (message != null) {
                    sendNotification(message, bigPictureURL);
                }
            }
        }

        // notificationペイロード
        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();
            if (message != null && message.length() > 0) {
                Debug.log("Notification Message payload: " + message);
                // The notification payload never carries a picture, and if the message also had a
                // data "message", this second post uses the same id 0 and replaces the first.
                sendNotification(message, null);
            }
        }
    }


    /**
     * Notificationの発行
     */
    private void sendNotification(String message, String bigPictureURL)
    {
        Debug.log("sendNotification:" + getPackageName());
        // Id 0 is shared by every push notification, so each new push replaces the previous one,
        // while local notifications use their own primary keys.
        new NotificationCreator(this, message, 0, bigPictureURL).RegistNotificaton();
    }

}
