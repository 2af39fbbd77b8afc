/*
 * Drives the first-run flow under Robolectric. After two seconds of main-looper time the splash
 * starts the tutorial for a result, and the tutorial is built from that same intent. The test
 * pages to the last of four pages, ties the start button to the agreement checkbox and opens the
 * terms through the link's span. It then agrees and starts, and hands the result back to the
 * splash, which must then start MainActivity.
 */
package jp.co.lorrinia.michi_radi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import java.time.Duration;

import jp.co.lorrinia.michi_radi.ui.MainActivity;
import jp.co.lorrinia.michi_radi.ui.SplashActivity;
import jp.co.lorrinia.michi_radi.ui.TutorialActivity;
import jp.co.lorrinia.michi_radi.ui.WebviewDialog;
import jp.co.lorrinia.michi_radi.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The tutorial pages, the terms and the agreement. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tutorialPagesThenAgreementReturnsToSplashAndMain() throws Exception {
        AppHost.reset(true);
        ActivityController<SplashActivity> splashController =
                Robolectric.buildActivity(SplashActivity.class).setup();
        SplashActivity splash = splashController.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // This is null, and the test fails, unless the splash used startActivityForResult; the
        // intent is kept because receiveResult below must be given the same one.
        Intent tutorialIntent = shadowOf(splash).getNextStartedActivityForResult().intent;
        ActivityController<TutorialActivity> controller =
                Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup();
        TutorialActivity tutorial = controller.get();

        ViewPager2 pager = tutorial.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getItemCount());
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = tutorial.findViewById(R.id.imageView);
        assertEquals(R.drawable.tutorial_1, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Index 3 is the last of the four pages; false jumps there with no scroll animation to
        // wait for.
        pager.setCurrentItem(3, false);
        shadowOf(Looper.getMainLooper()).idle();
        Button start = tutorial.findViewById(R.id.startUsingAppButton);
        CheckBox agree = tutorial.findViewById(R.id.agreeTermsAndConditionsCheckBox);
        // The clicks check both directions: ticking the box enables start, and unticking it
        // disables start again.
        assertFalse(start.isEnabled());
        agree.performClick();
        assertTrue(start.isEnabled());
        agree.performClick();
        assertFalse(start.isEnabled());

        // the highlighted words open the terms page
        TextView link = tutorial.findViewById(R.id.termsAndConditionLink);
        Spanned text = (Spanned) link.getText();
        // Only the first clickable span is tested, and it must cover exactly the terms-of-use
        // string.
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(app.getString(R.string.tutorial_terms_of_use),
                text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
        spans[0].onClick(link);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://localhost:8765/terms.html", shownPage(tutorial));

        // The second click above left the box unticked, so this third click ticks it again and
        // enables start.
        agree.performClick();
        start.performClick();
        assertTrue(Utils.getBooleanPreference(app, "key_agreed_to_the_tems_and_conditions"));
        assertTrue(tutorial.isFinishing());

        // back on the splash, which goes on to the main screen
        shadowOf(splash).receiveResult(tutorialIntent, Activity.RESULT_OK, null);
        // Two more seconds of main-looper time let the splash, now holding RESULT_OK, go on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(MainActivity.class.getName(),
                shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Finds the first WebviewDialog among the activity's fragments and returns the URL its WebView
     * last loaded, or null when none is attached. The dialog must be showing, since getDialog() is
     * dereferenced.
     */
    static String shownPage(androidx.fragment.app.FragmentActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebviewDialog) {
                WebView webView = ((WebviewDialog) fragment).getDialog().findViewById(R.id.webview_dialog_webview);
                return shadowOf(webView).getLastLoadedUrl();
            }
        }
        return null;
    }
}
