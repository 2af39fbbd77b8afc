/*
 * Checks how the app asks for runtime permissions. The splash asks in stages: coarse and fine
 * location, then background location, then notifications, starting a fresh splash after each
 * grant. MainActivity asks for location before it starts the radio. Each request is read back as
 * the permission activity Robolectric records. Results are fed in by calling
 * onRequestPermissionsResult directly with request code 34 and chosen grant values. After a
 * denial, the splash either only sets MainApplication.permissionFlag, or shows a Snackbar whose
 * action asks again or opens the app's page in system settings, depending on the rationale flag.
 */
package jp.co.lorrinia.michi_radi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import java.time.Duration;

import jp.co.lorrinia.michi_radi.ui.MainActivity;
import jp.co.lorrinia.michi_radi.ui.SplashActivity;
import jp.co.lorrinia.michi_radi.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Permissions asked in stages, the rationale and denial Snackbars, the results. */
@RunWith(RobolectricTestRunner.class)
public class PermissionTest extends WithJudgeServer {
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Terms are marked as agreed so the splash goes on to ask for permissions once the two-second
     * idle has run its delayed step.
     */
    private SplashActivity splashAskingPermissions() throws Exception {
        AppHost.reset(false);
        Utils.setPreference(app, "key_agreed_to_the_tems_and_conditions", true);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    /** The permissions of the latest request, as the system's permission screen gets them. */
    private String[] requested() {
        // Takes the oldest started activity not yet read from the application's list, so each call
        // consumes one request and the next call sees the one after it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", intent.getAction());
        return intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
    }

    private static String snackbar(Activity activity, int id) {
        // The Snackbar is shown through the main looper, so the looper is idled before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void splashAsksInStagesAndRestartsWhenGranted() throws Exception {
        SplashActivity splash = splashAskingPermissions();
        // This request code is checked here and passed back with every location result below.
        assertEquals(34, shadowOf(splash).getLastRequestedPermission().requestCode);
        assertArrayEquals(LOCATION, requested());

        shadowOf(app).grantPermissions(LOCATION);
        splash.onRequestPermissionsResult(34, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // With both location permissions granted, the splash starts a new SplashActivity instead
        // of moving on, and the test builds that next instance itself.
        assertEquals(SplashActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // the next stages: background location, then notifications
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Foreground location is already granted, so this instance asks only for background
        // location.
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION}, requested());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // notifications are explained first
        assertEquals(app.getString(R.string.permission_notify),
                snackbar(splash, com.google.android.material.R.id.snackbar_text));
        // The Snackbar's action button is what makes the notification request.
        splash.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS}, requested());
    }

    @Test
    public void denialsShowRationaleOrSettingsSnackbar() throws Exception {
        SplashActivity splash = splashAskingPermissions();
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // the first denial only marks it and rebuilds the splash
        requested();
        splash.onRequestPermissionsResult(34, LOCATION, denied);
        assertTrue(MainApplication.permissionFlag);

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The rationale flag is now set for fine location, and permissionFlag was set by the first
        // denial. This denial therefore shows the rationale Snackbar, whose action asks for both
        // location permissions again.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        splash.onRequestPermissionsResult(34, LOCATION, denied);
        assertEquals(app.getString(R.string.permission_rationale),
                snackbar(splash, com.google.android.material.R.id.snackbar_text));
        splash.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertArrayEquals(LOCATION, requested());

        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, false);
        // With the rationale flag off, the Snackbar explains the denial and offers the settings
        // action instead.
        splash.onRequestPermissionsResult(34, LOCATION, denied);
        assertEquals(app.getString(R.string.permission_denied_explanation),
                snackbar(splash, com.google.android.material.R.id.snackbar_text));
        assertEquals(app.getString(R.string.settings),
                snackbar(splash, com.google.android.material.R.id.snackbar_action));
        splash.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI carries the application id, which differs from the Java package name.
        assertEquals("package:jp.co.lorrinia.MICHI_RADI", settings.getDataString());
    }

    @Test
    public void mainScreenAsksAndStartsTheRadioWhenGranted() throws Exception {
        AppHost.reset(false);
        // A registered setting and a fixed UUID are stored, and the auto extra makes MainActivity
        // start the radio by itself, which begins with the location request.
        Utils.setPreference(app, "key_setting_registerd", true);
        Utils.setPreference(app, "UUID", "a-device");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("jp.co.lorrinia.MICHI_RADI.auto", true))
                .setup().get();
        // AppHost.waitUntil polls until the activity has made a permission request.
        AppHost.waitUntil(() -> shadowOf(activity).getLastRequestedPermission() != null);
        assertArrayEquals(LOCATION, requested());
        // Every permission the stages ask for is granted before the result is delivered, so one
        // result call is followed by the radio turning on.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(34, LOCATION,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        AppHost.waitUntil(() -> Utils.getBooleanPreference(app, "key_sound_onoff"));
    }
}
