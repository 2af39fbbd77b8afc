/*
 * Runs the radio from end to end. Positions fed in through AppHost.fix reach the app's location
 * handling, which sends requests recorded in AppHost.requests. Each sound the app plays is
 * recorded in AppHost.played(), and the tests assert on both lists in order. AppHost.setData
 * changes the version, forced flag or status the server answers with, and the tests that change it
 * set it back afterwards. Every test starts from setUp's state: terms agreed, settings registered
 * and the UUID "a-device". Timers, such as the three-hour out-of-area stop and the five-minute
 * limit on the failure sound, are driven by idling the main looper's clock.
 */
package jp.co.lorrinia.michi_radi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.app.Activity;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.location.SettingsClient;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import jp.co.lorrinia.michi_radi.ui.MainActivity;
import jp.co.lorrinia.michi_radi.ui.MainFragment;
import jp.co.lorrinia.michi_radi.ui.PartDialog;
import jp.co.lorrinia.michi_radi.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The radio on, road information, stagnation, off and the stops; the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class RadioTest extends WithJudgeServer {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        AppHost.reset(true);
        Utils.setPreference(app, "key_agreed_to_the_tems_and_conditions", true);
        Utils.setPreference(app, "key_setting_registerd", true);
        Utils.setPreference(app, "UUID", "a-device");
    }

    /** The main screen opened from the splash, which starts the radio by itself. */
    private MainActivity launchMain() {
        // The auto extra is what the splash sets on its intent, so MainActivity starts the radio
        // by itself here as it does after a launch.
        Intent intent = new Intent(app, MainActivity.class)
                .putExtra("jp.co.lorrinia.MICHI_RADI.auto", true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity radioOn() throws Exception {
        MainActivity activity = launchMain();
        // The radio counts as on once the sound preference reads true.
        AppHost.waitUntil(() -> Utils.getBooleanPreference(app, "key_sound_onoff"));
        return activity;
    }

    @Test
    public void radioOnAppliesSettingsAndStartsEverything() throws Exception {
        radioOn();
        // Index 0 is the status check, made before any position is sent.
        assertEquals("mode=status", AppHost.requests.get(0));
        // 100 m is the notify distance that the road-information test below works against.
        assertEquals(100f, MainApplication.appSettings.getDrivingNotifyDistance(), 0);
        assertEquals(MainApplication.GEOFENCE_STATE.SUCCESS, MainApplication.GEOFENCE_RESULT);
        assertTrue(MainApplication.REQUEST_LOCATION_UPDATE_DONE);
        assertTrue(MainApplication.ON_PLAYED);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // The radio on registers two update requests on the GPS provider; switching off leaves
        // none.
        assertEquals(2, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // Only the start sound has played, since no position has been sent yet.
        assertEquals(java.util.List.of(AppHost.raw(R.raw.sound_start)), AppHost.played());
    }

    @Test
    public void newerVersionShowsUpdateDialog() throws Exception {
        // A server version of 1.10 makes launching show the update dialog against the app's 1.0.0
        // (the version on the splash); the finally block puts both values back.
        AppHost.setData("version", "1.10");
        try {
            MainActivity activity = launchMain();
            AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // not forced: cancel starts the radio anyway
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            AppHost.waitUntil(() -> Utils.getBooleanPreference(app, "key_sound_onoff"));

            AppHost.reset(true);
            AppHost.setData("forced", "1");
            activity = launchMain();
            // Waiting for a dialog other than the first keeps the earlier, already answered dialog
            // from passing the check.
            AppHost.waitUntil(() -> ShadowDialog.getLatestDialog() != dialog);
            AlertDialog forced = (AlertDialog) ShadowDialog.getLatestDialog();
            // A forced update hides the cancel button, leaving only the button that opens the
            // store page.
            assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
            forced.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // The looper is idled so the click's posted work runs before the flag and the started
            // activity are read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(MainApplication.UPDATE_FORCED);
            assertEquals("http://localhost:8765/store.html",
                    shadowOf(activity).getNextStartedActivity().getDataString());
        } finally {
            AppHost.setData("version", "1.0.0");
            AppHost.setData("forced", "0");
        }
    }

    @Test
    public void roadInformationIsSentByDistanceAndPlayed() throws Exception {
        // The locale is fixed so the lang parameter in the expected request does not depend on the
        // device language.
        Utils.setPreference(app, "key_now_locale", "en");
        radioOn();
        AppHost.fix(35.1709, 136.8815, 50);
        AppHost.waitUntil(() -> AppHost.requests.size() == 2);
        // The first run request carries setUp's UUID as id and the position as sent. cond=1 is the
        // driving value, as the stagnation test shows against cond=2.
        assertEquals("mode=run&id=a-device&lat=35.1709&lon=136.8815&ptrn=1&branch=0&lang=2&cond=1", AppHost.requests.get(1));
        // 50 m on: below the notify distance, nothing is sent
        AppHost.fix(35.1713, 136.8815, 50);
        // at the spot: sent, played after the jingle
        AppHost.fix(35.1800, 136.9000, 50);
        // The move to 35.1713 is 0.0004 degrees of latitude, about 44 m, under the 100 m notify
        // distance, so no request is sent. The jump to 35.1800, 136.9000 is over a kilometre, so
        // the third request goes out.
        AppHost.waitUntil(() -> AppHost.requests.size() == 3);
        // Coordinates are written without trailing zeros, so 35.1800 appears as 35.18.
        assertTrue(AppHost.requests.get(2).contains("&lat=35.18&lon=136.9&"));
        // The answer's sound is queued after the jingle. Waiting for two entries and then idling
        // one second lets the spot sound become the third.
        AppHost.waitUntil(() -> AppHost.played().size() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Arrays.asList(AppHost.raw(R.raw.sound_start), AppHost.raw(R.raw.jingle),
                Constants.SERVER_HOSTNAME + "spot_tunnel.wav"), AppHost.played());
        // the same unique item is not played twice
        AppHost.fix(35.1815, 136.9000, 50);
        // 35.1800 to 35.1815 is about 167 m, over the notify distance, so a fourth request is
        // sent. Its item was already played, so the list stays at three.
        AppHost.waitUntil(() -> AppHost.requests.size() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, AppHost.played().size());
    }

    @Test
    public void itemWithoutInterruptWaitsWhilePlaying() throws Exception {
        // Branch-road information is switched on, and the request for the position below carries
        // branch=1.
        Utils.setPreference(app, "key_usage_branch_road_information", true);
        MainActivity activity = radioOn();
        AppHost.fix(35.1709, 136.8815, 50);
        AppHost.waitUntil(() -> AppHost.requests.size() == 2);
        // the start sound is still playing: the branch-road spot (interrupt 0) does not cut in
        Location branch = new Location(LocationManager.GPS_PROVIDER);
        branch.setLatitude(35.15);
        branch.setLongitude(136.85);
        // The call is made directly, and the assertions right after it rely on the request and the
        // answer being handled before it returns.
        activity.sendLocationToServerGet(branch);
        assertTrue(AppHost.requests.get(2).contains("&branch=1&"));
        // Only the start sound is in the list: the answer did not cut into it.
        assertEquals(1, AppHost.played().size());
        // once it has ended, the same answer plays
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The same position is sent again after the start sound has ended, and this time the
        // branch spot plays.
        activity.sendLocationToServerGet(branch);
        assertEquals(Constants.SERVER_HOSTNAME + "spot_branch.wav", AppHost.played().get(1));
    }

    @Test
    public void noInformationStopsAfterThreeHoursAndFailurePlaysAtMostEveryFiveMinutes() throws Exception {
        radioOn();
        AppHost.fix(30.0, 130.0, 50);
        // This position gets an answer with no information, which sets LAST_JUDGE_NONEINFO and
        // leads to the stop checked at the end of the test.
        AppHost.waitUntil(() -> MainApplication.LAST_JUDGE_NONEINFO);
        // a failed judgement plays the failure sound, not again within five minutes
        AppHost.setData("status", "unreadable");
        // An unreadable status makes the judgement fail, and the failure sound becomes the second
        // played entry.
        AppHost.fix(30.1, 130.0, 50);
        AppHost.waitUntil(() -> AppHost.played().size() == 2);
        assertEquals(AppHost.raw(R.raw.sound_fail), AppHost.played().get(1));
        AppHost.fix(30.2, 130.0, 50);
        // The fourth request (the status check, then three run requests) fails too. It comes
        // within five minutes of the first failure, so after a one-second idle the list still has
        // two entries.
        AppHost.waitUntil(() -> AppHost.requests.size() == 4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, AppHost.played().size());
        AppHost.setData("status", "1");
        // With a readable status again, idling three hours of looper time runs the stop, which
        // turns the sound off with the out-of-area sound.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3));
        AppHost.waitUntil(() -> !Utils.getBooleanPreference(app, "key_sound_onoff"));
        assertEquals(AppHost.raw(R.raw.sound_outofarea), AppHost.played().get(2));
    }

    @Test
    public void failedAnswersOnAScreenRebuiltBeforeAnyAnswerPlayTheFailureSound() throws Exception {
        radioOn();
        // back from the store after the update dialog's OK, on a rebuilt screen
        MainApplication.UPDATE_PROCESSING = true;
        Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.setData("status", "unreadable");
        try {
            AppHost.fix(35.1709, 136.8815, 50);
            AppHost.fix(35.1800, 136.9000, 50);
            // The two positions are over a kilometre apart, so both produce requests, and the test
            // only needs the failure sound to appear.
            AppHost.waitUntil(() -> AppHost.played().contains(AppHost.raw(R.raw.sound_fail)));
        } finally {
            AppHost.setData("status", "1");
        }
    }

    @Test
    public void informationCancelsTheOutOfAreaStop() throws Exception {
        radioOn();
        AppHost.fix(30.0, 130.0, 50);
        AppHost.waitUntil(() -> MainApplication.LAST_JUDGE_NONEINFO);
        AppHost.fix(35.1709, 136.8815, 50);
        // After information clears the flag, the latest task on the main looper must fall within
        // an hour (3,600,000 ms) of now, so the three-hour stop is no longer pending.
        AppHost.waitUntil(() -> !MainApplication.LAST_JUDGE_NONEINFO);
        // nothing is left scheduled hours ahead
        assertTrue(shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                < SystemClock.uptimeMillis() + 3600000);
    }

    @Test
    public void slowFixesTurnToStagnationWhichResendsTheLastLocation() throws Exception {
        radioOn();
        AppHost.fix(35.1709, 136.8815, 50);
        AppHost.waitUntil(() -> AppHost.requests.size() == 2);
        // fixes come at least 10 m apart (updateDistance)
        for (double lat : new double[] {35.1711, 35.1713, 35.1715}) {
            // Each step is 0.0002 degrees of latitude, about 22 m, above the 10 m update distance,
            // so each position is delivered; the third argument is 5 here instead of 50.
            AppHost.fix(lat, 136.8815, 5);
        }
        // Thirty seconds pass with no further position, and then the last position, 35.1715, is
        // sent again with cond=2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.waitUntil(() -> AppHost.requests.size() == 3);
        assertEquals("mode=run&id=a-device&lat=35.1715&lon=136.8815&ptrn=1&branch=0&lang=2&cond=2",
                AppHost.requests.get(2));
        // fast fixes return to driving
        for (double lat : new double[] {35.1717, 35.1719, 35.1721}) {
            // Three positions with 60 as the third argument return the state to driving. The last
            // jump of 0.0019 degrees, about 211 m, passes the 100 m notify distance, so it is sent
            // with cond=1.
            AppHost.fix(lat, 136.8815, 60);
        }
        AppHost.fix(35.1740, 136.8815, 60);
        AppHost.waitUntil(() -> AppHost.requests.size() == 4);
        assertTrue(AppHost.requests.get(3).endsWith("&cond=1"));
    }

    @Test
    public void switchingOffStopsUpdatesAndGeofencesWithTheStopSound() throws Exception {
        radioOn();
        String geofencesAdded = "jp.co.lorrinia.MICHI_RADI.GEOFENCES_ADDED_KEY";
        assertTrue(Utils.getBooleanPreference(app, geofencesAdded));
        // A single ACTION_UP touch on the switch is enough to turn the radio off.
        MainFragment.soundOnoffSwitch.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        AppHost.waitUntil(() -> !Utils.getBooleanPreference(app, "key_sound_onoff"));
        assertEquals(AppHost.raw(R.raw.sound_stop), AppHost.played().get(1));
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Switching off removes both GPS update requests counted in the first test.
        assertEquals(0, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertFalse(MainApplication.ON_PLAYED);
        assertFalse(Utils.getBooleanPreference(app, geofencesAdded));
    }

    @Test
    public void openingSettingsWhilePlayingStopsSilently() throws Exception {
        MainActivity activity = radioOn();
        // Opening the settings turns the radio off without the stop sound: after one second of
        // idling, only the start sound is recorded.
        activity.findViewById(R.id.setting_icon).performClick();
        AppHost.waitUntil(() -> !Utils.getBooleanPreference(app, "key_sound_onoff"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, AppHost.played().size());
        assertEquals("setting_fragment", Utils.getStringPreference(app, "key_now_fragment"));
    }

    @Test
    public void leavingTheLastServiceAreaStopsWithTheOutOfAreaSound() throws Exception {
        radioOn();
        AppHost.fix(35.1709, 136.8815, 50);
        // ENTERING_FENCES holds the ids of the fences currently entered; the first position lies
        // in fence "0".
        AppHost.waitUntil(() -> MainApplication.ENTERING_FENCES.contains("0"));
        AppHost.fix(35.4437, 136.7709, 50);
        // After the move the set holds only "1", and the radio stays on while another fence is
        // entered.
        AppHost.waitUntil(() -> MainApplication.ENTERING_FENCES.equals(Collections.singleton("1")));
        assertTrue(Utils.getBooleanPreference(app, "key_sound_onoff"));
        // The last position is in no fence, so the radio stops with the out-of-area sound.
        AppHost.fix(36.5, 136.7709, 50);
        AppHost.waitUntil(() -> !Utils.getBooleanPreference(app, "key_sound_onoff"));
        assertEquals(AppHost.raw(R.raw.sound_outofarea), AppHost.played().get(1));
    }

    @Test
    public void serviceStoppedByTheServerShowsThePageAndStops() throws Exception {
        MainActivity activity = radioOn();
        // A status of "0" makes the run request's answer play the service-out sound and show the
        // service-out page.
        AppHost.setData("status", "0");
        try {
            AppHost.fix(35.1709, 136.8815, 50);
            AppHost.waitUntil(() -> !Utils.getBooleanPreference(app, "key_sound_onoff"));
            assertEquals(AppHost.raw(R.raw.sound_serviceout), AppHost.played().get(1));
            assertEquals("http://localhost:8765/serviceout.html", TutorialTest.shownPage(activity));
            // at the status check, too
            AppHost.reset(true);
            activity = launchMain();
            AppHost.waitUntil(() -> AppHost.played().size() == 1);
            assertEquals(AppHost.raw(R.raw.sound_serviceout), AppHost.played().get(0));
            assertEquals("http://localhost:8765/serviceout.html", TutorialTest.shownPage(activity));
        } finally {
            AppHost.setData("status", "1");
        }
    }

    @Test
    public void exitDialogsKeepTheirOwnButtonsAlsoOnARebuiltScreen() {
        // The activity is built without the auto extra; it only hosts the two PartDialogs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // PartDialog(true) keeps its cancel button visible and PartDialog() hides it, as checked
        // below by tag.
        showPartDialog(controller.get(), new PartDialog(true), "two");
        showPartDialog(controller.get(), new PartDialog(), "one");
        assertEquals(View.VISIBLE, cancelVisibility(controller.get(), "two"));
        assertEquals(View.GONE, cancelVisibility(controller.get(), "one"));
        // recreate() destroys and rebuilds the activity. The fragment manager brings both dialogs
        // back, and each must keep its own button setting.
        controller.recreate();
        assertEquals(View.VISIBLE, cancelVisibility(controller.get(), "two"));
        assertEquals(View.GONE, cancelVisibility(controller.get(), "one"));
    }

    /**
     * Shows the dialog under the tag, with the tag as its message, then idles the looper so the
     * fragment transaction and dialog creation finish before any lookup.
     */
    private static void showPartDialog(MainActivity activity, PartDialog dialog, String tag) {
        Bundle arguments = new Bundle();
        arguments.putString("message", tag);
        dialog.setArguments(arguments);
        dialog.show(activity.getSupportFragmentManager(), tag);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int cancelVisibility(MainActivity activity, String tag) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The dialog is read as the framework android.app.AlertDialog, not the appcompat one used
        // in the update test.
        return ((android.app.AlertDialog) dialog.requireDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility();
    }

    @Test
    public void deviceLocationOffAsksThroughTheDialogCancelStopsSilentlyOkStarts() throws Exception {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // With the GPS provider off, MainActivity asks through the location settings dialog,
        // recorded as an intent-sender request.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = launchMain();
        AppHost.waitUntil(() -> MainApplication.SHOW_DEVICE_LOCATION_DIALOG);
        ShadowActivity.IntentSenderRequest asked = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(SettingsClient.ACTION_LOCATION_SETTINGS_DIALOG,
                shadowOf(app).getNextStartedActivity().getAction());
        // Cancelling leaves the radio off: STOP_NOW clears, the switch becomes clickable again and
        // no sound has played.
        shadowOf(activity).callOnActivityResult(asked.requestCode, Activity.RESULT_CANCELED, null);
        AppHost.waitUntil(() -> !MainApplication.STOP_NOW && MainFragment.soundOnoffSwitch.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(Utils.getBooleanPreference(app, "key_sound_onoff"));
        assertEquals(0, AppHost.played().size());
        // asked again on the next start: OK turns location on and the radio starts
        MainFragment.soundOnoffSwitch.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // Touching the switch starts the radio again, which asks once more because location is
        // still off.
        AppHost.waitUntil(() -> MainApplication.SHOW_DEVICE_LOCATION_DIALOG);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The provider is turned on before OK is returned, so the radio starts with geofences and
        // both GPS requests, as in the first test.
        shadowOf(activity).callOnActivityResult(
                shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
        AppHost.waitUntil(() -> Utils.getBooleanPreference(app, "key_sound_onoff"));
        assertEquals(MainApplication.GEOFENCE_STATE.SUCCESS, MainApplication.GEOFENCE_RESULT);
        assertEquals(2, shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertEquals(java.util.List.of(AppHost.raw(R.raw.sound_start)), AppHost.played());
    }
}
