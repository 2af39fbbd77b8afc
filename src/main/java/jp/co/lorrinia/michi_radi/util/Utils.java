package jp.co.lorrinia.michi_radi.util;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.lorrinia.michi_radi.service.LocationUpdatesService;

/**
 * 共通処理（設定値の読み書き、HTTP取得、Snackbar表示）と共有インスタンス
 */
public class Utils {
    private static final int TIMEOUT_MS = 10000;

    // バインド中の位置情報サービス
    public static LocationUpdatesService LOCATION_SERVICE;
    // サービスのバインド状態（StartTaskが別スレッドで待つ）
    public static volatile boolean BOUND_STATE = false;
    public static GeofencingClient GEOFENCING_CLIENT;

    public static String getStringPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    public static boolean getBooleanPreference(Context context, String key) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    public static void setPreference(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void setPreference(Context context, String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * GETで取得した本文を返す。失敗時はnull
     */
    public static String getDataFromUrl(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            return readBody(connection.getInputStream());
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static String readBody(InputStream in) throws java.io.IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int length;
            while ((length = stream.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * 操作されるまで表示し続けるSnackbar
     */
    public static void showSnackbar(Activity activity, int mainTextStringId, int actionStringId,
                                    View.OnClickListener listener) {
        Snackbar.make(activity.findViewById(android.R.id.content),
                activity.getString(mainTextStringId),
                Snackbar.LENGTH_INDEFINITE)
                .setAction(activity.getString(actionStringId), listener).show();
    }
}
