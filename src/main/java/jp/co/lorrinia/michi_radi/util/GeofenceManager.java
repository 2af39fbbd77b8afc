/*
 * Builds circular geofences from the app settings and registers or unregisters them through the
 * shared Utils.GEOFENCING_CLIENT, with events delivered to GeofenceBroadcastReceiver. Results go
 * into MainApplication.GEOFENCE_RESULT, where other code can poll them. Call geofenceOn first,
 * because it fills the fence list and creates the client that addGeofences and removeGeofences
 * use. The constructor's context must be an Activity that also implements
 * OnCompleteListener<Void>, because it is cast to both. A removal requested before the client
 * exists stays pending and runs on the next geofenceOn.
 */
package jp.co.lorrinia.michi_radi.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.receiver.GeofenceBroadcastReceiver;

/**
 * Also the completion listener for add and remove tasks; onComplete records only remove outcomes.
 * The context (MainActivity) is registered as a completion listener as well.
 */
@SuppressWarnings("unchecked")
public class GeofenceManager implements OnCompleteListener<Void> {

    private final String TAG = this.getClass().getSimpleName();
    public enum PendingGeofenceTask {
        ADD,
        REMOVE,
        NONE
    }

    /**
     * Counts failed add attempts; after 20 retries the failure listener stops calling addGeofences
     * again.
     */
    public int retryAdd = 0;

    private PendingIntent mGeofencePendingIntent;
    private final Context context_;
    /**
     * Set to REMOVE as soon as a removal is requested, and to ADD after a successful add;
     * onComplete and performPendingGeofenceTask both read it.
     */
    public PendingGeofenceTask mPendingGeofenceTask = PendingGeofenceTask.NONE;

    // ジオフェンスリスト
    private final ArrayList<Geofence> mGeofenceList;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public GeofenceManager(Context context) {
        context_ = context;
        mGeofenceList = new ArrayList<>();
        mGeofencePendingIntent = null;
        // The client is a shared static, so creating a manager drops any client made by an earlier
        // instance until geofenceOn runs.
        Utils.GEOFENCING_CLIENT = null;
    }

    /**
     * ジオフェンス処理完了リスナー
     *
     * @param task Task
     */
    @Override
    public void onComplete(Task<Void> task) {
        // Add tasks also reach this listener, but only a removal in progress writes a result; add
        // results are written by the add task's own success and failure listeners.
        if (mPendingGeofenceTask == PendingGeofenceTask.REMOVE) {
            if (task.isSuccessful()) {
                MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.SUCCESS;
            } else {
                MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.FAILED;
            }
        }
    }

    /**
     * ジオフェンス有効化
     */
    public void geofenceOn() {
        populateGeofences();
        // The client is created after the list is filled, so a pending removal run by
        // performPendingGeofenceTask can use it straight away.
        Utils.GEOFENCING_CLIENT = LocationServices.getGeofencingClient(context_);
        performPendingGeofenceTask();
    }

    /**
     * アプリ設定より、ジオフェンスリストを生成する。
     */
    private void populateGeofences() {
        // アプリ設定より緯度経度を取得
        List<AppSettings.Region> geofenceRegionList = MainApplication.appSettings.getGeofenceRegionList();
        mGeofenceList.clear();
        for (int i = 0; i < geofenceRegionList.size(); i++) {
            // Each fence's request id is its index in the settings list, so three regions get the
            // ids "0", "1" and "2".
            mGeofenceList.add(new Geofence.Builder()
                    .setRequestId(String.valueOf(i))
                    .setCircularRegion(
                            geofenceRegionList.get(i).latitude,
                            geofenceRegionList.get(i).longitude,
                            geofenceRegionList.get(i).radius
                    )
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build());
        }
    }

    /**
     * ペンディング処理実行
     */
    private void performPendingGeofenceTask() {
        if (mPendingGeofenceTask == PendingGeofenceTask.REMOVE) {
            removeGeofences();
        }
    }

    /**
     * ジオフェンス登録
     */
    public void addGeofences() {
        // Without location permission, nothing is registered and no result is written; only a
        // permission request is started.
        if (!PermissionManager.checkPermissions(context_)) {
            PermissionManager.requestPermissions(TAG, (Activity) context_);
            return;
        }
        // No regions counts as success, so anything waiting on the result does not wait forever.
        if (mGeofenceList.isEmpty()) {
            MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.SUCCESS;
        } else {
            // Success and failure listeners are bound to the Activity, so they are dropped if that
            // Activity stops first.
            Utils.GEOFENCING_CLIENT.addGeofences(getGeofencingRequest(), getGeofencePendingIntent())
                    .addOnSuccessListener((Activity) context_, v -> {
                        // ジオフェンス登録成功
                        mPendingGeofenceTask = PendingGeofenceTask.ADD;
                        Log.d(TAG, "addGeofences: onSuccess");
                        MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.SUCCESS;
                    })
                    .addOnFailureListener((Activity) context_, e -> {
                        // ジオフェンス登録失敗
                        Log.d(TAG, "addGeofences: onFailure");
                        e.printStackTrace();
                        // Each retry calls addGeofences again, which checks permission again; with
                        // the limit of 20, at most 21 attempts are made.
                        if (retryAdd < 20) {
                            retryAdd++;
                            addGeofences();
                        } else {
                            // FAILED is written only while no result has been recorded yet, so an
                            // earlier SUCCESS is not overwritten.
                            if (MainApplication.GEOFENCE_RESULT == MainApplication.GEOFENCE_STATE.NONE) {
                                MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.FAILED;
                            }
                        }
                    })
                    .addOnCompleteListener(this)
                    .addOnCompleteListener((OnCompleteListener<Void>) context_);
        }
    }

    /**
     * ジオフェンス解除
     */
    public void removeGeofences() {
        // Set before any check, so that onComplete records this removal's outcome and a later
        // geofenceOn can retry it if the client is still missing.
        mPendingGeofenceTask = PendingGeofenceTask.REMOVE;
        if (Utils.GEOFENCING_CLIENT == null) {
            MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.FAILED;
            return;
        }
        if (!PermissionManager.checkPermissions(context_)) {
            MainApplication.GEOFENCE_RESULT = MainApplication.GEOFENCE_STATE.FAILED;
            // The client is dropped, so the next geofenceOn must create it again before any
            // further add or remove.
            Utils.GEOFENCING_CLIENT = null;
        } else {
            Utils.GEOFENCING_CLIENT.removeGeofences(getGeofencePendingIntent())
                    .addOnCompleteListener(this)
                    .addOnCompleteListener((OnCompleteListener<Void>) context_);
        }
    }

    /**
     * GeofencingRequest生成
     *
     * @return GeofencingRequest
     */
    private GeofencingRequest getGeofencingRequest() {
        GeofencingRequest.Builder builder = new GeofencingRequest.Builder();
        // INITIAL_TRIGGER_ENTER makes a device already inside a fence receive an enter event as
        // soon as the fences are added.
        builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER);
        builder.addGeofences(mGeofenceList);
        return builder.build();
    }

    /**
     * Geofence PendingIntent 取得
     *
     * @return PendingIntent
     */
    private PendingIntent getGeofencePendingIntent() {
        // One PendingIntent is reused, so removeGeofences targets the same intent that
        // addGeofences registered.
        if (mGeofencePendingIntent != null) {
            return mGeofencePendingIntent;
        }
        Intent intent = new Intent(context_, GeofenceBroadcastReceiver.class);
        // From Android 12 a PendingIntent must declare whether it is mutable; the geofencing
        // service fills event data into the intent, so it is made mutable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            mGeofencePendingIntent = PendingIntent.getBroadcast(context_, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            mGeofencePendingIntent = PendingIntent.getBroadcast(context_, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return mGeofencePendingIntent;
    }

}
