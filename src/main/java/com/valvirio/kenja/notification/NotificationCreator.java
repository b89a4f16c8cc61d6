/*
 * Builds and posts one notification for the message, key and picture given to its constructor. The
 * constructor keeps a NotificationManager from API 26 and a NotificationManagerCompat below that,
 * and each setup method uses the manager that matches its own version branch. RegistNotificaton
 * returns early on an empty message or a stored "enablePush" of false. It then looks up resources
 * by name and picks the builder path by SDK level, creating the channel first on API 26 and above.
 * The picture string may be downloaded over HTTP on the calling thread, so callers run this off
 * the main thread.
 */
package com.valvirio.kenja.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.valvirio.kenja.Debug;
import com.valvirio.kenja.NativeActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationCreator
{
    static final String TAG = "NotificationCreator";
    /**
     * Only one of these two managers is set for a given device; the other stays null.
     */
    private NotificationManagerCompat m_managerCompat;
    private NotificationManager m_managerNotification;
    private Context m_context;
    private String m_message;
    /**
     * Used as the notification id, so a later notification with the same key replaces the shown
     * one.
     */
    private Integer m_primaryKey;
    private String m_bigPicture;
    /**
     * The channel id is the package name, so all notifications from this class share one channel.
     */
    private String m_channelID;

    public NotificationCreator(Context context, String message, Integer primary_key, String bigPicture)
    {
        m_context = context;
        m_message = message;
        m_primaryKey = primary_key;
        m_bigPicture = bigPicture;
        m_channelID = context.getPackageName();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            m_managerNotification = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        } else {
            m_managerCompat = NotificationManagerCompat.from(context.getApplicationContext());
        }
    }

    public void RegistNotificaton() {

        if(m_message == null || m_message.length() == 0) {
            return;
        }

        // プッシュ通知が無効になっている場合はメッセージを表示しない
        SharedPreferences pref = m_context.getSharedPreferences(NativeActivity.class.getSimpleName(), Context.MODE_PRIVATE);
        boolean enablePush = pref.getBoolean("enablePush", true);
        if (!enablePush) {
            return;
        }

        // The resources are resolved by name in the running app's package, so that package must
        // provide the string "app_name" and the drawables "notify" and "notify_l".
        int app_name_string_id = m_context.getResources().getIdentifier("app_name", "string", m_context.getPackageName());
        int notify_small_id = m_context.getResources().getIdentifier("notify", "drawable", m_context.getPackageName());
        int notify_large_id = m_context.getResources().getIdentifier("notify_l", "drawable", m_context.getPackageName());
        Bitmap largeIcon = BitmapFactory.decodeResource(m_context.getResources(), notify_large_id);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The channel has to exist before a notification is posted to it on API 26 and above.
            CreateNotificationChannel(app_name_string_id);
            setupNotifyForAPI26(m_context, m_primaryKey, app_name_string_id, notify_small_id, m_message, largeIcon, m_bigPicture);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            // API 18 to 25 builds with the compat builder and supports the picture style.
            setupNotifyForAPI18(m_context, m_primaryKey, app_name_string_id, notify_small_id, m_message, largeIcon, m_bigPicture);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            // API 14 to 17 uses the platform builder with no picture or expanded style.
            setupNotifyForAPI14(m_context, m_primaryKey, app_name_string_id, notify_small_id, m_message, largeIcon);
        }
        else
        {
            Debug.logError("Not support local notification.");
        }
    }

    // 画像画像を読み込むための関数 （プッシュ通知のバナー表示用）
    private Bitmap GetBitmapImage(Context context, String url) {
        // A null picture string means no picture, and the setup methods then use the big-text
        // style.
        if (null == url) {
            return null;
        }

        // Only strings with these prefixes are fetched over the network; any other string is taken
        // as a drawable name.
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Bitmap image = null;
            InputStream is = null;
            HttpURLConnection con = null;
            try {
                // URL を開く
                URL imageUrl = new URL(url);
                con = (HttpURLConnection) imageUrl.openConnection();
                con.setDoInput(true);
                // 接続
                con.connect();

                is = con.getInputStream();
                // decodeStream returns null for data it cannot decode, and any exception during
                // the connection falls through to return null below.
                image = BitmapFactory.decodeStream(is); // ビットマップを生成
                return image;
            } catch (Exception e) {
            } finally {
                if (null != is) {
                    try {
                        is.close();
                    } catch (Exception e) {
                    }
                }
                if (null != con) {
                    try {
                        con.disconnect();
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        // A string such as "banner" is looked up as a drawable of that name in the app's package;
        // getIdentifier returns 0 when there is none.
        int id = context.getResources().getIdentifier(url, "drawable", context.getPackageName());
        return BitmapFactory.decodeResource(context.getResources(), id);
    }

    /**
     * Returns true only when the channel is found; a lookup error or an API level below 26 returns
     * false, and the channel is then created.
     */
    private boolean isExistNotificationChannel()
    {
        // NotificationChannel を設定するのはAPI 26から
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try{
                android.app.NotificationChannel channel = m_managerNotification.getNotificationChannel(m_channelID);
                if( channel != null ) return true;
            }catch(Exception e){
                // falseにして処理続行
                return false;
            }
        }
        return false;
    }

    private void CreateNotificationChannel( int resourceId )
    {
        // Once the channel exists this returns early, so the settings below apply only when the
        // channel is first created.
        if( isExistNotificationChannel() ) {
            String channelname = m_context.getString(resourceId);
            return;
        }

        // NotificationChannel を設定するのはAPI 26から
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The user-visible channel name is the app_name string.
            String channelname = m_context.getString(resourceId);
            android.app.NotificationChannel channel = new NotificationChannel(
                    m_channelID,
                    channelname,
                    NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(true);
            channel.enableVibration(true);
            channel.setLightColor(Color.GREEN);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            m_managerNotification.createNotificationChannel(channel);
        }
    }

    private void setupNotifyForAPI26(Context context, Integer primary, int app_name_string_id, int notify_small_id, String message, Bitmap notify_large_bm, String bigPicture)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String appname = context.getString(app_name_string_id);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, m_channelID)
                    .setContentIntent(getPendingIntent(context))    //PendingIntentを登録
                    .setContentTitle(appname)                        //通知タイトル
                    .setContentText(message)                        //通知内容
                    .setSmallIcon(notify_small_id)                    //アイコン指定(小)
                    .setLargeIcon(notify_large_bm)                    //アイコン指定(大)
                    .setWhen(System.currentTimeMillis())            //現在時間
                    .setAutoCancel(true);                            //通知クリック後に削除

            // On this path the download runs on the caller's thread; LocalNotificationReceiver
            // calls RegistNotificaton from a separate thread.
            Bitmap bitmap = GetBitmapImage(context, bigPicture);
            if( bitmap != null ) {
                // BigPictureStyleを設定　ロード中にエラーがでるとnullになるので、nullチェック
                NotificationCompat.BigPictureStyle style = new android.support.v4.app.NotificationCompat.BigPictureStyle();
                style.bigPicture(bitmap).setSummaryText(message);
                builder.setStyle(style);
            } else {
                // BigTextをセット
                NotificationCompat.BigTextStyle style = new android.support.v4.app.NotificationCompat.BigTextStyle();
                style.bigText(message);
                builder.setStyle(style);
            }

            // DEFAULT_ALL turns on the default sound, vibration and lights.
            builder.setDefaults(NotificationCompat.DEFAULT_ALL);

            // Posting with the same id replaces any notification already shown with that id.
            m_managerNotification.notify(primary, builder.build());
        }
    }

    private void setupNotifyForAPI18( Context context, Integer primary, int app_name_string_id, int notify_small_id, String message, Bitmap notify_large_bm, String bigPicture)
    {
        String appname = context.getString(app_name_string_id);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentIntent(getPendingIntent(context))    //PendingIntentを登録
                .setContentTitle(appname)                        //通知タイトル
                .setContentText(message)                        //通知内容
                .setTicker(message)                                //通知到着時に通知バーに表示される内容
                .setSmallIcon(notify_small_id)                    //アイコン指定(小)
                .setLargeIcon(notify_large_bm)                    //アイコン指定(大)
                .setWhen(System.currentTimeMillis())            //現在時間
                .setAutoCancel(true);                            //通知クリック後に削除

        Bitmap bitmap = GetBitmapImage(context, bigPicture);
        if( bitmap != null ) {
            // BigPictureStyleを設定　ロード中にエラーがでるとnullになるので、nullチェック
            NotificationCompat.BigPictureStyle style = new android.support.v4.app.NotificationCompat.BigPictureStyle();
            style.bigPicture(bitmap).setSummaryText(message);
            builder.setStyle(style);
        } else {
            // BigTextをセット
            NotificationCompat.BigTextStyle style = new android.support.v4.app.NotificationCompat.BigTextStyle();
            style.bigText(message);
            builder.setStyle(style);
        }

        builder.setDefaults(NotificationCompat.DEFAULT_ALL);

        m_managerCompat.notify(primary, builder.build());
    }

    private void setupNotifyForAPI14(Context context, Integer primary, int app_name_string_id, int notify_small_id, String message, Bitmap notify_large_bm)
    {
        String appname = context.getString(app_name_string_id);

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(getPendingIntent(context))
                .setContentTitle(appname)
                .setContentText(message)
                .setTicker(message)
                .setSmallIcon(notify_small_id)
                .setLargeIcon(notify_large_bm)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true);

        // API 11 以上から設定可能
        builder.setDefaults(Notification.DEFAULT_ALL);

        // Notification.Builder.build() exists only from API 16; older levels use
        // getNotification().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            m_managerCompat.notify(primary, builder.build());
        } else {
            m_managerCompat.notify(primary, builder.getNotification());
        }
    }

    private PendingIntent getPendingIntent(Context context)
    {
        // The request code comes from the current milliseconds cut to an int, so successive
        // notifications usually get different codes and therefore separate PendingIntents;
        // FLAG_CANCEL_CURRENT replaces any PendingIntent with the same code.
        int requestID = (int) System.currentTimeMillis();
        Intent intent = new Intent(context, NativeActivity.class);
        // Tapping the notification opens NativeActivity.
        return PendingIntent.getActivity(context, requestID, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }
}
