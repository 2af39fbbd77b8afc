package jp.co.lorrinia.michi_radi;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;

import java.util.HashSet;
import java.util.Set;

import jp.co.lorrinia.michi_radi.util.AppSettings;
import jp.co.lorrinia.michi_radi.util.LocaleManager;

/**
 * アプリケーションクラス、画面・サービス間で共有する状態を保持する
 */
public class MainApplication extends Application {
    // 位置情報サービスの通知チャンネル
    public static final String CHANNEL_ID = "location_updates";

    public enum GEOFENCE_STATE {NONE, SUCCESS, FAILED}

    private static MainApplication instance;
    // サーバーのステータス応答で更新されるアプリ設定
    public static AppSettings appSettings = new AppSettings();
    // ジオフェンス処理結果（バックグラウンドのタスクが待つ）
    public static volatile GEOFENCE_STATE GEOFENCE_RESULT = GEOFENCE_STATE.NONE;
    // 進入中のジオフェンスのリクエストID
    public static final Set<String> ENTERING_FENCES = new HashSet<>();
    public static MediaPlayer mediaPlayer;
    public static NotificationManager mNotificationManager;
    // 表示中のアクティビティ
    public static Activity mActivity;
    public static String LAST_PLAYED_FILENAME = "";
    // 判定エラー音を最後に鳴らした時刻（ミリ秒）
    public static long ERROR_JUDGE_INFO_PLAYED = 0;

    public static boolean firstBoot = false;
    public static boolean permissionFlag = false;
    public static boolean splashUseLocationFlag = false;
    public static boolean FROM_PERMISSION = false;
    public static boolean FROM_UPDATE_ACTIVITY = false;
    public static boolean UPDATE_FORCED = false;
    public static boolean UPDATE_PROCESSING = false;
    public static boolean SERVICE_STOP_IN_BACKGROUND = false;
    public static boolean SHOW_DEVICE_LOCATION_DIALOG = false;
    public static boolean ON_PLAYED = false;
    public static volatile boolean STOP_NOW = false;
    public static boolean FIRST_SEND_LOCATION = false;
    public static boolean LAST_JUDGE_NONEINFO = false;
    public static volatile boolean REQUEST_LOCATION_UPDATE_DONE = false;

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        LocaleManager.init(getResources().getStringArray(R.array.language_code));
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                mActivity = activity;
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                if (mActivity == activity) {
                    mActivity = null;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    public String getAppVersionName() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
