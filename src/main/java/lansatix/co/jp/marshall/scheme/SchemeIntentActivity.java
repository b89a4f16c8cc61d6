/*
 * Keeps the created activity in a static field and posts a delayed empty message to a static
 * handler. When the message arrives, the handler reads this activity's meta-data, loads the named
 * class and starts it with REORDER_TO_FRONT. It then finishes this activity and clears the field,
 * so any later queued message finds null and does nothing.
 */
package lansatix.co.jp.marshall.scheme;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

/**
 * スキーム起動のIntentを受け取り、真のActivityを起動するActivity。
 *
 * 空の画面のまま、メタデータ "start_activity" で指定された本筋のActivityを直ちに起動し、自身は終了する。
 */
public class SchemeIntentActivity extends Activity {
    private static Activity mThisActivity = null;

    /**
     * Built once when the class is initialised, with no looper argument, so it handles messages on
     * the looper of the thread that initialised the class.
     */
    private static Handler mMoveActivityHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 連打による多重起動防止
            if (mThisActivity == null) {
                return;
            }

            // 遷移先のActivityを取得
            ActivityInfo currentAct = null;
            try {
                currentAct = mThisActivity.getPackageManager().getActivityInfo(mThisActivity.getComponentName(), PackageManager.GET_META_DATA);
            }
            catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                // Each failure only logs and returns, which leaves this activity open and the
                // static field still set.
                return;
            }

            // メタタグから本筋のActivityクラスを取得
            Class<?> nextActivity = null;
            try {
                String startActivityClassName = currentAct.metaData.getString("start_activity");
                nextActivity = Class.forName(startActivityClassName);
            }
            catch (ClassNotFoundException e) {
                e.printStackTrace();
                return;
            }

            // インテントの作成・設定
            Intent intent = new Intent(mThisActivity.getApplication(), nextActivity);
            // Brings an existing instance of the target activity to the front instead of stacking
            // a new one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            // 本筋Activityの起動
            mThisActivity.startActivity(intent);

            // このActivityは直ちに終了する
            mThisActivity.finish();
            mThisActivity = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mThisActivity = this;

        // 何もない画面で10mS経過後、本当の画面へ遷移
        mMoveActivityHandler.sendEmptyMessageDelayed(0, 10);
    }

}
