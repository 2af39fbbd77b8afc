/*
 * Checks the settings screen that MainActivity shows when MainApplication.firstBoot is true.
 * Choosing a language saves it and restarts the activity in that locale, and the branch-road
 * switch writes its preference. The help link opens a page in a WebView dialog that keeps the
 * local host and sends other hosts to the browser, while the privacy link opens the browser
 * directly. The toolbar arrow and Back both return to the main fragment. Unlike the other test
 * classes, it does not extend WithJudgeServer.
 */
package jp.co.lorrinia.michi_radi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import jp.co.lorrinia.michi_radi.ui.MainActivity;
import jp.co.lorrinia.michi_radi.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private MainActivity openSettings() throws Exception {
        AppHost.reset(true);
        // Setting firstBoot by hand makes a plain MainActivity open the settings fragment, as on
        // the first boot after the splash.
        MainApplication.firstBoot = true;
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void languageIsSavedAndTheScreenRecreatedInIt() throws Exception {
        MainActivity activity = openSettings();
        Spinner spinner = activity.findViewById(R.id.spinner_language_box);
        // Idling before and after setSelection lets the work posted on the main looper, during
        // setup and by the selection, run in order.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 2 of the spinner stores zh_CN.
        spinner.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("zh_CN", Utils.getStringPreference(app, "key_now_locale"));
        // The language change starts MainActivity again with the recreate extra and finishes the
        // current one, so the new instance is built from that intent.
        Intent recreated = shadowOf(activity).getNextStartedActivity();
        assertTrue(recreated.getBooleanExtra("jp.co.lorrinia.MICHI_RADI.recreate", false));
        assertTrue(activity.isFinishing());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, recreated).setup().get();
        // The rebuilt activity runs in Locale.CHINA, its branch-road switch label comes from the
        // matching resources, and the settings fragment stays open.
        assertEquals(Locale.CHINA, again.getResources().getConfiguration().getLocales().get(0));
        assertEquals("接收岔路信息",
                ((Switch) again.findViewById(R.id.setting_branchroad)).getText().toString());
        assertEquals("setting_fragment", Utils.getStringPreference(app, "key_now_fragment"));
    }

    @Test
    public void switchLinksAndWayBack() throws Exception {
        MainActivity activity = openSettings();
        Switch branch = activity.findViewById(R.id.setting_branchroad);
        // The switch starts checked, matching the first-boot preference seen in LaunchTest; one
        // click turns it off.
        assertTrue(branch.isChecked());
        branch.performClick();
        assertFalse(Utils.getBooleanPreference(app, "key_usage_branch_road_information"));

        activity.findViewById(R.id.setting_link_help).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8765/help.html", TutorialTest.shownPage(activity));
        // links to other hosts go to the browser
        WebView webView = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof androidx.fragment.app.DialogFragment
                        && ((androidx.fragment.app.DialogFragment) f).getDialog() != null)
                .map(f -> (WebView) ((androidx.fragment.app.DialogFragment) f).getDialog()
                        .findViewById(R.id.webview_dialog_webview))
                .findFirst().get();
        // The WebView is the one inside the shown help dialog. Its client keeps links on the local
        // host (false, loaded in place) and hands other hosts out (true, with an activity started
        // for that address).
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request("http://localhost:8765/terms.html")));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                request("https://example.org/")));
        assertEquals("https://example.org/", shadowOf(app).getNextStartedActivity().getDataString());

        // The privacy link skips the dialog and starts an ACTION_VIEW intent straight away.
        activity.findViewById(R.id.setting_link_privacy).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:8765/privacy.html", browser.getDataString());

        // the back arrow returns to the main screen, and Back too
        Toolbar toolbar = activity.findViewById(R.id.tool_bar_setting);
        // Each step idles the looper so the fragment change and the preference write are done
        // before the check; the settings icon reopens the settings between the two.
        findNavigationButton(toolbar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("main_fragment", Utils.getStringPreference(app, "key_now_fragment"));
        activity.findViewById(R.id.setting_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("main_fragment", Utils.getStringPreference(app, "key_now_fragment"));
    }

    /**
     * Returns the first ImageButton among the Toolbar's direct children, taken as the navigation
     * button; the test fails if there is none.
     */
    private static android.view.View findNavigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no back arrow");
    }

    /**
     * Builds a minimal main-frame GET request with a user gesture and no headers, so only the URL
     * differs between the two calls to shouldOverrideUrlLoading.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
