package jp.co.lorrinia.michi_radi.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Size;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.lorrinia.michi_radi.Constants;
import jp.co.lorrinia.michi_radi.GeofenceErrorMessages;
import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.service.LocationUpdatesService;
import jp.co.lorrinia.michi_radi.util.ConditionMonitor;
import jp.co.lorrinia.michi_radi.util.GeofenceManager;
import jp.co.lorrinia.michi_radi.util.LocaleManager;
import jp.co.lorrinia.michi_radi.util.Log;
import jp.co.lorrinia.michi_radi.util.PermissionManager;
import jp.co.lorrinia.michi_radi.util.PostTask;
import jp.co.lorrinia.michi_radi.util.SoundControl;
import jp.co.lorrinia.michi_radi.util.SoundHistoryManager;
import jp.co.lorrinia.michi_radi.util.Utils;
import jp.co.lorrinia.michi_radi.util.Version;

import org.json.JSONObject;

/**
 * メイン画面クラス、全体制御
 */
@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity
        implements OnCompleteListener<Void>,  //  ジオフェンス処理結果用インタフェースリスナー
        SharedPreferences.OnSharedPreferenceChangeListener,
        PartDialog.ExitDialogListener {  //  ダイアログListener（アプリ強制終了）
    /**
     * Also used as the dialog fragment tag and passed as the caller tag to PermissionManager and
     * WebviewDialog.
     */
    public static final String TAG = "MainActivity";
    /**
     * Keys for the update dialog's title and message; the status-response handlers fill them and
     * ConfirmDialogFragment reads them back from its arguments.
     */
    private static final String KEY_UPDATEDIALOG_MESSAGE = "message";
    private static final String KEY_UPDATEDIALOG_TITLE = "title";
    /**
     * These names are both JSON field names in the server reply and keys in the shared bundle, so
     * runFromResult and ConfirmDialogFragment read back under the same name what the listener
     * stored.
     */
    private static final String KEY_JUDGE_STATUS = "status";
    private static final String KEY_JUDGE_FORCED = "forced";
    private static final String KEY_JUDGE_VERSION = "version";
    private static final String KEY_JUDGE_STORE_URL = "store_url";
    private static final String KEY_JUDGE_RESULT = "result";
    private static final String KEY_JUDGE_FILE = "file";
    private static final String KEY_JUDGE_INTERRUPT = "interrupt";
    private static final String KEY_JUDGE_UNIQUE = "unique";
    private static final String KEY_JUDGE_JINGLE = "jingle";
    /**
     * Compared against the server's "forced" string: with "0" the update dialog gets a Cancel
     * button; with "1" it has only OK and sets MainApplication.UPDATE_FORCED.
     */
    private static final String APP_UPDATE_OFF = "0";
    private static final String APP_UPDATE_FORCED = "1";
    /**
     * The SOUND_* raw resource ids are filled by reflection in attachBaseContext from
     * locale-dependent string resources. Being static, the values persist across activity
     * instances until the next attach, and any field whose lookup is never reached keeps its
     * previous value (0 before the first success).
     */
    private static int SOUND_START;
    private static int SOUND_STOP;
    private static int SOUND_FAIL;
    private static int SOUND_SERVICEOUT;
    private static int SOUND_OUTOFAREA;
    private static final int SOUND_JINGLE = R.raw.jingle;  // ジングル（ピンポーン～）のファイル
    /**
     * A server status of 0 means the service is stopped; any other value is treated as running.
     */
    private static final int STATUS_STOP = 0;  // 運行状況
    private static final String KEY_JUDGE_ANDROID = "android";
    private static final String KEY_JUDGE_SOUNDINFO = "soundInfo";
    private static final String KEY_JUDGE_STATUSINFO = "statusInfo";
    private static final String KEY_JUDGE_UPDATEINFO = "updateInfo";
    /**
     * TIMER_START and TIMER_STOP are the only arguments noneInfoStop acts on; any other value does
     * nothing.
     */
    private static final int TIMER_START = 1;
    /**
     * Milliseconds, used as the Thread.join timeout, so a blocking request waits at most 10 s for
     * its worker thread.
     */
    private static final long WAIT_SEC = 10000; // タイムアウトまでのミリ秒数
    /**
     * SEND_JUDGE_ALL and SEND_JUDGE_STATUS are stored in judgeSendFlag to tell the response
     * handlers whether a reply is a location judgement or a status/update check.
     */
    private static final int SEND_JUDGE_ALL = 1;// 位置判定送信用
    /**
     * Value of the server's jingle field that makes runFromResult play the jingle resource before
     * the file.
     */
    private static final int WITH_JINGLE = 1;
    /**
     * Values stored in the "key_now_fragment" preference; moveFragment, onResume, onNewIntent and
     * onBackPressed compare against them.
     */
    private static final String SETTING_FRAGMENT = "setting_fragment";
    private static final int SEND_JUDGE_STATUS = 2;  // ステータス送信用(アップデート情報取得)
    private static final int TIMER_STOP = 0;  // タイムアウトリセット用
    // 外部から参照する為の公開インスタンス
    public static MainActivity instance;
    // メインスレッド用ハンドラ（圏外タイマー用）
    private static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message inputMessage) {
        }
    };
    private static final String MAIN_FRAGMENT = "main_fragment";
    // 再生成時フラグ（onDestroyでの全終了を抑止）
    private boolean recreateFlag;
    /**
     * Set in soundOn and cleared at the end of the first runFromResult call, so a result of 2 in
     * the first reply after a start plays nothing.
     */
    private boolean ignoreResponse;
    /**
     * Run when the optional update dialog is cancelled. UPDATE_PROCESSING is set just before, so
     * soundSwitchOn goes straight to soundOn instead of checking for updates again. A
     * NullPointerException is caught and logged.
     */
    private final CallbackListener callbackListener = () -> {
        try {
            soundSwitchOn();
        } catch (NullPointerException e) {
            Log.d(TAG, "handleDialogClose: " + e);
        }
    };
    /**
     * Kept so showConfirmDialog can dismiss a dialog that is still showing before creating the
     * next one.
     */
    private DialogFragment confirmDialogFragment;
    // サウンドコントローラ　インスタンス
    private SoundControl soundControl;
    // ServiceConnection（Service関連）
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utils.LOCATION_SERVICE = ((LocationUpdatesService.LocalBinder) service)
                    .getService();
            Utils.BOUND_STATE = true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utils.LOCATION_SERVICE = null;
            Utils.BOUND_STATE = false;
        }
    };
    /**
     * Cleared on every start; its isPlayable answer decides whether a server-chosen file is
     * played, given the interrupt flag, unique id and whether the player is busy.
     */
    private SoundHistoryManager soundHistoryManager;
    /**
     * Started in soundOn and stopped on every switch-off path. Its getCondition value is sent as
     * the cond parameter, and only condition 1 lets distance accumulate in sendLocationToServer.
     */
    private ConditionMonitor conditionMonitor;
    /**
     * Set from the launch intent's auto extra in onCreate, false when the extra is absent.
     */
    public boolean shouldStartAutomatically = false;
    /**
     * Posted with a three-hour delay when the server keeps reporting no information. When it fires
     * it ends the session with the out-of-area sound and clears any further pending posts of
     * itself.
     */
    private final Runnable outOfServiceRoad = () -> {
        noSound = false;
        MainApplication.ON_PLAYED = false;
        soundSwitchOff(SOUND_OUTOFAREA);
        outOfServiceStop();
        Log.d(TAG, "outOfServiceRoad: timer end");
    };
    /**
     * Initialised to 999 in checkAppUpdateGet before the request, so a failed or timed-out request
     * never matches STATUS_STOP. The response listener uses its own local variable of the same
     * name instead.
     */
    private int judgeStatus;
    private GeofenceManager geofenceManager;
    /**
     * Set just before each request and read when a reply arrives, so a reply is interpreted
     * according to the latest request sent.
     */
    private int judgeSendFlag = 0;
    /**
     * The app update fields are overwritten by every parsed reply, whether it came from a status
     * check or a location judgement.
     */
    private String appUpdateVer = "";
    private String appStoreUrl = "";
    private String appUpdateForced = "";
    /**
     * Chooses which DialogFragment class showConfirmDialog builds.
     */
    private enum dialogType {UPDATE, GEOFENCE_DEBUG};

    /**
     * When true, removeCheckTask closes all sound instead of playing a closing sound, and
     * playStartSoundtask skips the start sound. Each consumer resets it to false.
     */
    public boolean noSound = false;
    /**
     * Metres travelled under condition 1 since the last send; reset in soundOn and just before
     * every send.
     */
    private float totalDistance = 0;
    private Location lastLocation = null;  // 前回のlocation
    private MainApplication mainApplication;
    /**
     * Shared across request handling, runFromResult and showConfirmDialog. A successful location
     * reply replaces it with a new Bundle, while status replies and failures add keys to the
     * existing one.
     */
    private Bundle bundle;
    private Fragment nowFragment;  //  表示中のFragment（メイン／設定）
    /**
     * A new PostTask is created for every request.
     */
    private PostTask postTask;  // Postの非同期通信用インスタンス，PostTask内のAsyncTask利用

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // With the recreate extra set, a settings screen is shown below and the full shutdown in
        // onDestroy is suppressed.
        recreateFlag = getIntent().getBooleanExtra("jp.co.lorrinia.MICHI_RADI.recreate", false);
        shouldStartAutomatically = getIntent().getBooleanExtra(
                "jp.co.lorrinia.MICHI_RADI.auto", false);
        // 画面の構築
        setContentView(R.layout.activity_main);
        // インスタンス生成
        mainApplication = MainApplication.getInstance();
        // Only on a fresh creation; when restoring from saved state, the fragment manager restores
        // the previous fragment itself.
        if (savedInstanceState == null) {
            if (!MainApplication.firstBoot && !recreateFlag) {
                // 普通に起動
                moveMainFragment();
            } else {
                // 初回起動または再生成
                recreateFlag = false;
                // Clearing the flag here lets a later onDestroy of this instance run the full
                // shutdown; the flag only stays set when the activity is restored from saved
                // state.
                moveSettingsFragment();
            }
        }
        // SoundControlインスタンスのセット
        if (SoundControl.getInstance() == null) {
            // 未生成時のみ生成する
            new SoundControl(this);
        }
        // The controller is only built when getInstance returns null, so it is shared across
        // activity re-creations; this line reads it back through getInstance.
        soundControl = SoundControl.getInstance();
        // 走行制御系管理クラスの初期化
        soundHistoryManager = new SoundHistoryManager();
        conditionMonitor = new ConditionMonitor();
        // ジオフェンスマネージャー生成
        geofenceManager = new GeofenceManager(this);
        MainActivity.instance = this;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        String oldFragment = Utils.getStringPreference(this, "key_now_fragment");
        // A new intent returns from settings to the main screen; with the main screen showing,
        // nothing changes.
        if (oldFragment.equals(SETTING_FRAGMENT)) {
            moveMainFragment();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
        // 設定値が変更されたことを検知させる
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Paired with the unregister in onStop; onSharedPreferenceChanged does nothing.
        sharedPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume:");
        // 最後に表示されていたFragmentを取得
        String oldFragment = Utils.getStringPreference(this, "key_now_fragment");
        Log.d(TAG, "onResume:  MainApplication.UPDATE_FORCED:" + MainApplication.UPDATE_FORCED);
        Log.d(TAG, "onResume:  MainApplication.UPDATE_PROCESSING:" + MainApplication.UPDATE_PROCESSING);
        // Every branch below only applies when the main screen was last shown.
        if (oldFragment.equalsIgnoreCase(MAIN_FRAGMENT)) {
            Log.d(TAG, "onResume:MAIN_FRAGMENT");
            // Set by showStopServiceDialog when the dialog could not be shown; it is shown now
            // instead, and the rest of resume handling is skipped.
            if (MainApplication.SERVICE_STOP_IN_BACKGROUND) {
                MainApplication.SERVICE_STOP_IN_BACKGROUND = false;
                showStopServiceDialog();
                return;
            }
            // If the session switch preference is on but a permission has been revoked, the app
            // restarts from SplashActivity in a cleared task and the process exits.
            if (Utils.getBooleanPreference(this, "key_sound_onoff")) {
                // 権限がオンか否かの判定
                if (!PermissionManager.checkPermissions(this)) {
                    // アプリを再起動します
                    Intent intent = new Intent(this, SplashActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    finish();
                    startActivity(intent);
                    System.exit(0);
                }
            }
            // 走行制御
            if (MainApplication.UPDATE_FORCED
                    || MainApplication.UPDATE_PROCESSING
                    || MainApplication.FROM_PERMISSION) {
                MainApplication.FROM_PERMISSION = false;
                MainApplication.UPDATE_FORCED = false;
                soundSwitchOn();
            }
       }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

    }


    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Unbind from the service.
        if (Utils.BOUND_STATE) {
            // The flag is cleared here because an explicit unbind does not trigger
            // onServiceDisconnected.
            unbindService(mServiceConnection);
            Utils.BOUND_STATE = false;
        }
        // 設定値が変更されたことを検知させる　解除して終了
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();

    }



    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Unless this instance came from a recreate, stop everything in the background;
        // AllRemoveTask then calls finishAndRemoveTask.
        if (!recreateFlag) {
            // 全終了
            new AllRemoveTask().execute();
        }
        // Activityの終了
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        String oldFragment = Utils.getStringPreference(this, "key_now_fragment");
        if (oldFragment.equals(SETTING_FRAGMENT)) {
            moveMainFragment();
        } else {
            // ホーム画面へ
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // On the main screen, back goes to the home screen instead of finishing, so the
            // session keeps running.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The locale-wrapped context is attached first so the getString calls below resolve in the
        // chosen language.
        super.attachBaseContext(LocaleManager.attachBaseContext(newBase));
        try {
            // ここで可変の場合はLocaleごとにXMLを用意する！
            SOUND_START = R.raw.class.getField(getString(R.string.SOUND_START)).getInt(null);
            SOUND_STOP = R.raw.class.getField(getString(R.string.SOUND_STOP)).getInt(null);
            SOUND_FAIL = R.raw.class.getField(getString(R.string.SOUND_FAIL)).getInt(null);
            SOUND_SERVICEOUT = R.raw.class.getField(getString(R.string.SOUND_SERVICEOUT)).getInt(null);
            SOUND_OUTOFAREA = R.raw.class.getField(getString(R.string.SOUND_OUTOFAREA)).getInt(null);

        } catch (IllegalAccessException | NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    // 位置情報設定ダイアログの結果
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: requestCode:" + requestCode + ",resultCode:" + resultCode);
        // Handles every request code the same way, as the answer to the device location settings
        // dialog.
        MainApplication.SHOW_DEVICE_LOCATION_DIALOG = false;
        if (resultCode == Activity.RESULT_OK) {
            // 0 lets the waiting checkDeviceLocationSetting task go on to add geofences and
            // request updates.
            Utils.LOCATION_SERVICE.DEVICE_LOCATION_SWITCH = 0;
        } else {
            MainApplication.mActivity = this;
            // On refusal the session is stopped with noSound set, so no closing sound plays.
            // soundSwitchOff sets STOP_NOW, which makes the polling task return at its next step.
            Utils.LOCATION_SERVICE.DEVICE_LOCATION_SWITCH = 2;
            noSound = true;
            soundSwitchOff();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    // (画面遷移メソッド)
    protected void moveMainFragment() {
        // for recreate
        Utils.setPreference(this, "key_now_fragment", MAIN_FRAGMENT);
        // The preference is written first because moveFragment reads it back to decide which
        // fragment to build.
        moveFragment();
    }
    protected void moveSettingsFragment() {
        // サウンドのクローズ
        try {
            // Settings can change sound options, so the current sound is closed first; any failure
            // is ignored.
            soundControl.close();
        } catch (Exception e) {
            // nop
        }
        // for recreate
        Utils.setPreference(this, "key_now_fragment", SETTING_FRAGMENT);
        moveFragment();
    }
    // Fragment切り替え処理
    private void moveFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Each switch is added to the back stack.
        fragmentTransaction.addToBackStack(null);
        // for recreate
        String oldFragment = Utils.getStringPreference(this, "key_now_fragment");
        // If the preference holds neither value, nowFragment keeps its previous instance.
        if (oldFragment.equals(MAIN_FRAGMENT)) {
            nowFragment = MainFragment.newInstance();
        } else if (oldFragment.equals(SETTING_FRAGMENT)) {
            nowFragment = SettingsFragment.newInstance();
        }
        fragmentTransaction.replace(R.id.container, nowFragment);
        fragmentTransaction.commit();
    }
    /* 以下 (サウンドコントロール系)*/
    public void soundSwitchOn() {
        Log.d(TAG, "soundSwitchOn: ");
        // アップデート確認済みなら再生開始、未確認なら確認する
        if (MainApplication.UPDATE_PROCESSING) {
            MainApplication.UPDATE_PROCESSING = false;
            soundOn();
        } else {
            Log.d(TAG, "soundSwitchOn: checkAppUpdate");
            checkAppUpdate();
        }
    }
    private void soundOn() {
        Log.d(TAG, "soundOn: ");
        // 累積値を初期化
        totalDistance = 0;
        lastLocation = null;
        // The first reply after this start is used only for its status and result, not for playing
        // a file.
        ignoreResponse = true;
        // Cancels an out-of-area timer still pending from the previous session.
        if (MainApplication.LAST_JUDGE_NONEINFO) {
            outOfServiceStop();
            MainApplication.LAST_JUDGE_NONEINFO = false;
        }
        // 権限確認
        if (!PermissionManager.checkPermissions(this)) {
            // The permission result comes back through onRequestPermissionsResult, which calls
            // soundOn again only when every permission was granted.
            PermissionManager.requestPermissions(TAG, this);
        } else {
            geofenceManager.geofenceOn();
            // 再生履歴を初期化
            soundHistoryManager.clear();
            // 走行条件の監視を開始
            conditionMonitor.startMonitoring();
            Intent intent = new Intent(getApplicationContext(), LocationUpdatesService.class);
            // Binding completes asynchronously; StartTask polls BOUND_STATE until
            // onServiceConnected has run.
            bindService(intent, mServiceConnection, BIND_AUTO_CREATE);
            new StartTask().execute();
            // start用完了
            MainApplication.ON_PLAYED = true;
        }
    }
    public void soundSwitchOff() {
        // Default stop: no-delay flag true and the ordinary stop sound.
        soundSwitchOff(true, SOUND_STOP);
    }
    private void soundSwitchOff(boolean isNoDelay) {
        soundSwitchOff(isNoDelay, SOUND_STOP);
    }
    private void soundSwitchOff(int sound) {
        soundSwitchOff(true, sound);
    }
    private void soundSwitchOff(boolean isNoDelay, int playingSound) {
        // 停止要求
        MainApplication.STOP_NOW = true;
        // 走行条件を監視停止
        conditionMonitor.stopMonitoring();
        // All teardown steps share one try, so a failure skips the remaining steps in the block,
        // but removeCheckTask is still started.
        try {
            noneInfoStop(TIMER_STOP);
            if (Utils.LOCATION_SERVICE != null) {
                Utils.LOCATION_SERVICE.removeLocationUpdates();
            }
            // Reset to NONE so removeCheckTask keeps polling until something sets GEOFENCE_RESULT
            // to another state.
            MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.NONE;
            MainApplication.ENTERING_FENCES.clear();
            geofenceManager.removeGeofences();
        } catch (Exception e) { /* nop */ }
        new removeCheckTask(playingSound).execute();
    }
    private void soundSwitchOffByServiceOut() {
        // Used when the status check reports a stopped service. Unlike soundSwitchOff, it does not
        // remove location updates or geofences and closes with the service-out sound directly.
        showStopServiceDialog();
        // 動作の完全な終了＆ステータスのオフを設定します
        noneInfoStop(TIMER_STOP);
        // 先に固定であらかじめ止めておく
        noSound = false;
        soundControl.closeSound(SOUND_SERVICEOUT);
        MainApplication.ON_PLAYED = false;
        MainFragment.newInstance().setSwitchOff(getApplicationContext());
    }

    private void runFromResult() {
        // Result codes handled: 2 may play a file, 1 only marks online, 0 means no information,
        // and -1 is a failed judgement. The failure paths store -1 together with status 1.
        int result = bundle.getInt(KEY_JUDGE_RESULT);
        // 初回送信フラグの判定
        if (MainApplication.FIRST_SEND_LOCATION) {
            MainApplication.FIRST_SEND_LOCATION = false;
            if (result == -1) {
                Log.d(TAG, "runFromResult: first sending location : ignored");
                return;
            }
        }
        // ステータスが送信された場合の処理の振り分け
        if (bundle.getInt(KEY_JUDGE_STATUS) == STATUS_STOP) {
            stoppedService();  // サービス停止
            return;  // 後処理は不要
        } else {  // 起動中ステータス
            // Conditionの更新
            if (result == 0) {
                conditionMonitor.updateOnline(false);
            } else if (result == 2
                    || result == 1) {
                conditionMonitor.updateOnline(true);
            }
        }
        if (result == 2) {
            // File playback also needs ignoreResponse to be false, so a 2 in the first reply after
            // start is skipped.
            if (!ignoreResponse) {
                String file = bundle.getString(KEY_JUDGE_FILE);
                int interrupt = bundle.getInt(KEY_JUDGE_INTERRUPT);
                String unique = bundle.getString(KEY_JUDGE_UNIQUE);
                int jingle = bundle.getInt(KEY_JUDGE_JINGLE);
                // Whether the player is busy is passed to the history manager together with the
                // interrupt flag.
                boolean isPlaying = (MainApplication.mediaPlayer != null
                        && MainApplication.mediaPlayer.isPlaying());
                if (soundHistoryManager.isPlayable(file, interrupt, unique, isPlaying)) {
                    MainApplication.LAST_PLAYED_FILENAME = file;
                    if (jingle == WITH_JINGLE) {
                        // The jingle resource id comes first in the list, so it plays before the
                        // server file.
                        playSound(R.raw.jingle, file);
                    } else {
                        playSound(file);
                    }
                }
            }
        } else if (result == 0) {
            // 検知なし -->　タイマースタート
            if (!MainApplication.LAST_JUDGE_NONEINFO) {
                MainApplication.LAST_JUDGE_NONEINFO = true;
                // 圏外停止タイマー作動
                noneInfoStop(TIMER_START);
            }
        } else if (result == -1) {
            // 判定エラー → 異常を知らせる音を鳴らす
            // 前回の再生から5分以上経過している場合のみ鳴らす
            long now = System.currentTimeMillis();
            Log.d(TAG, "runFromResult: result : " + result
                    + ", played before:" + (now - MainApplication.ERROR_JUDGE_INFO_PLAYED)+ " >=300000");
            // At most one failure sound per 300000 ms (five minutes): an error 120000 ms after the
            // last sound is silent, while one 300000 ms after it plays and becomes the new
            // reference time.
            if ((now - MainApplication.ERROR_JUDGE_INFO_PLAYED) >= 300000L) {
                MainApplication.ERROR_JUDGE_INFO_PLAYED = now;
                playSound(SOUND_FAIL);
                Log.d(TAG, "runFromResult: result fail played sound");
            }
        }
        // 受信時,初回の無視実装
        if (ignoreResponse) {
            ignoreResponse = false;
        }
        // 検知ありなら圏外停止タイマーを解除
        if (MainApplication.LAST_JUDGE_NONEINFO && (result == 2 ||
                result == 1)) {
            MainApplication.LAST_JUDGE_NONEINFO = false;
            noneInfoStop(TIMER_STOP);
        }
    }

    // Receive the permissions request result
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull @Size(min = 1) String[] permissions,
                                           @NonNull @Size(min = 1) int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Only request code 34 is handled here; other codes are ignored.
        if (requestCode == 34) {
            // An empty result means the request was interrupted; nothing is started or reset.
            if (grantResults.length <= 0) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.");
            } else if (Arrays.stream(grantResults).allMatch(
                    grantResult -> grantResult == PackageManager.PERMISSION_GRANTED)) {
                // Permission granted.
                Log.d(TAG, "onRequestPermissionsResult: permission granted");
                soundOn();
            } else {
                // Permission denied.
                if (Arrays.stream(permissions).anyMatch(
                        permission -> shouldShowRequestPermissionRationale(permission))) {
                    PermissionManager.showNeedPermission(this, TAG);
                } else  {
                    PermissionManager.showPermissionDenied(this, this);
                }
                // ジオフェンスの保留状態をリセットしておく
                geofenceManager.mPendingGeofenceTask = GeofenceManager.PendingGeofenceTask.NONE;
            }
        }
    }

    // Handle results
    @Override
    public void onComplete(@NonNull Task<Void> task) {
        // The same callback receives both add and remove results, so a success flips the stored
        // flag instead of setting it.
        geofenceManager.mPendingGeofenceTask = GeofenceManager.PendingGeofenceTask.NONE;
        if (task.isSuccessful()) {
            // With alternating add and remove calls, the stored value follows the real state:
            // false, then true after a successful add, then false after a successful remove.
            updateGeofencesAdded(!getGeofencesAdded());
        } else {
            // ジオフェンスは作られなかった→エラーをログ出力
            String errorMessage = GeofenceErrorMessages.getErrorString(this, task.getException());
            Log.w(TAG, errorMessage);
        }
    }

    // Util method, see above
    private boolean getGeofencesAdded() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "jp.co.lorrinia.MICHI_RADI.GEOFENCES_ADDED_KEY", false);
    }

    // Util method, see above
    private void updateGeofencesAdded(boolean added) {
        PreferenceManager.getDefaultSharedPreferences(this)
                .edit()
                .putBoolean("jp.co.lorrinia.MICHI_RADI.GEOFENCES_ADDED_KEY", added)
                .apply();
    }


    // サービス停止のダイアログ表示
    private void showStopServiceDialog() {
        try {
            // If showing fails, the flag makes onResume show the dialog later.
            WebviewDialog.showLinkPage(getString(R.string.WEBVIEW_SERVICEOUT_URL), R.string.webview_title_serviceout, TAG);
        } catch (Exception e) {
            MainApplication.SERVICE_STOP_IN_BACKGROUND = true;
        }
    }
    // 以下 (サーバー判定ロジック系)
    // スレッドで実行
    @SuppressWarnings("unused")
    private void checkAppUpdateGet() {
        Log.d(TAG, "checkAppUpdateGet");
        // Version比較→最新バージョンの取得→誘導の表示を行う
        // 現在のバージョン名を取得
        appUpdateVer = mainApplication.getAppVersionName();
        // If the request fails or times out, this value leaves the check below on the start
        // branch.
        judgeStatus = 999; // 停止状態以外で初期化
        // 別スレッドを定義
        Thread thread = new Thread(() -> {
                try {
                    Log.d(TAG, "update_app_info:" + Constants.JUDGE_URL);
                    // ステータス取得用URL定義
                    String sendUrl = Constants.JUDGE_URL + "?mode=status";
                    // サーバへ問い合わせ・状態の取得
                    String line = Utils.getDataFromUrl(sendUrl);
                    if (line != null) {
                        JSONObject rspjson = new JSONObject(line);
                        JSONObject update_info = rspjson.getJSONObject(KEY_JUDGE_UPDATEINFO);
                        JSONObject android_info = update_info.getJSONObject(KEY_JUDGE_ANDROID);
                        appUpdateForced = android_info.getString(KEY_JUDGE_FORCED);
                        appUpdateVer = android_info.getString(KEY_JUDGE_VERSION);
                        appStoreUrl = android_info.getString(KEY_JUDGE_STORE_URL);
                        JSONObject status_info = rspjson.getJSONObject(KEY_JUDGE_STATUSINFO);
                        judgeStatus = status_info.getInt(KEY_JUDGE_STATUS);
                        if(bundle == null){
                            bundle = new Bundle();
                        }
                        //Bundle に詰め込む
                        bundle.putString(KEY_JUDGE_FORCED, appUpdateForced);
                        bundle.putString(KEY_JUDGE_VERSION, appUpdateVer);
                        bundle.putString(KEY_JUDGE_STORE_URL, appStoreUrl);
                        // The dialog text depends on the forced flag; other values of the flag
                        // fall into the non-forced text.
                        if (appUpdateForced.equals(APP_UPDATE_FORCED)) {
                            bundle.putString(KEY_UPDATEDIALOG_TITLE, getString(R.string.app_update_forced_title));
                            bundle.putString(KEY_UPDATEDIALOG_MESSAGE, getString(R.string.app_update_forced_message));
                        } else {
                            bundle.putString(KEY_UPDATEDIALOG_TITLE, getString(R.string.app_update_title));
                            bundle.putString(KEY_UPDATEDIALOG_MESSAGE, getString(R.string.app_update_message));
                        }
                        //ログ出力
                        Log.d(TAG, "file:" + rspjson);
                    }
                } catch (Exception e) {
                    // On any failure the main switch is made clickable again; the fields keep
                    // their earlier values.
                    Log.d(TAG, "error:" + e.getMessage());
                    // アクティビティの再生ロックを解除
                    MainFragment.soundOnoffSwitch.setClickable(true);
                }
        });
        thread.start();
        try {
            // If the thread is still running after the timeout, the checks below use the values
            // set before the request. appUpdateVer then still holds the current version, so the
            // comparison returns 0, judgeStatus is 999, and playback starts.
            thread.join(WAIT_SEC);
        } catch (Exception e) {
            Log.d(TAG, "error:" + e.getMessage());
            MainFragment.soundOnoffSwitch.setClickable(true);
        }
        Log.d(TAG, "key_version_name:" + mainApplication.getAppVersionName() + " , appUpdateVer:" + appUpdateVer);
        // 最新バージョン
        Version latestVersion = new Version(appUpdateVer);
        // 現在のバージョン
        Version currentVersion = new Version(mainApplication.getAppVersionName());
        // バージョン比較
        Log.d(TAG, "version compare result:" + latestVersion.compareTo(currentVersion) + " , " + (latestVersion.compareTo(currentVersion) > 0));
        // A newer version takes priority over a stopped status here.
        if (latestVersion.compareTo(currentVersion) > 0) {
            Log.d(TAG, "checkAppUpdateGet: need update open dialog");
            // アップデートダイアログを表示
            showConfirmDialog(dialogType.UPDATE);
        } else if (judgeStatus == STATUS_STOP) {
            // ステータス判定、NGなら勝手にSwitchOff
            Log.d(TAG, "checkAppUpdateGet: out of service, switchoff");
            soundSwitchOffByServiceOut();
        } else {
            Log.d(TAG, "checkAppUpdateGet: soundSwitchOn");
            // サービス提供状況の判定結果がONなら再生を開始
            MainApplication.UPDATE_PROCESSING = true;
            soundSwitchOn();
        }
    }

    // ステータス・アップデート情報の取得 (Post)
    private void checkAppUpdate() {
        Log.d(TAG, "checkAppUpdatePost");
        // ステータスの要求送信
        judgeSendFlag = SEND_JUDGE_STATUS;
        this.postTask = new PostTask(Constants.JUDGE_URL);
        this.postTask.setListener(createListener());
        this.postTask.execute("mode=status");
    }
    // 走行状態の判定
    public void sendLocationToServer(Location location) {
        Log.d(TAG, "sendLocationToServer");
        if (location != null) {
            // Every location goes to the condition monitor, even ones that are not sent.
            conditionMonitor.notifyLocation(location);
            if (lastLocation == null) {
                // nop
            } else {
                // 走行中なら累積距離に加算し、通知距離未満なら送信せず終了
                if (conditionMonitor.getCondition() == 1) {
                    float[] result = new float[3];
                    // result[0] receives the distance in metres.
                    Location.distanceBetween(
                            lastLocation.getLatitude(), lastLocation.getLongitude(),
                            location.getLatitude(), location.getLongitude(),
                            result);
                    // 走行時のみ加算
                    totalDistance += result[0];
                }
                // The send happens once the total reaches the notify distance. For example, with
                // 500 and steps of 200 m, the third step gives 600 and sends. The very first
                // location always sends, because lastLocation is null.
                if (MainApplication.appSettings.getDrivingNotifyDistance() > totalDistance) {
                    lastLocation = location;
                    return;
                }
            }
            // 直前の値を更新
            lastLocation = location;
        } else {
            // 位置がない場合は前回の値を使う
            if (lastLocation == null) {
                return;
            } else {
                // A null location resends the last known position immediately, bypassing the
                // distance threshold; with no earlier position nothing is sent.
                location = lastLocation;
            }
        }
        // Reset before sending, so the next threshold is measured from this send.
        totalDistance = 0;
        String urlParam = setUrlAliasForLocationJudge(location);
        Log.d(TAG, "sendLocationToServer: urlPath:" + urlParam);
        // Marks the next reply as a location judgement for createListener.
        judgeSendFlag = SEND_JUDGE_ALL;
        // A failed answer adds its status and result to the bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        this.postTask = new PostTask(Constants.JUDGE_URL);
        this.postTask.setListener(createListener());
        this.postTask.execute(urlParam);
    }
    // 走行状態の判定 (Get)
    public void sendLocationToServerGet(Location location) {
        // Blocking variant: the calling thread waits up to WAIT_SEC. This method does not set
        // judgeSendFlag, so its error branches follow the value left by the last
        // sendLocationToServer or checkAppUpdate call.
        String urlPath = Constants.JUDGE_URL + "?" +
                setUrlAliasForLocationJudge(location);
        Log.d(TAG, "sendLocationToServer: urlPath:" + urlPath);
        if (bundle == null) {
            bundle = new Bundle();
        }
        // 別スレッドを定義
        Thread thread = new Thread(() -> {
                try {
                    Log.d(TAG, "sendLocationToServer:" + urlPath);
                    // サーバへ問い合わせ・状態の取得
                    String line = Utils.getDataFromUrl(urlPath);
                    if (line != null) {
                        Log.d(TAG, "CONN OK Response: " + line);
                        JSONObject rspjson = new JSONObject(line);
                        JSONObject update_info = rspjson.getJSONObject(KEY_JUDGE_UPDATEINFO);
                        JSONObject android_info = update_info.getJSONObject(KEY_JUDGE_ANDROID);
                        appUpdateForced = android_info.getString(KEY_JUDGE_FORCED);
                        appUpdateVer = android_info.getString(KEY_JUDGE_VERSION);
                        appStoreUrl = android_info.getString(KEY_JUDGE_STORE_URL);
                        JSONObject status_info = rspjson.getJSONObject(KEY_JUDGE_STATUSINFO);
                        int judgeStatus = status_info.getInt(KEY_JUDGE_STATUS);
                        JSONObject sound_info = rspjson.getJSONObject(KEY_JUDGE_SOUNDINFO);
                        int result = sound_info.getInt(KEY_JUDGE_RESULT);
                        String file = sound_info.getString(KEY_JUDGE_FILE);
                        int interrupt = sound_info.getInt(KEY_JUDGE_INTERRUPT);
                        String unique = sound_info.getString(KEY_JUDGE_UNIQUE);
                        int jingle = sound_info.getInt(KEY_JUDGE_JINGLE);
                        // Bundle に詰め込む
                        bundle = new Bundle();
                        bundle.putInt(KEY_JUDGE_STATUS, judgeStatus);
                        bundle.putInt(KEY_JUDGE_RESULT, result);
                        bundle.putString(KEY_JUDGE_FILE, file);
                        bundle.putInt(KEY_JUDGE_INTERRUPT, interrupt);
                        bundle.putString(KEY_JUDGE_UNIQUE, unique);
                        bundle.putInt(KEY_JUDGE_JINGLE, jingle);
                        //ログ出力
                        Log.d(TAG, "to play sound file:" + file);
                    } else {
                        Log.d(TAG, "httpd Connection response error ");
                        // On a null reply a location judgement is turned into a failed result; a
                        // status check plays the failure sound and unlocks the switch.
                        if (judgeSendFlag == SEND_JUDGE_ALL) {
                            bundle.putInt(KEY_JUDGE_STATUS, 1);
                            bundle.putInt(KEY_JUDGE_RESULT, -1);
                            runFromResult();  // 処理の振り分け
                        } else if (judgeSendFlag == SEND_JUDGE_STATUS) {
                            playSound(SOUND_FAIL);
                            // 再生ロックを解除
                            MainFragment.soundOnoffSwitch.setClickable(true);
                        }
                    }
                } catch (Exception e) {
                    //例外　処理を再開
                    Log.d(TAG, "error:" + e.getMessage());
                    if (judgeSendFlag == SEND_JUDGE_ALL) {
                        bundle.putInt(KEY_JUDGE_STATUS, 1);
                        bundle.putInt(KEY_JUDGE_RESULT, -1);
                        runFromResult();  // 処理の振り分け
                    } else if (judgeSendFlag == SEND_JUDGE_STATUS) {
                        playSound(SOUND_FAIL);
                        // 再生ロックを解除
                        MainFragment.soundOnoffSwitch.setClickable(true);
                    }
                }
        });
        thread.start();
        try {
            thread.join(WAIT_SEC);
        } catch (Exception e) {
            Log.d(TAG, "error:" + e.getMessage());
            if (judgeSendFlag == SEND_JUDGE_ALL) {
                bundle.putInt(KEY_JUDGE_STATUS, 1);
                bundle.putInt(KEY_JUDGE_RESULT, -1);
                runFromResult();
            } else if (judgeSendFlag == SEND_JUDGE_STATUS) {
                playSound(SOUND_FAIL);
                MainFragment.soundOnoffSwitch.setClickable(true);
            }
        }
        // アップデートチェックは無し
        runFromResult();  // Post同様の処理
    }
    // 位置判定用の送信パラメータ生成
    private String setUrlAliasForLocationJudge(Location location) {
        // 送信　→アイテム名の定義
        Context context = getApplicationContext();
        StringBuilder builder = new StringBuilder();
        try {
            // Builds a query like mode=run&id=…&lat=35.0&lon=139.0&ptrn=1&branch=1&lang=1&cond=1;
            // lang is the locale list index plus one, and branch is 1 when the branch-road
            // preference is on.
            builder.append("mode=run");
            builder.append("&id=");
            builder.append(URLEncoder.encode(Utils.getStringPreference(context, "UUID"), "UTF-8"));
            builder.append("&lat=");
            builder.append(location.getLatitude());
            builder.append("&lon=");
            builder.append(location.getLongitude());
            builder.append("&ptrn=1");
            builder.append("&branch=");
            builder.append(Utils.getBooleanPreference(context,
                    "key_usage_branch_road_information") ? 1 : 0);
            builder.append("&lang=");
            builder.append(LocaleManager.getLanguageListNum(context) + 1);
            builder.append("&cond=");
            builder.append(conditionMonitor.getCondition());

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return builder.toString();
    }
    // PostTaskの応答処理
    private PostTask.Listener createListener() {
        // The reply is handled according to judgeSendFlag. The updateInfo and statusInfo objects
        // are required in both cases; a missing one throws and takes the failure branch at the
        // end.
        return response -> {
            try {
                if (response != null) {
                    JSONObject rspjson = new JSONObject(response);
                    JSONObject update_info = rspjson.getJSONObject(KEY_JUDGE_UPDATEINFO);
                    JSONObject android_info = update_info.getJSONObject(KEY_JUDGE_ANDROID);
                    appUpdateForced = android_info.getString(KEY_JUDGE_FORCED);
                    appUpdateVer = android_info.getString(KEY_JUDGE_VERSION);
                    appStoreUrl = android_info.getString(KEY_JUDGE_STORE_URL);
                    JSONObject status_info = rspjson.getJSONObject(KEY_JUDGE_STATUSINFO);
                    int judgeStatus = status_info.getInt(KEY_JUDGE_STATUS);
                    if (judgeSendFlag == SEND_JUDGE_ALL) {
                        JSONObject sound_info = rspjson.getJSONObject(KEY_JUDGE_SOUNDINFO);
                        int result = sound_info.getInt(KEY_JUDGE_RESULT);
                        String file = sound_info.getString(KEY_JUDGE_FILE);
                        // Optional fields default to interrupt 1, unique "" and jingle 0 when the
                        // reply omits them.
                        int interrupt = sound_info.has(KEY_JUDGE_INTERRUPT) ? sound_info.getInt(KEY_JUDGE_INTERRUPT) : 1;
                        String unique = sound_info.has(KEY_JUDGE_UNIQUE) ? sound_info.getString(KEY_JUDGE_UNIQUE) : "";
                        int jingle = sound_info.has(KEY_JUDGE_JINGLE) ? sound_info.getInt(KEY_JUDGE_JINGLE) : 0;

                        // Bundle に詰め込む
                        bundle = new Bundle();
                        bundle.putInt(KEY_JUDGE_STATUS, judgeStatus);
                        bundle.putInt(KEY_JUDGE_RESULT, result);
                        bundle.putString(KEY_JUDGE_FILE, file);
                        bundle.putInt(KEY_JUDGE_INTERRUPT, interrupt);
                        bundle.putString(KEY_JUDGE_UNIQUE, unique);
                        bundle.putInt(KEY_JUDGE_JINGLE, jingle);
                        //ログ出力
                        Log.d(TAG, "post response file:" + response);
                        // ファイル再生呼び出し
                        runFromResult();
                    } else if (judgeSendFlag == SEND_JUDGE_STATUS) {

                        // Status replies add to the existing bundle, which showConfirmDialog then
                        // passes as the dialog arguments.
                        if(bundle == null){
                            bundle = new Bundle();
                        }
                        //Bundle に詰め込む
                        bundle.putString(KEY_JUDGE_FORCED, appUpdateForced);
                        bundle.putString(KEY_JUDGE_VERSION, appUpdateVer);
                        bundle.putString(KEY_JUDGE_STORE_URL, appStoreUrl);
                        bundle.putInt(KEY_JUDGE_STATUS, judgeStatus);
                        //更新用ダイアログのセット
                        if (appUpdateForced.equals(APP_UPDATE_FORCED)) {
                            bundle.putString(KEY_UPDATEDIALOG_TITLE, getString(R.string.app_update_forced_title));
                            bundle.putString(KEY_UPDATEDIALOG_MESSAGE, getString(R.string.app_update_forced_message));
                        } else {
                            bundle.putString(KEY_UPDATEDIALOG_TITLE, getString(R.string.app_update_title));
                            bundle.putString(KEY_UPDATEDIALOG_MESSAGE, getString(R.string.app_update_message));
                        }
                        Log.d(TAG, "key_version_name:" + mainApplication.getAppVersionName() + " , appUpdateVer:" + appUpdateVer);
                        // 最新バージョン
                        Version latestVersion = new Version(appUpdateVer);
                        // 現在のバージョン
                        Version currentVersion = new Version(mainApplication.getAppVersionName());
                        // バージョン比較
                        Log.d(TAG, "version compare result:" + latestVersion.compareTo(currentVersion) + " , " + (latestVersion.compareTo(currentVersion) > 0));
                        //オプション設定の更新
                        JSONObject jsonAppSettings = rspjson.getJSONObject("appSetting");
                        MainApplication.appSettings.setJsonAsAppSetting(jsonAppSettings);
                        // Decision order: a stopped status wins, then a newer version shows the
                        // update dialog, and otherwise the second pass of soundSwitchOn starts
                        // playback.
                        if (judgeStatus == STATUS_STOP) {
                            stoppedService();
                        } else if (latestVersion.compareTo(currentVersion) > 0) {  // バージョンが異なる場合
                            // アップデートダイアログを表示
                            showConfirmDialog(dialogType.UPDATE);
                        } else {
                            // 再生開始
                            MainApplication.UPDATE_PROCESSING = true;
                            soundSwitchOn();
                        }
                    }
                } else {
                    // A null reply to a location request becomes result -1 with status 1, so
                    // runFromResult goes to the throttled failure sound.
                    if (judgeSendFlag == SEND_JUDGE_ALL) {
                        bundle.putInt(KEY_JUDGE_STATUS, 1);
                        bundle.putInt(KEY_JUDGE_RESULT, -1);
                        runFromResult();  // 処理の振り分け
                    } else if (judgeSendFlag == SEND_JUDGE_STATUS) {
                        playSound(SOUND_FAIL);
                        //再生ロックを解除
                        MainFragment.soundOnoffSwitch.setClickable(true);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "error:" + e.getMessage());
                // Any exception during parsing is handled like a null reply.
                if (judgeSendFlag == SEND_JUDGE_ALL) {
                    bundle.putInt(KEY_JUDGE_STATUS, 1);
                    bundle.putInt(KEY_JUDGE_RESULT, -1);
                    runFromResult();
                } else if (judgeSendFlag == SEND_JUDGE_STATUS) {
                    playSound(SOUND_FAIL);
                    //再生ロックを解除
                    MainFragment.soundOnoffSwitch.setClickable(true);
                }
            }
        };
    }
    /* 以下 (サウンド制御系)*/
    private void startSoundControl(List<String> soundList) {
        // Each list entry is either a raw resource id as decimal text or a full server URL, and
        // they are passed to the controller in order.
        SoundControl.getInstance().start(soundList);
    }
    // ファイルの再生
    private void playSound(int prefix, String filename) {
        // Two entries: for example, the jingle id as text followed by SERVER_HOSTNAME joined with
        // the file name returned by the server.
        List<String> sounds = new ArrayList<>();
        sounds.add(String.valueOf(prefix));
        sounds.add(Constants.SERVER_HOSTNAME + filename);
        startSoundControl(sounds);
    }
    private void playSound(String filename) {
        List<String> sounds = new ArrayList<>();
        sounds.add(Constants.SERVER_HOSTNAME + filename);
        startSoundControl(sounds);
    }
    private void playSound(int prefix) {
        List<String> sounds = new ArrayList<>();
        sounds.add(String.valueOf(prefix));
        startSoundControl(sounds);
    }
    private void playStartSound() {
        playSound(SOUND_START);
    }

    public int getSoundFail() {
        return SOUND_FAIL;
    }

    /* タイマーの開始・ストップ */
    private void outOfServiceStart() {
        // 各種タイマー用
        Log.d(TAG, "outOfServiceStart: timer start");
        Log.d(TAG, "handler hash is " + handler.hashCode() +
                "; outOfServiceRoad hash is " + this.outOfServiceRoad.hashCode());
        // 3時間後に圏外停止
        handler.postDelayed(outOfServiceRoad, 10800000L);
    }
    private void outOfServiceStop() {
        // 各種タイマー用
        Log.d(TAG, "outOfServiceStop: timer stop");
        Log.d(TAG, "handler hash is " + handler.hashCode() +
                "; outOfServiceRoad hash is " + this.outOfServiceRoad.hashCode());
        // Removes every pending post of this Runnable instance from the shared handler.
        handler.removeCallbacks(this.outOfServiceRoad);
    }
    private void noneInfoStop(int timerId) {
    /* タイマーの開始・ストップ */
        if (timerId == TIMER_START) {
            outOfServiceStart();
        } else if (timerId == TIMER_STOP) {
            outOfServiceStop();
        }
    }
    /**
     * Ends the session with the out-of-area sound, as the timer does; the closing sound plays
     * because noSound is cleared.
     */
    public void outOfServiceGeofence() {
        noSound = false;
        MainApplication.ON_PLAYED = false;
        soundSwitchOff(SOUND_OUTOFAREA);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // メソッド中身は空
    }
    /**
     * Shows the service-stopped page and ends the session with the service-out sound.
     */
    private void stoppedService() {
        // サービス停止の表示
        showStopServiceDialog();
        // 先に固定であらかじめ止めておく
        noSound = false;
        soundSwitchOff(SOUND_SERVICEOUT);
    }
    // PartDialogからのコールバック
    @Override
    public void onDialogPositiveClick() {
        // The positive choice in PartDialog runs the full shutdown and removes the task.
        new AllRemoveTask().execute();
    }
    // dialogのリスナー
    @Override
    public void onDialogNegativeClick() {
        // 処理なし
    }
    private void showConfirmDialog(dialogType type) {
        Log.d(TAG, "showConfirmDialog");
        //既に表示されているなら破棄
        if (confirmDialogFragment != null && confirmDialogFragment.isAdded()) {
            confirmDialogFragment.dismiss();
        }
        switch (type) {
            case UPDATE:
                confirmDialogFragment = new ConfirmDialogFragment();
                break;
            case GEOFENCE_DEBUG:
                confirmDialogFragment = new GeofenceDialogFragment();
                break;
        }
        // The shared bundle becomes the dialog's arguments, so the keys stored by the status
        // handler are what the dialog reads.
        confirmDialogFragment.setArguments(bundle);
        // 戻るボタンでのキャンセルを無効化
        confirmDialogFragment.setCancelable(false);
        try {
            confirmDialogFragment.show(getSupportFragmentManager(), TAG);
        } catch (Exception e) {
            Log.d(TAG, "error:" + e.getMessage());
        }
        Log.d(TAG, "show");
    }
    /** ダイアログクローズ時のコールバック **/
    protected interface CallbackListener {
        void handleDialogClose();
    }
    /** 全処理終了用のAsyncTask **/
    protected class AllRemoveTask extends AsyncTask<Void, Void, Long> {
        @Override
        protected Long doInBackground(Void... params) {
            // 走行条件の監視を停止
            try {
                conditionMonitor.stopMonitoring();
            } catch (Exception e) { e.printStackTrace(); }
            //動作の完全な終了＆ステータスのオフ
            noneInfoStop(TIMER_STOP);
            // リクエストストップ
            try {
                if (Utils.LOCATION_SERVICE != null) {
                    Utils.LOCATION_SERVICE.removeLocationUpdates();
                }
            } catch (Exception e) { e.printStackTrace(); }
            // ジオフェンスの終了
            try {
                geofenceManager.removeGeofences();
            } catch (Exception e) { e.printStackTrace(); }
            // サウンドのクローズ
            try {
                soundControl.close();
            } catch (Exception e) { e.printStackTrace(); }
            // 通知のクローズ
            try {
                if (MainApplication.mNotificationManager != null) {
                    MainApplication.mNotificationManager.cancelAll();
                }
            } catch (Exception e) { e.printStackTrace(); }
            // Cleared so a later start waits again for a new location update request.
            MainApplication.REQUEST_LOCATION_UPDATE_DONE = false;
            return null;
        }
        @Override
        protected void onPostExecute(Long unused) {
            finishAndRemoveTask();
        }
    }

    /** サービスのバインド完了を待つタスク **/
    private class StartTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // バインド待ち
            if (!Utils.BOUND_STATE) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.fillInStackTrace();
                }
                return true;
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean retry) {
            // A stop requested during the wait ends the chain, unlocks the switch and consumes
            // STOP_NOW.
            if (MainApplication.STOP_NOW) {
                MainApplication.STOP_NOW = false;
                // アクティビティの再生ロックを解除
                MainFragment.soundOnoffSwitch.setClickable(true);
                Log.d(TAG, "StartTask: onPostExecute: STOP_NOW");
                return;
            }
            if (retry) {
                new StartTask().execute();
            } else {
                //位置情報設定の変化確認タスクを切り替えて実行する
                Utils.LOCATION_SERVICE.DEVICE_LOCATION_SWITCH = 1;
                Utils.LOCATION_SERVICE.checkDeviceLocationSetting();
                new checkDeviceLocationSetting().execute();
            }
        }
    }
    /**
     * Waits for geofence removal by restarting itself every 300 ms until GEOFENCE_RESULT leaves
     * NONE, then switches the UI off and closes the sound.
     */
    private class removeCheckTask extends AsyncTask<Void, Void, Boolean> {
        private final int sound;
        private removeCheckTask(int sound) {
            this.sound = sound;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // ジオフェンス削除結果待ち
            if (MainApplication.GEOFENCE_RESULT == MainApplication.GEOFENCE_STATE.NONE) {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.fillInStackTrace();
                }
                return true;
            }
            return false;
        }
        @Override
        protected void onPostExecute(Boolean retry) {
            if (retry) {
                new removeCheckTask(sound).execute();
            } else {
                MainFragment.newInstance().setSwitchOff(getApplicationContext());
                // 先に固定であらかじめ止めておく
                if (noSound) {
                    soundControl.close();
                    noSound = false;
                } else {
                    soundControl.closeSound(sound);
                }
                MainApplication.REQUEST_LOCATION_UPDATE_DONE = false;
            }
        }
    }
    /**
     * Polls every 100 ms until location updates have been requested and the geofence add has
     * reported any result, then switches the UI on and plays the start sound.
     */
    private class playStartSoundtask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            // 位置情報更新要求とジオフェンス結果が揃うまで待つ
            if (MainApplication.REQUEST_LOCATION_UPDATE_DONE && MainApplication.GEOFENCE_RESULT
                    != MainApplication.GEOFENCE_STATE.NONE) {
                return false;
            } else {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.fillInStackTrace();
                }
                return true;
            }
        }
        @Override
        protected void onPostExecute(Boolean retry) {
            if (MainApplication.STOP_NOW) {
                // アクティビティの再生ロックを解除
                MainFragment.soundOnoffSwitch.setClickable(true);
                Log.d(TAG, "playStartSound: onPostExecute: STOP_NOW");
                MainApplication.STOP_NOW = false;
                return;
            }
            if (retry) {
                new playStartSoundtask().execute();
            } else {
                // ジオフェンス
                if (MainApplication.GEOFENCE_RESULT
                        == MainApplication.GEOFENCE_STATE.SUCCESS) {
                    Log.d(TAG, "ジオフェンス取得に成功");
                } else {
                    Log.d(TAG, "ジオフェンス取得に失敗");
                }
                MainFragment.newInstance().setSwitchOn(getApplicationContext());
                // noSound suppresses the start sound once and is then reset.
                if (!noSound) {
                    playStartSound();  // 開始
                } else {
                    noSound = false;
                }
            }
        }
    }

    // 端末の位置情報設定の確認待ち
    private class checkDeviceLocationSetting extends AsyncTask<Void, Void, Integer> {
        @Override
        protected Integer doInBackground(Void... params) {
            // Sleeps only while the check is pending or refused; with 0 the value is returned
            // without delay.
            if (Utils.LOCATION_SERVICE.DEVICE_LOCATION_SWITCH > 0) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.fillInStackTrace();
                }
            }
            return Utils.LOCATION_SERVICE.DEVICE_LOCATION_SWITCH;
        }

        @Override
        protected void onPostExecute(Integer deviceLocationSwitch) {
            if (MainApplication.STOP_NOW) {
                // アクティビティの再生ロックを解除
                MainFragment.soundOnoffSwitch.setClickable(true);
                Log.d(TAG, "checkDeviceLocationSetting: onPostExecute: STOP_NOW");
                MainApplication.STOP_NOW = false;
                return;
            }
            if (deviceLocationSwitch
                    == 1) {
                new checkDeviceLocationSetting().execute();
            } else if (deviceLocationSwitch
                    == 2) {
                // Reset to pending, then the session is stopped silently through noSound.
                Utils.LOCATION_SERVICE.DEVICE_LOCATION_SWITCH = 1;
                noSound = true;
                soundSwitchOff(false);
            } else {
                geofenceManager.retryAdd = 0;
                // Reset to NONE so playStartSoundtask waits for the result of this add.
                MainApplication.GEOFENCE_RESULT =
                        MainApplication.GEOFENCE_STATE.NONE;
                geofenceManager.addGeofences();
                Utils.LOCATION_SERVICE.requestLocationUpdates();
                new playStartSoundtask().execute();
            }
        }
    }


    /* アップデート確認ダイアログ */
    public static class ConfirmDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // ダイアログクラスの作成
            AlertDialog.Builder builder =
                    new AlertDialog.Builder(requireActivity(), R.style.MyDialogStyle);
            //引数からデータ取り出し
            Bundle bundle = requireArguments();
            String buttonFlag = bundle.getString(KEY_JUDGE_FORCED);
            final String url = bundle.getString(KEY_JUDGE_STORE_URL);
            builder.setMessage(bundle.getString(KEY_UPDATEDIALOG_MESSAGE))
                    .setTitle(bundle.getString(KEY_UPDATEDIALOG_TITLE));
            //OKボタン
            builder.setPositiveButton(R.string.ok, (dialog, id) -> {
                Log.d(TAG, "onClick id = " + id);
                // The forced flag makes the next onResume run the status check again after
                // returning from the store.
                if (APP_UPDATE_FORCED.equalsIgnoreCase(buttonFlag)) {
                    MainApplication.UPDATE_FORCED = true;
                }
                // With the optional update, returning from the store resumes playback through
                // onResume, because UPDATE_PROCESSING is set.
                if (APP_UPDATE_OFF.equalsIgnoreCase(buttonFlag)) {
                    // ダイアログクローズ
                    MainApplication.UPDATE_PROCESSING = true;
                    dismiss();
                }
                //更新実行
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            });
            Log.d(TAG, "APP_UPDATE_OFF = 0 ,updateFlag:" + bundle.getString(KEY_JUDGE_FORCED));
            // 強制アップデートでない場合のみCancelボタン
            if (APP_UPDATE_OFF.equalsIgnoreCase(buttonFlag)) {
                builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
                    Log.d(TAG, "onClick id = " + id);
                    dismiss();
                    // Set AppUpdateProcess on
                    MainApplication.UPDATE_PROCESSING = true;
                    // アップデートせずに再生開始
                    MainActivity.instance.callbackListener.handleDialogClose();
                });
            }
            // Set every time the dialog is built, whichever button is pressed later.
            MainApplication.FROM_UPDATE_ACTIVITY = true;
            return builder.create();
        }
    }

    /**
     * Shows a fixed debug message; the only button dismisses it.
     */
    protected static class GeofenceDialogFragment extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.MyDialogStyle);
            builder.setMessage("ジオフェンスの取得に失敗しました")
                    .setTitle("デバッグメッセージ");
            builder
                .setPositiveButton(R.string.ok, (dialog, which) -> this.dismiss());
            return builder.create();

        }
    }

}
