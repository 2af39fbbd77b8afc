/*
 * Checks how ConditionMonitor switches its condition under fixed thresholds: on runs of fix
 * speeds, on time with no fix and on runs of offline answers. The assertions show that slow fixes
 * or a silent judgeSecond lead to 2. Fast fixes or offlineCount offline answers in a row lead to
 * 1, and 1 is where a fresh monitor starts.
 */
package jp.co.lorrinia.michi_radi.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;

import java.time.Duration;

import jp.co.lorrinia.michi_radi.MainApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the stagnation monitor. */
@RunWith(RobolectricTestRunner.class)
public class ConditionMonitorTest {
    private final ConditionMonitor monitor = new ConditionMonitor();

    @Before
    public void setUp() throws Exception {
        // These are the thresholds the tests trace against: two fixes under 10 km/h, two not under
        // 20 km/h, two offline answers, and 60 seconds with no fix.
        MainApplication.appSettings = new AppSettings();
        MainApplication.appSettings.setJsonAsAppSetting(new JSONObject("{\"geoList\":[],"
                + "\"driving\":{\"judgeSpeed\":20,\"judgeCount\":2,\"offlineCount\":2,\"updateDistance\":10,\"notifyDistance\":100},"
                + "\"stagnation\":{\"judgeSpeed\":10,\"judgeCount\":2,\"judgeSecond\":60,\"notifySecond\":30}}"));
        monitor.startMonitoring();
    }

    private void fix(Float speedKmh) {
        Location location = new Location("gps");
        if (speedKmh != null) {
            // Location speed is in metres per second, so 5 km/h is set as about 1.39 m/s; with
            // null the fix carries no speed.
            location.setSpeed(speedKmh / 3.6f);
        }
        monitor.notifyLocation(location);
    }

    @Test
    public void speedEntersAndLeavesStagnationOnlyOnConsecutiveFixes() {
        fix(5f);
        fix(15f);  // not slow: the count starts again
        fix(5f);
        // In the run 5, 15, 5 the 15 broke the run, so only one slow fix counts and the condition
        // stays 1; the next 5 makes two.
        assertEquals(1, monitor.getCondition());
        fix(null);  // no speed: nothing changes
        fix(5f);
        assertEquals(2, monitor.getCondition());
        fix(25f);
        fix(15f);  // below the driving speed: the count starts again
        fix(25f);
        assertEquals(2, monitor.getCondition());
        fix(25f);
        assertEquals(1, monitor.getCondition());
    }

    @Test
    public void noFixForJudgeSecondIsStagnationUnlessOffline() {
        monitor.updateOnline(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals(1, monitor.getCondition());
        monitor.updateOnline(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        fix(50f);  // a fix puts the judgement back
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        // The 60 seconds run from the fix at 50 km/h, not from going online: 59 seconds after that
        // fix the condition is still 1, and the 60th second switches it.
        assertEquals(1, monitor.getCondition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, monitor.getCondition());
    }

    @Test
    public void repeatedOfflineAnswersReturnToDriving() {
        fix(5f);
        fix(5f);
        monitor.updateOnline(false);
        monitor.updateOnline(true);  // an online answer starts the count again
        monitor.updateOnline(false);
        // In offline, online, offline the online answer reset the run, so only one offline answer
        // counts and the condition stays 2.
        assertEquals(2, monitor.getCondition());
        monitor.updateOnline(false);
        assertEquals(1, monitor.getCondition());
    }
}
