package jp.co.lorrinia.michi_radi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.ui.MainActivity;
import jp.co.lorrinia.michi_radi.util.Log;

/**
 * ジオフェンスの進入・退出を受け取り、全エリアから出たら圏外停止する
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "GeofenceBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        int transition = event.getGeofenceTransition();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            if (transition == Geofence.GEOFENCE_TRANSITION_ENTER) {
                MainApplication.ENTERING_FENCES.add(geofence.getRequestId());
            } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                MainApplication.ENTERING_FENCES.remove(geofence.getRequestId());
            }
        }
        Log.d(TAG, "transition:" + transition + ", entering:" + MainApplication.ENTERING_FENCES);
        // 最後のエリアから出た場合、再生中なら圏外停止
        if (transition == Geofence.GEOFENCE_TRANSITION_EXIT
                && MainApplication.ENTERING_FENCES.isEmpty()
                && MainApplication.ON_PLAYED && MainActivity.instance != null) {
            MainActivity.instance.outOfServiceGeofence();
        }
    }
}
