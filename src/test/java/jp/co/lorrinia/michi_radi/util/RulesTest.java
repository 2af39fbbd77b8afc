/*
 * Each test builds what it checks by itself, sharing only the Robolectric application that the
 * preference test reads. The request test waits with AppHost.waitUntil because PostTask answers
 * through a listener rather than a return value.
 */
package jp.co.lorrinia.michi_radi.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.lorrinia.michi_radi.AppHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the radio: versions, sound history, preferences, failed requests. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Test
    public void versionsCompareByNumericPartsFromTheLeft() {
        // Parts compare as numbers, so 10 beats 9. A missing part counts as 0, which makes 1.0
        // equal to 1.0.0 and 1.0.1 greater than 1.0.
        assertTrue(new Version("1.10").compareTo(new Version("1.9")) > 0);
        assertTrue(new Version("1.9.9").compareTo(new Version("2.0")) < 0);
        assertEquals(0, new Version("1.0").compareTo(new Version("1.0.0")));
        assertTrue(new Version("1.0.1").compareTo(new Version("1.0")) > 0);
    }

    @Test
    public void uniqueItemsPlayOnceAndOnlyInterruptsCutIn() {
        SoundHistoryManager history = new SoundHistoryManager();
        // The arguments are file, interrupt, unique id and whether a sound is playing. A non-empty
        // unique id plays once, so the second call with spot-1 is refused.
        assertTrue(history.isPlayable("a.wav", 1, "spot-1", false));
        assertFalse(history.isPlayable("a.wav", 1, "spot-1", false));
        // An empty unique id is not remembered, and interrupt 1 plays even while a sound is
        // playing.
        assertTrue(history.isPlayable("b.wav", 1, "", false));
        assertTrue(history.isPlayable("b.wav", 1, "", true));
        // while playing, interrupt 0 waits and is not remembered
        assertFalse(history.isPlayable("c.wav", 0, "spot-2", true));
        // The refused call left no mark, so spot-2 plays once nothing is playing.
        assertTrue(history.isPlayable("c.wav", 0, "spot-2", false));
        history.clear();
        // clear forgot spot-1, so it plays again.
        assertTrue(history.isPlayable("a.wav", 1, "spot-1", false));
    }

    @Test
    public void unreadableServiceAreasEmptyTheListAndStillSetDrivingAndStagnation() throws Exception {
        // Both calls share these settings; %d is notifyDistance, 100 the first time and 500 the
        // second, which shows that the second call was applied.
        String timing = "\"driving\":{\"judgeSpeed\":20,\"judgeCount\":3,\"offlineCount\":3,"
                + "\"updateDistance\":10,\"notifyDistance\":%d},\"stagnation\":{\"judgeSpeed\":10,"
                + "\"judgeCount\":3,\"judgeSecond\":60,\"notifySecond\":30}";
        AppSettings settings = new AppSettings();
        settings.setJsonAsAppSetting(new JSONObject("{\"geoList\":[{\"lat\":35.17,\"lon\":136.88,"
                + "\"rad\":3000}]," + String.format(timing, 100) + "}"));
        assertEquals(1, settings.getGeofenceRegionList().size());
        settings.setJsonAsAppSetting(new JSONObject("{\"geoList\":[\"x\"]," + String.format(timing, 500) + "}"));
        // The entry x is no region, so the whole list is empty, the earlier region included, yet
        // notifyDistance 500 and notifySecond 30 are still set.
        assertTrue(settings.getGeofenceRegionList().isEmpty());
        assertEquals(500f, settings.getDrivingNotifyDistance(), 0);
        assertEquals(30, settings.getStagnationNotifySecond());
    }

    @Test
    public void unsetPreferencesReadAsNullAndFalse() {
        Context context = RuntimeEnvironment.getApplication();
        assertNull(Utils.getStringPreference(context, "key_now_locale"));
        assertFalse(Utils.getBooleanPreference(context, "key_sound_onoff"));
    }

    @Test
    public void failedRequestsAnswerNull() throws Exception {
        // nothing listens on the judge server's port here
        assertNull(Utils.getDataFromUrl("http://localhost:8765/judge?mode=status"));
        // It starts at none so that waitUntil only ends once the listener has been called with
        // null, not merely before any call.
        AtomicReference<String> answer = new AtomicReference<>("none");
        PostTask task = new PostTask("http://localhost:8765/judge");
        task.setListener(answer::set);
        task.execute("mode=status");
        AppHost.waitUntil(() -> answer.get() == null);
    }
}
