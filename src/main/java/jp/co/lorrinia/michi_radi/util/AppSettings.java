/*
 * Holds app settings parsed from a JSON object: setJsonAsAppSetting fills a list of up to 20
 * geofence regions, a Driving group and a Stagnation group, and the getters expose those values.
 * JsonStrings collects the JSON key names, with nested classes mirroring the JSON nesting. Each
 * setter falls back to empty or zeroed values when keys are missing or malformed, and the driving
 * and stagnation setters then rethrow, so the call order decides which groups get updated. The
 * driving and stagnation getters read fields that stay null until their setters have run.
 */
package jp.co.lorrinia.michi_radi.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSettings {

    private final String TAG = "AppSettings";

    // ジオフェンスの座標・半径の集合
    static class Region {
        /**
         * Argument order is longitude then latitude, matching how setGeofenceRegionList reads lon
         * and lat.
         */
        Region(double lon, double lat, float rad) {
            this.longitude = lon;
            this.latitude = lat;
            this.radius = rad;
        }

        double longitude;
        double latitude;
        float radius;

        String getDescription() {
            return "Region{" +
                    "longitude: " + longitude + "," +
                    "latitude: " + latitude + "," +
                    "radius: " + radius + "}";
        }
    }

    // 走行状態判定設定用変数の集合
    private static class Driving {
        /**
         * The first two parameters are speed then count, the reverse of the field order;
         * setDriving passes them in that order.
         */
        Driving(float js, int jc, int oc, float ud, float nd) {
            this.judgeCount = jc;
            this.judgeSpeed = js;
            this.offlineCount = oc;
            this.updateDistance = ud;
            this.notifyDistance = nd;
        }

        int judgeCount;
        float judgeSpeed;
        int offlineCount;
        float updateDistance;
        float notifyDistance;
    }

    // 停滞状態判定用設定変数の集合
    private static class Stagnation {
        /**
         * Parameters run speed, count, judgeSecond, notifySecond, matching the order setStagnation
         * reads them.
         */
        Stagnation(float js, int jc, int js2, int ns) {
            this.judgeCount = jc;
            this.judgeSpeed = js;
            this.judgeSecond = js2;
            this.notifySecond = ns;
        }

        int judgeCount;
        float judgeSpeed;
        int judgeSecond;
        int notifySecond;
    }

    /**
     * Caps the regions read: with 25 array entries only indices 0 to 19 are read, and with 3
     * entries the loop stops after 3.
     */
    private final int maxNumOfGeofenceRegions = 20;
    private List<Region> geofenceRegionList = new ArrayList<>();

    /* ***************************************************************************
     * AppSettingsで操作を行うJsonオブジェクト用-- json文字列の要素定義 -- static定数
     * *************************************************************************** */
    static public final class JsonStrings {

        /**
         * jsonDataのkey, subkeys定義
         */
        static public final class SoundInfo {
            public static final String KEY = "soundInfo";
            public static final String FILE = "file";

            public static final String RESULT = "result";
        }

        static public final class StatusInfo {
            public static final String KEY = "statusInfo";
            public static final String STATUS = "status";
        }

        /**
         * appSettingのsubkey定義。ネストをさらに定義
         * key : appSetting
         * subkeys : geoList, driving, stagnation
         */
        static public final class AppSetting {
            public static final String KEY = "appSetting";

            static public final class GeoList {
                public static final String KEY = "geoList";
                public static final String LONGITUDE = "lon";
                public static final String LATITUDE = "lat";
                public static final String RADIUS = "rad";
            }

            static public final class Driving {
                public static final String KEY = "driving";
                public static final String JUDGE_SPEED = "judgeSpeed";
                public static final String JUDGE_COUNT = "judgeCount";
                public static final String OFFLINE_COUNT = "offlineCount";
                public static final String UPDATE_DISTANCE = "updateDistance";
                public static final String NOTIFY_DISTANCE = "notifyDistance";
            }

            static public final class Stagnation {
                public static final String KEY = "stagnation";
                public static final String JUDGE_SPEED = "judgeSpeed";
                public static final String JUDGE_COUNT = "judgeCount";
                public static final String JUDGE_SECOND = "judgeSecond";
                public static final String NOTIFY_SECOND = "notifySecond";
            }
        }

        static public final class UpdateInfo {
            public static final String KEY = "updateInfo";

            static public final class Android {
                public static final String KEY = "android";
                public static final String VERSION = "version";
                public static final String FORCED = "forced";
                public static final String STORE_URL = "store_url";
            }
        }
    }

    /* *********************************************************************************
     * ゲッター
     * ********************************************************************************* */
    List<Region> getGeofenceRegionList() {
        // Returns the live list, not a copy, so callers see later clear and add calls. After a
        // parse failure, however, the field points to a new list, and a reference taken earlier no
        // longer updates.
        return this.geofenceRegionList;
    }

    //Driving
    public float getDrivingJudgeSpeed() {
        // Throws NullPointerException if driving has not been set yet; setDriving assigns it on
        // both success and failure.
        return this.driving.judgeSpeed;
    }

    public int getDrivingJudgeCount() {
        return this.driving.judgeCount;
    }

    public int getDrivingOfflineCount() {
        return this.driving.offlineCount;
    }

    public float getDrivingUpdateDistance() {
        return this.driving.updateDistance;
    }

    public float getDrivingNotifyDistance() {
        return this.driving.notifyDistance;
    }

    //Stagnation
    public float getStagnationJudgeSpeed() {
        // Null until setStagnation runs. If setDriving fails first, setJsonAsAppSetting never
        // reaches setStagnation, and this field keeps its earlier value.
        return this.stagnation.judgeSpeed;
    }

    public int getStagnationJudgeCount() {
        return this.stagnation.judgeCount;
    }

    public int getStagnationJudgeSecond() {
        return this.stagnation.judgeSecond;
    }

    public int getStagnationNotifySecond() {
        return this.stagnation.notifySecond;
    }

    /* *********************************************************************************
     * setter--member値にJsonから取得した値を格納. 値が取得できなかった時用の初期値も追加
     * ********************************************************************************* */
    public Driving driving;
    public Stagnation stagnation;

    private void setGeofenceRegionList(JSONObject jsonData) throws JSONException {

        // Cleared in place first, so the existing list object is reused when parsing succeeds.
        geofenceRegionList.clear();

        try {
            // geoList is looked up at the top level of the given object, as are driving and
            // stagnation in the other setters.
            JSONArray jsonArrayGeoLists = jsonData.getJSONArray(JsonStrings.AppSetting.GeoList.KEY);

            //GeofenceListが21以上のときは20以降を切り捨てる
            Log.d(TAG, "start setting AppSettings.GeofenceAreaList");
            for (int jsonArrIdx = 0; jsonArrIdx < maxNumOfGeofenceRegions; jsonArrIdx++) {
                if (jsonArrIdx >= jsonArrayGeoLists.length()) break;
                JSONObject jsonObj = jsonArrayGeoLists.getJSONObject(jsonArrIdx);

                // An entry missing any of lon, lat or rad is skipped rather than failing the whole
                // list, so the list can be shorter than the array.
                if (jsonObj.has(JsonStrings.AppSetting.GeoList.LONGITUDE)
                        && jsonObj.has(JsonStrings.AppSetting.GeoList.LATITUDE)
                        && jsonObj.has(JsonStrings.AppSetting.GeoList.RADIUS)) {
                    geofenceRegionList.add(new Region(
                            jsonObj.getDouble(JsonStrings.AppSetting.GeoList.LONGITUDE),
                            jsonObj.getDouble(JsonStrings.AppSetting.GeoList.LATITUDE),
                            (float) jsonObj.getDouble(JsonStrings.AppSetting.GeoList.RADIUS)
                    ));
                    Log.d(TAG, "add : " + geofenceRegionList.get(geofenceRegionList.size() - 1).getDescription());
                } else {
                    Log.d(TAG, "some key does not exist. skip the area" + jsonArrIdx + " of the LIST.");
                }
            }
        } catch (JSONException e) {
            // JSONObjectが期待通りに設定されていなかった場合はListを初期化
            Log.w(TAG, "Jsonのパースに失敗しました。ジオフェンスエリアのリストを初期化します。");
            // A JSONException from a missing geoList, a non-object entry or a non-numeric value
            // discards any regions already added in this call. The exception is not rethrown, so
            // the other groups are still parsed.
            geofenceRegionList = new ArrayList<>();
        }
        Log.d(TAG, "ジオフェンスエリアの取得完了");
    }

    private void setDriving(JSONObject jsonData) throws JSONException {

        try {
            Log.d(TAG, "setDriving");
            JSONObject drivingObj = jsonData.getJSONObject(JsonStrings.AppSetting.Driving.KEY);
            // All five keys must be present; a partial object is handled the same way as a missing
            // one.
            if (drivingObj.has(JsonStrings.AppSetting.Driving.JUDGE_SPEED)
                    && drivingObj.has(JsonStrings.AppSetting.Driving.JUDGE_COUNT)
                    && drivingObj.has(JsonStrings.AppSetting.Driving.OFFLINE_COUNT)
                    && drivingObj.has(JsonStrings.AppSetting.Driving.UPDATE_DISTANCE)
                    && drivingObj.has(JsonStrings.AppSetting.Driving.NOTIFY_DISTANCE)) {
                driving = new Driving(
                        (float) drivingObj.getDouble(JsonStrings.AppSetting.Driving.JUDGE_SPEED),
                        drivingObj.getInt(JsonStrings.AppSetting.Driving.JUDGE_COUNT),
                        drivingObj.getInt(JsonStrings.AppSetting.Driving.OFFLINE_COUNT),
                        (float) drivingObj.getDouble(JsonStrings.AppSetting.Driving.UPDATE_DISTANCE),
                        (float) drivingObj.getDouble(JsonStrings.AppSetting.Driving.NOTIFY_DISTANCE)
                );
            } else {
                // Thrown only to reach the catch below, which installs the zero defaults.
                throw new JSONException("");
            }
        } catch (JSONException e) {
            Log.w(TAG, "Jsonのパースに失敗しました。走行設定を初期化します。");
            // Zeros become the driving values, and the rethrow then tells setJsonAsAppSetting that
            // parsing failed.
            driving = new Driving(0, 0, 0, 0, 0);
            throw new JSONException("");
        }

        Log.d(TAG, "走行情報の取得完了");
    }

    private void setStagnation(JSONObject jsonData) throws JSONException {

        try {
            Log.d(TAG, "setStagnation");
            JSONObject stagnationObj = jsonData.getJSONObject(JsonStrings.AppSetting.Stagnation.KEY);
            if (stagnationObj.has(JsonStrings.AppSetting.Stagnation.JUDGE_SPEED)
                    && stagnationObj.has(JsonStrings.AppSetting.Stagnation.JUDGE_COUNT)
                    && stagnationObj.has(JsonStrings.AppSetting.Stagnation.JUDGE_SECOND)
                    && stagnationObj.has(JsonStrings.AppSetting.Stagnation.NOTIFY_SECOND)) {
                stagnation = new Stagnation(
                        (float) stagnationObj.getDouble(JsonStrings.AppSetting.Stagnation.JUDGE_SPEED),
                        stagnationObj.getInt(JsonStrings.AppSetting.Stagnation.JUDGE_COUNT),
                        stagnationObj.getInt(JsonStrings.AppSetting.Stagnation.JUDGE_SECOND),
                        stagnationObj.getInt(JsonStrings.AppSetting.Stagnation.NOTIFY_SECOND)
                );
            } else {
                throw new JSONException("");
            }
        } catch (JSONException e) {
            Log.w(TAG, "Jsonのパースに失敗しました。停滞設定を初期化します。");
            // Same fallback as setDriving: all four values become 0 before the rethrow.
            stagnation = new Stagnation(0, 0, 0, 0);
            throw new JSONException("");
        }

        Log.d(TAG, "停滞情報の取得完了");
    }


    public void setJsonAsAppSetting(JSONObject jsonData) throws Exception {

        // Geofences come first; this call handles its own parse errors, so a bad geoList does not
        // stop the driving and stagnation steps.
        setGeofenceRegionList(jsonData);
        try {
            // setStagnation runs only if setDriving succeeds, because setDriving's rethrow jumps
            // straight to the catch.
            setDriving(jsonData);
            setStagnation(jsonData);
        } catch (JSONException e) {
            Log.d(TAG, "some key does not exist, so Error occured in setJsonAsAppSetting");
            // The original exception is replaced by a new one with a generic message, so callers
            // learn only that some group failed.
            throw new JSONException("Error occured in JsonParse");
        }
    }
}
