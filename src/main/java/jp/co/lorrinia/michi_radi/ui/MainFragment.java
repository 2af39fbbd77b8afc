/*
 * Shows the main screen with a sound on/off switch and a settings icon, and hands each user action
 * to the static MainActivity.instance, which turns sound reception on or off. A tap on the switch
 * does not flip it directly. The switch is reset to the stored "key_sound_onoff" preference, made
 * unclickable, and MainActivity is asked to change state. switchOn or switchOff later sets the
 * background image, stores the new preference and makes the switch clickable again. The view,
 * switch and context sit in static fields so those later calls can reach them, and onViewCreated
 * must have run before setSwitchOn or setSwitchOff is called.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import java.util.Objects;

import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.util.Log;
import jp.co.lorrinia.michi_radi.util.Utils;

public class MainFragment extends Fragment {
    private final static String TAG = "MainFragment";
    /**
     * Static so switchOn and switchOff can find the background image in the last view passed to
     * onViewCreated.
     */
    private static View mView;

    /**
     * Shared by the touch listener and switchOn/switchOff; its clickable flag also works as a lock
     * that blocks repeated taps while a change is pending.
     */
    public static Switch soundOnoffSwitch;
    /**
     * Set in onViewCreated; switchOn and switchOff fall back to the application context while it
     * is still null.
     */
    private static Context context;

    static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        context = getContext();
        mView = view;
        ConstraintLayout layout = view.findViewById(R.id.main_linear_layout);
        layout.setVisibility(View.VISIBLE);

        Toolbar toolbar = view.findViewById(R.id.tool_bar_main);
        toolbar.setNavigationIcon(null);
        toolbar.setTitle("");
        toolbar.setSubtitle("");

        // 平常時用maincontrollerの設定ボタンにイベント追加
        ImageView fabSetting = view.findViewById(R.id.setting_icon);
        // If sound is playing, noSound is set and MainActivity is asked to switch sound off before
        // the settings screen is opened.
        fabSetting.setOnClickListener(v -> {
            if(MainApplication.ON_PLAYED) {
                MainActivity.instance.noSound = true;
                MainActivity.instance.soundSwitchOff();
            }
            MainActivity.instance.moveSettingsFragment();
        });

        // requireNonNull throws when the fragment has no activity; the toolbar must become the
        // support action bar before the getSupportActionBar calls below.
        Objects.requireNonNull(activity).setSupportActionBar(toolbar);
        if(activity.getSupportActionBar() != null) {
            // Actionbar表示
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The switch starts out showing the stored preference, which SplashActivity resets to
        // false on each launch.
        boolean isSoundSwitchOn = Utils.getBooleanPreference(context, "key_sound_onoff");
        soundOnoffSwitch = view.findViewById(R.id.main_sound_enable_switch);
        soundOnoffSwitch.setChecked(isSoundSwitchOn);

        // MotionEvent.ACTION_UPのみ検出
        soundOnoffSwitch.setOnTouchListener((switchView, ev) -> {
            // Only ACTION_UP is acted on, but the listener returns true for every other event, so
            // the Switch never toggles itself and its checked state changes only through the
            // setChecked calls in this file.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                // 連打防止
                if(!soundOnoffSwitch.isClickable()) {
                    Log.d(TAG, "onTouch: touch again");
                    return false;
                } else {
                    // いったん動作しないようにして連打を防止
                    soundOnoffSwitch.setClickable(false);
                }

                // If any step throws, the catch makes the switch clickable again; otherwise it
                // stays locked until switchOn or switchOff runs.
                try {
                    // スイッチ表示を設定値に戻す
                    boolean changedSoundFlag = Utils.getBooleanPreference(context, "key_sound_onoff");
                    // Example: with the preference true the switch stays checked, the OFF branch
                    // runs, and the switch shows off only once switchOff stores false.
                    soundOnoffSwitch.setChecked(changedSoundFlag);
                    MainActivity.instance.noSound = false;
                    MainApplication.REQUEST_LOCATION_UPDATE_DONE = false;
                    // 元の設定値に応じて音声受信ON,OFFの処理を実行
                    if(changedSoundFlag) {
                        Log.d(TAG, "onClick: 音声受信OFFへ");
                        MainApplication.ON_PLAYED = false;
                        MainActivity.instance.soundSwitchOff();
                    }else{
                        Log.d(TAG, "onClick: 音声受信ONへ");
                        MainApplication.STOP_NOW = false;
                        MainApplication.FIRST_SEND_LOCATION = true;
                        MainActivity.instance.soundSwitchOn();
                    }
                } catch(Exception e){
                    // 例外発生時は再びタップを受け付ける
                    soundOnoffSwitch.setClickable(true);
                }
            }
            return true;
        });

        Log.d(TAG, "onViewCreated: MainApplication.SHOULD_START_AUTOMATICALLY=" + MainActivity.instance.shouldStartAutomatically);
        // The auto-start flag is cleared before soundSwitchOn, so a later recreation of this view
        // takes the else branch instead of starting again.
        if(MainActivity.instance.shouldStartAutomatically){
            MainActivity.instance.noSound = false;
            MainApplication.STOP_NOW = false;
            MainApplication.FIRST_SEND_LOCATION = true;
            MainActivity.instance.shouldStartAutomatically = false;
            MainActivity.instance.soundSwitchOn();
        } else {
            Log.d(TAG, "onViewCreated: MainApplication.ON_PLAYED=" +  MainApplication.ON_PLAYED);
            // Sound already playing when the view is rebuilt: soundSwitchOn is called again, but
            // with noSound true, unlike the auto-start path that sets it false.
            if(MainApplication.ON_PLAYED) {
                MainApplication.STOP_NOW=false;
                MainActivity.instance.noSound = true;
                MainActivity.instance.soundSwitchOn();
            }
        }
    }

    public void setSwitchOn(Context contextArg){
        switchOn();
    }
    /**
     * Shows the "on" background, checks the switch and stores true, so the next tap reads true and
     * takes the OFF branch; re-enabling clicks ends the lock set by the touch listener.
     */
    private void switchOn(){
        if(context==null){
            context = MainApplication.getInstance().getApplicationContext();
        }
        ImageView mainBG = mView.findViewById(R.id.main_bg_onoff);
        mainBG.setImageResource(R.drawable.main_on_bg);
        soundOnoffSwitch.setChecked(true);
        Utils.setPreference(context, "key_sound_onoff", true);
        soundOnoffSwitch.setClickable(true);

    }

    public void setSwitchOff(Context contextArg){
        switchOff();
    }
    /**
     * Mirror of switchOn: "off" background, unchecked switch, false stored, and the tap lock
     * released.
     */
    private void switchOff() {
        if(context==null){
            context = MainApplication.getInstance().getApplicationContext();
        }
        ImageView mainBG = mView.findViewById(R.id.main_bg_onoff);
        mainBG.setImageResource(R.drawable.main_off_bg);
        soundOnoffSwitch.setChecked(false);
        Utils.setPreference(context, "key_sound_onoff", false);
        soundOnoffSwitch.setClickable(true);
    }

}
