package com.valvirio.kenja.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/*ローカル通知のアラームを受け取るレシーバ*/
public class LocalNotificationReceiver extends BroadcastReceiver
{
    /*レシーバ*/
    public LocalNotificationReceiver()
    {
    }

    /**
     * Broadcastを受けた場合、サービスを起動する
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // メッセージを乗っけながらサービスを起動
        String message = intent.getStringExtra("MESSAGE");
        // A missing key reads as 0.
        Integer primary = intent.getIntExtra("PRIMARY_KEY", 0);
        String bigPictureStyle = intent.getStringExtra("BIG_PICTURE_STYLE");
        // It has fired: a reboot does not schedule it again.
        context.getSharedPreferences("LNotification" + primary, Context.MODE_PRIVATE).edit().clear().apply();

        Intent svcIntent = new Intent(context, LocalNotificationService.class);
        svcIntent.putExtra( "MESSAGE", message );
        svcIntent.putExtra( "PRIMARY_KEY", primary );
        svcIntent.putExtra( "BIG_PICTURE_STYLE", bigPictureStyle );

        // API 26 以上は受け取ってすぐ表示
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Background service starts are restricted from API 26, so the notification is posted
            // from the receiver, on a thread of its own: the picture download may not run on the
            // main thread.
            final NotificationCreator NC = new NotificationCreator(context, message, primary, bigPictureStyle);
            final PendingResult attente = goAsync();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NC.RegistNotificaton();
                    } finally {
                        attente.finish();
                    }
                }
            }).start();
        } else {
            // This path goes through LocalNotificationService, which also drops key 0. The API 26
            // path above does not check the key.
            context.startService(svcIntent);
        }
    }
}
