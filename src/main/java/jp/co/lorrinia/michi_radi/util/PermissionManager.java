package jp.co.lorrinia.michi_radi.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;

import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.ui.MainActivity;

/**
 * このクラスは、権限の確認・許可リクエストを行う
 */

public class PermissionManager {

    /**
     * True until a request has been made; showPermissionDenied sets it back. While true,
     * requestPermissions asks directly without the notification check.
     */
    private static boolean mNotifySnack = true;

    /**
     * 権限許可チェック
     *
     * @param context Context
     * @return      boolean
     */
    public static boolean checkPermissions(Context context) {
        // needPermission returns only the next missing stage, so true means every stage is
        // granted, e.g. on Android 13 and later only once notifications are also allowed.
        return Arrays.stream(needPermission())
                .map(permission -> ActivityCompat.checkSelfPermission(context, permission))
                .allMatch(element -> element == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 権限許可リクエスト
     *
     * @param TAG   String
     * @param activity Activity
     */
    public static void requestPermissions(String TAG, Activity activity) {
        // A null activity falls back to MainActivity.instance, then MainApplication.mActivity.
        if (activity == null) {
            if (MainActivity.instance != null) {
                activity = MainActivity.instance;
            } else {
                activity = MainApplication.mActivity;
            }
        }
        boolean shouldShowRationale = false;

        // A missing Activity makes the rationale check throw; the flag then stays false and a
        // plain request follows.
        try {
            // True when a rationale is due for any permission of the current stage.
            for (String s : needPermission()) {
                shouldShowRationale = shouldShowRationale ||
                        ActivityCompat.shouldShowRequestPermissionRationale(activity, s);
            }
        } catch (Exception ignore) {
            // Activityが無い場合Exception
            Log.d(TAG, "requestPermissions: pass Exception ");
        }

        if (shouldShowRationale) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            showNeedPermission(activity, TAG);

        } else {
            if (!mNotifySnack) {
                // After the first request, a state with all location granted but no notification
                // access shows the notification message first.
                if (judgePostPermission(activity)) {
                    showNeedPermission(activity, TAG);
                } else {
                    // No explanation needed, we can request the permission.
                    requestPermission(activity, TAG);
                }
            } else {
                // No explanation needed, we can request the permission.
                requestPermission(activity, TAG);
            }
            mNotifySnack = false;
        }
    }

    /**
     * Permissions
     *
     */
    private static String[] needPermission() {
        // Permissions are asked in stages: below Q fine only; on Q fine and background together;
        // on R to S_V2 foreground first, then background alone; on 13 and later notifications
        // after all location.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION};
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            String[] foreground = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            boolean foregroundLocationApproved = Arrays.stream(foreground)
                    .map(permission -> ActivityCompat.checkSelfPermission(MainApplication.getInstance(), permission))
                    .allMatch(element -> element == PackageManager.PERMISSION_GRANTED);
            // Android 11 and later require background location to be requested on its own after
            // foreground access.
            if (foregroundLocationApproved) {
                return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
            } else {
                return foreground;
            }
        } else {
            String[] foreground = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
            boolean foregroundLocationApproved = Arrays.stream(foreground)
                    .map(permission -> ActivityCompat.checkSelfPermission(MainApplication.getInstance(), permission))
                    .allMatch(element -> element == PackageManager.PERMISSION_GRANTED);

            if (foregroundLocationApproved) {
                String[] back_ground = new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                boolean backgroundLocationApproved = Arrays.stream(back_ground)
                        .map(permission -> ActivityCompat.checkSelfPermission(MainApplication.getInstance(), permission))
                        .allMatch(element -> element == PackageManager.PERMISSION_GRANTED);
                if (backgroundLocationApproved) {
                    // Location is complete here, so notifications are the only thing left to ask
                    // for.
                    return new String[]{Manifest.permission.POST_NOTIFICATIONS};
                } else {
                    return back_ground;
                }
            } else {
                return foreground;
            }
        }
    }

    /**
     * 許可の必要性表示
     *
     * @param activity Activity
     * @param TAG   String
     */
    public static void showNeedPermission(Activity activity, String TAG) {

        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't check the "Don't ask again" checkbox.
        Log.i(TAG, "Displaying permission rationale to provide additional context.");
        // True means location is fully granted and only notifications are missing, so the
        // notification text is shown.
        if (judgePostPermission(activity)) {
            Utils.showSnackbar(activity,
                    R.string.permission_notify,
                    R.string.ok,
                    view1 -> {
                        // Request permission
                        requestPermission(activity, TAG);
                    });
        } else {
            Utils.showSnackbar(activity,
                    R.string.permission_rationale,
                    R.string.ok,
                    view1 -> {
                        // Request permission
                        requestPermission(activity, TAG);
                    });
        }
    }

    /**
     * Shows a Snackbar if permission is denied by the user.
     *
     */
    public static void showPermissionDenied(Context context, Activity activity) {
        // Resets the first-request state so the next requestPermissions asks directly.
        mNotifySnack = true;
        Utils.showSnackbar(activity,
                R.string.permission_denied_explanation,
                R.string.settings,
                view -> {

                    // 設定画面から戻ってきたときにRESUME処理を実施するためのフラグ登録
                    if (MainApplication.mActivity instanceof MainActivity) {
                        Log.d("PermissionManager", "onClick: MainActivity");
                        MainApplication.FROM_PERMISSION = true;
                    }


                    // Build intent that displays the App settings screen.
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // Opens the settings screen for this literal package name.
                    Uri uri = Uri.fromParts("package", "jp.co.lorrinia.MICHI_RADI", null);
                    intent.setData(uri);
                    // Needed because context may not be an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                });
    }

    private static void requestPermission(Activity activity, String TAG) {
        Log.i(TAG, "Requesting permission");
        // Request permission. It's possible this can be auto answered if device policy
        // sets the permission in a given state or the user denied the permission
        // previously and checked "Never ask again".
        ActivityCompat.requestPermissions(activity, needPermission(), 34);
    }

    private static boolean judgePostPermission(Activity activity) {
        // Before Android 13 there is no runtime notification permission, so this is always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            return false;
        return (
                (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED));
    }

}
