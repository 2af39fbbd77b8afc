/*
 * Runs the settings screen: a language spinner, a branch-road switch, a toolbar that leads back to
 * the main screen, and links to the terms, help, contact and privacy pages. onViewCreated reads
 * the stored locale code before setSpinner, which needs it. It then wires the toolbar and switch,
 * loads the branch setting, adds the links and marks settings as registered. Picking a different
 * language stores the locale, updates the resources and restarts MainActivity, passing on whether
 * it should start automatically.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.util.Locale;

import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.util.LocaleManager;
import jp.co.lorrinia.michi_radi.util.Utils;

public class SettingsFragment extends Fragment {

    private final static String TAG = "SettingsFragment";
    private Context context;
    private AppCompatActivity activity;
    private Spinner spinner;
    private String languageCode;

    static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
       this.activity = (AppCompatActivity) getActivity();
       this.context = getContext();
        // Must be read before setSpinner, which looks up this code's position in the language
        // list.
        languageCode = Utils.getStringPreference(context, "key_now_locale");
       // 言語設定のspinnerを初期化
       setSpinner(view);

       setToolbar(view);

       setSwitches(view);

        loadSettings(view);

        setLinks(view);

        // 設定登録済みとして記録
        Utils.setPreference(context, "key_setting_registerd", true);
    }

    private void setSpinner(View view){
        // 言語選択リストの初期化
        int languagePos = LocaleManager.getLanguageListNum(context, languageCode);
        spinner = view.findViewById(R.id.spinner_language_box);
        spinner.setSelection(languagePos);
        // Not focusable marks that the spinner has not yet reported its first selection. Example:
        // the stored language is at position 2, so setSelection(2) runs; the first onItemSelected
        // only makes the spinner focusable and returns; a later user choice of position 0 goes on
        // to change the locale.
        spinner.setFocusable(false);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // 初回の呼び出しは無視する
                if (!spinner.isFocusable()) {
                    spinner.setFocusable(true);
                    return;
                }
                String languageName = parent.getItemAtPosition(position).toString();
                String locale = LocaleManager.getLocaleByLanguageName(context, languageName);
                Locale localeByLanguage = LocaleManager.getLocaleByLanguage(locale);
                // A name with no matching locale leaves the preference and the screen unchanged.
                if(localeByLanguage == null) {
                    return;
                } else {
                    Utils.setPreference(context, "key_now_locale", locale);
                    LocaleManager.updateResourcesLocale(context, localeByLanguage);
                    // 表示担っているActivityを再作成
                    MainApplication.ERROR_JUDGE_INFO_PLAYED = 0;
                    // A new MainActivity is started with the recreate extra and the current
                    // auto-start flag, and this activity is finished, so the screen is rebuilt
                    // with the updated resources.
                    Intent intent = new Intent(context, MainActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
                            .putExtra("jp.co.lorrinia.MICHI_RADI.recreate", true)
                            .putExtra("jp.co.lorrinia.MICHI_RADI.auto", MainActivity.instance.shouldStartAutomatically);
                    startActivity(intent);
                    activity.finish();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // do nothing
            }

        });
    }

    private void setToolbar(View view){
        Toolbar toolbar = view.findViewById(R.id.tool_bar_setting);
        activity.setSupportActionBar(toolbar);

        // 「▽」ボタンを設定
        toolbar.setNavigationOnClickListener(v -> {
            // The navigation icon returns to the main fragment through MainActivity.instance.
            MainActivity.instance.moveMainFragment();
        });

        ActionBar actionBar = activity.getSupportActionBar();
        if(actionBar != null) {
            // Actionbar表示
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }
    }

    private void setSwitches(View view) {

        // 分岐路スイッチ
        @SuppressLint("UseSwitchCompatOrMaterialCode") Switch branchRoadSwitch = view.findViewById(R.id.setting_branchroad);
        // Each toggle is written at once; because loadSettings runs after this, its setChecked
        // call fires this listener only when it changes the state, and then rewrites the value it
        // just read.
        branchRoadSwitch.setOnCheckedChangeListener((compoundButton, check) -> {
            // プリファレンス書き換え.
            Utils.setPreference(context,"key_usage_branch_road_information",check);
        });
    }

    private void setLinks(View view){
        // 利用規約
        TextView termOfService = view.findViewById(R.id.setting_link_termofservice);
        // Terms and help open in WebviewDialog inside the app, while contact and privacy go to an
        // external app through browseLinkPage.
        termOfService.setOnClickListener(v -> WebviewDialog.showLinkPage(getString(R.string.SETTING_LINK_TERM_OF_SERVICE_URL), R.string.setting_link_termofservice, TAG));

        // 利用ガイド
        TextView linkHelp = view.findViewById(R.id.setting_link_help);
        linkHelp.setOnClickListener(v -> WebviewDialog.showLinkPage(getString(R.string.SETTING_LINK_HELP_URL), R.string.setting_link_help, TAG));

        // お問い合わせ
        TextView linkContact = view.findViewById(R.id.setting_link_contact);
        linkContact.setOnClickListener(v -> browseLinkPage(getString(R.string.SETTING_LINK_CONTACT_URL)));

        // プライバシーポリシー
        TextView linkPrivacy = view.findViewById(R.id.setting_link_privacy);
        linkPrivacy.setOnClickListener(v -> browseLinkPage(getString(R.string.SETTING_LINK_PRIVACYPOLICY_URL)));
    }

    private void loadSettings(View view) {
        // 初回起動時の場合は初期設定
        if (MainApplication.firstBoot) {
            MainApplication.firstBoot = false;
            Utils.setPreference(context, "key_usage_branch_road_information", true);
        }
        // 設定を反映
        boolean branchflg =
                Utils.getBooleanPreference(context, "key_usage_branch_road_information");
        @SuppressLint("UseSwitchCompatOrMaterialCode")
        Switch branchRoadSwitch = view.findViewById(R.id.setting_branchroad);
        branchRoadSwitch.setChecked(branchflg);
    }

    private void browseLinkPage(String url) {
        // startActivity throws ActivityNotFoundException if no installed app handles the VIEW
        // intent for the URL.
        Intent browse = new Intent(Intent.ACTION_VIEW);
        browse.setData(Uri.parse(url));
        startActivity(browse);
    }
}
