/*
 * Drives the app's launch with Robolectric. launch() starts SplashActivity with the package's
 * launcher intent, and each test then idles the main looper past the splash delay to see which
 * screen opens next. The tests cover the first run of the splash (a UUID kept across launches, the
 * sound switch turned off, the version label), the first boot that opens the settings inside
 * MainActivity, later boots that open the main screen, and the saved language applied to new
 * activities. Preferences set before launch() choose the path, so each test calls AppHost.reset
 * first.
 */
package jp.co.lorrinia.michi_radi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import jp.co.lorrinia.michi_radi.ui.MainActivity;
import jp.co.lorrinia.michi_radi.ui.SplashActivity;
import jp.co.lorrinia.michi_radi.ui.TutorialActivity;
import jp.co.lorrinia.michi_radi.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launch, the first boot and the saved language. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends WithJudgeServer {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the splash with the intent the launcher would send. setup() takes it through create,
     * start and resume, and anything the splash posts with a delay is still pending when this
     * returns.
     */
    private SplashActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void firstLaunchShowsVersionAndOpensTutorial() throws Exception {
        AppHost.reset(false);
        Utils.setPreference(app, "key_sound_onoff", true);
        SplashActivity splash = launch();
        String uuid = Utils.getStringPreference(app, "UUID");
        assertNotNull(uuid);
        // The sound preference was set to true just before launch, so reading false shows that the
        // splash switches it off.
        assertFalse(Utils.getBooleanPreference(app, "key_sound_onoff"));
        assertEquals("version 1.0.0",
                ((TextView) splash.findViewById(R.id.version_splash)).getText().toString());
        // Nothing is started before the main looper's clock moves; the two-second idle below runs
        // the splash's delayed step.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The terms preference is not set in this test, so the splash goes to the tutorial; the
        // other tests set it and are sent to MainActivity.
        assertEquals(TutorialActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // the UUID is made once
        launch();
        // The second launch must keep the stored UUID rather than write a new one.
        assertEquals(uuid, Utils.getStringPreference(app, "UUID"));
    }

    @Test
    public void firstBootOpensSettingsThenLaterLaunchesOpenMain() throws Exception {
        AppHost.reset(true);
        // With the terms agreed, the splash leads to MainActivity instead of the tutorial once its
        // delay has run.
        Utils.setPreference(app, "key_agreed_to_the_tems_and_conditions", true);
        SplashActivity splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("jp.co.lorrinia.MICHI_RADI.auto", false));
        // the main screen replaces the splash's task
        int newTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Masking with both flags checks that each one is set, whatever other flags the intent
        // carries.
        assertEquals(newTask, main.getFlags() & newTask);
        assertTrue(MainApplication.firstBoot);

        // Opening the intent the splash produced, with its auto extra, shows the settings fragment
        // on this first boot and leaves both preferences checked below set to true.
        MainActivity first = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("setting_fragment", Utils.getStringPreference(app, "key_now_fragment"));
        assertNotNull(first.findViewById(R.id.spinner_language_box));
        assertTrue(Utils.getBooleanPreference(app, "key_usage_branch_road_information"));
        assertTrue(Utils.getBooleanPreference(app, "key_setting_registerd"));

        // the next launch goes straight to the main screen
        AppHost.reset(true);
        // The preferences written by the first MainActivity are read by this launch, and firstBoot
        // now comes out false.
        splash = launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        main = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertFalse(MainApplication.firstBoot);
        MainActivity second = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("main_fragment", Utils.getStringPreference(app, "key_now_fragment"));
        assertNotNull(second.findViewById(R.id.main_sound_enable_switch));
    }

    @Test
    public void activitiesAttachInTheSavedLanguage() throws Exception {
        AppHost.reset(false);
        // the first run saves the device's language
        launch();
        // Robolectric's default locale is English, so the first run stores "en".
        assertEquals("en", Utils.getStringPreference(app, "key_now_locale"));
        Utils.setPreference(app, "key_now_locale", "zh_TW");
        SplashActivity splash = launch();
        // The saved string zh_TW becomes Locale.TAIWAN, and the version label is then read from
        // the matching localized resources.
        assertEquals(java.util.Locale.TAIWAN,
                splash.getResources().getConfiguration().getLocales().get(0));
        assertEquals("版本 1.0.0",
                ((TextView) splash.findViewById(R.id.version_splash)).getText().toString());
    }
}
