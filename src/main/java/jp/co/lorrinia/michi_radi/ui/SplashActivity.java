/*
 * Runs the launch screen. It shows the version, creates a UUID when none is stored and resets the
 * sound preference to off. After a two-second delay it moves on to MainActivity, or first opens
 * TutorialActivity for the terms agreement and waits again once that returns. toMain checks
 * permissions: if any are missing it requests them and marks the activity to restart when it comes
 * back. The permission result then restarts the splash, shows an explanation or denial dialog, or
 * recreates once. Delayed steps are posted on onStartHandler and cleared in onDestroy.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import java.util.Arrays;
import java.util.UUID;

import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.util.LocaleManager;
import jp.co.lorrinia.michi_radi.util.Log;
import jp.co.lorrinia.michi_radi.util.PermissionManager;
import jp.co.lorrinia.michi_radi.util.Utils;

public class SplashActivity extends AppCompatActivity {

    private static final String TAG = "SplashActivity";
    private static final int TUTORIAL_REQUEST_CODE = 50;
    /**
     * Delay in milliseconds, used both before the first move and again after the tutorial returns.
     */
    private final int waiting = 2000;

    private Context context;
    private Handler onStartHandler;
    private boolean shouldRestartSplashActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // タスクルートでない場合は、アクティビティを終了
        if (!isTaskRoot()) {
            finish();
            return;
        }

        // レイアウト初期化
        setContentView(R.layout.activity_splash);

        context = getApplicationContext();

        init();

        onStartHandler = new Handler();

        // スプラッシュscreenからメイン画面への遷移をdelay
        if (Utils.getBooleanPreference(context, "key_agreed_to_the_tems_and_conditions")) {
            // TermsAndConditionsFragment stores this agreement; without it the tutorial opens
            // first and onActivityResult schedules toMain.
            onStartHandler.postDelayed(this::toMain, waiting);
        } else {
            onStartHandler.postDelayed(() -> {
                Intent intent = new Intent(context, TutorialActivity.class);
                startActivityForResult(intent, TUTORIAL_REQUEST_CODE);
            }, waiting);
        }

    }

    @Override
    protected void onRestart() {
        Log.d(TAG, "onRestart");
        super.onRestart();
        // toMain sets this flag when it requests permissions; coming back to a stopped splash
        // restarts it so the permission check runs again.
        if (shouldRestartSplashActivity) {
            restartActivity();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TUTORIAL_REQUEST_CODE) {
            // toMain is posted for any result code from the tutorial, after another two-second
            // wait.
            onStartHandler.postDelayed(this::toMain, waiting);
        }
    }

    @Override
    protected void onDestroy() {
        // The delayed move to the next screen belongs to this instance only.
        if (onStartHandler != null) {
            // A null token removes every pending callback, so neither toMain nor the tutorial
            // launch runs after this instance is destroyed.
            onStartHandler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // バックキーを押しても戻さない
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleManager, so strings such as the version label use
        // the stored language.
        super.attachBaseContext(LocaleManager.attachBaseContext(newBase));
    }

    private void init() {
        //UUIDがない場合は、UUIDつくる
        if (TextUtils.isEmpty(Utils.getStringPreference(context, "UUID"))) {
            // UUID取得
            String uuid = UUID.randomUUID().toString();
            Utils.setPreference(context, "UUID", uuid);
        }
        Log.i(TAG, "UUID:" + Utils.getStringPreference(context, "UUID"));
        // Reset on every launch, so MainFragment first shows the switch off until switchOn stores
        // true.
        Utils.setPreference(context, "key_sound_onoff", false);

        // versionTextViewの加工
        String versionText =
                getString(R.string.version) + " " + MainApplication.getInstance().getAppVersionName();
        TextView versionTextView = findViewById(R.id.version_splash);
        versionTextView.setText(versionText);
    }

    private void toMain() {
        Log.d(TAG, "toMain");
        //権限がない場合はリクエスト
        if (!PermissionManager.checkPermissions(this)) {
            PermissionManager.requestPermissions(TAG, this);
            shouldRestartSplashActivity = true;
        } else {

            // 設定登録済の場合
            if (Utils.getBooleanPreference(context, "key_setting_registerd")) {
                //シェアード・エレメント・アニメーションの設定
                ActivityOptionsCompat options =
                        ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                                findViewById(R.id.splashLayout),
                                getString(R.string.Trans_Name)
                        );

                //メインに遷移
                Intent mainIntent = new Intent(context, MainActivity.class);
                mainIntent.putExtra("jp.co.lorrinia.MICHI_RADI.auto", true);

                //スプラッシュを消す
                ActivityCompat.finishAfterTransition(this);
                //主活動を遷移
                ActivityCompat.startActivity(this, mainIntent, options.toBundle());
            } else {
                //初回、設定確認
                //初回起動と分かるように変数に値セット
                MainApplication.firstBoot = true;
                //メインに遷移
                startActivity(new Intent(context, MainActivity.class)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        .putExtra("jp.co.lorrinia.MICHI_RADI.auto", true));
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        Log.i(TAG, "onRequestPermissionResult");
        // Example of the branches: all granted clears permissionFlag and restarts the splash; a
        // first denial (permissionFlag false) sets the flags and recreates so the request is made
        // again; a later denial shows the explanation if the rationale applies to any permission,
        // else the denial dialog. An empty grantResults only logs.
        if (requestCode == 34) {
            if (grantResults.length <= 0) {
                Log.i(TAG, "User interaction was cancelled.");
            } else if (Arrays.stream(grantResults).allMatch(result -> result
                    == PackageManager.PERMISSION_GRANTED)) {
                // 初期化
                MainApplication.permissionFlag = false;
                // 許可された場合、スプラッシュ画面を再生成
                restartActivity();
            } else {
                // 許可が無い場合、許可を取る
                if (MainApplication.permissionFlag) {
                    // 許可ダイアログでDeny && 許可させるのに必要な説明を読んだ場合
                    if (Arrays.stream(permissions).anyMatch(this::shouldShowRequestPermissionRationale)) {
                        // 許可させるのに必要な説明
                        PermissionManager.showNeedPermission(this, TAG);

                    } else {

                        // 許可ダイアログでDeny && 許可させるのに必要な説明を読まなかった場合
                        // アラートダイアログを表示する
                        PermissionManager.showPermissionDenied(this, this);
                    }
                } else {
                    // 初めて許可ダイアログでDenyした場合
                    // フラグを立てて、リアクティビティ
                    MainApplication.permissionFlag = true;
                    MainApplication.splashUseLocationFlag = true;
                    recreate();
                }
            }
        }
    }

    /**
     * Clearing the task and starting a new splash runs onCreate again, which posts a fresh delayed
     * toMain.
     */
    private void restartActivity() {
        Intent intent = new Intent(context, SplashActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
        startActivity(intent);
    }

}
