/*
 * Shows the terms agreement step: a checkbox decides whether the start button is enabled, and the
 * button stores the agreement and finishes the host activity. The agreement message has the
 * terms-of-use phrase turned into a tappable, colored, enlarged link that opens WebviewDialog. The
 * button state is refreshed on each checkbox click and on resume, so it matches a restored
 * checkbox.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.util.Utils;

public class TermsAndConditionsFragment extends Fragment {

    private final static String TAG = "TermsAndConditionsFragment";

    private Button startUsingAppButton;
    private CheckBox agreeTermsAndConditionsCheckBox;
    private TextView termsAndConditionLink;
    /**
     * The last dialog returned by showLinkPage; its isShowingNow flag stops a second dialog
     * opening on repeated taps.
     */
    private WebviewDialog webViewDialog;

    public static TermsAndConditionsFragment newInstance() {
        return new TermsAndConditionsFragment();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_and_conditions, container, false);
    }

    @Override
    public void onViewCreated(final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getViews(view);
        setEvents();
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshButtonStates();
    }

    private void getViews(View view) {
        startUsingAppButton = view.findViewById(R.id.startUsingAppButton);
        agreeTermsAndConditionsCheckBox = view.findViewById(R.id.agreeTermsAndConditionsCheckBox);
        termsAndConditionLink = view.findViewById(R.id.termsAndConditionLink);
    }

    private void setEvents() {
        agreeTermsAndConditionsCheckBox.setOnClickListener(v -> refreshButtonStates());
        startUsingAppButton.setOnClickListener(v -> {
            // SplashActivity reads this preference on later launches and then skips the tutorial.
            Utils.setPreference(getContext(), "key_agreed_to_the_tems_and_conditions", true);
            final Activity activity = getActivity();
            if (activity != null) {
                activity.finish();
            }
        });
        createTextViewWithSpannable();
    }

    private void refreshButtonStates() {
        startUsingAppButton.setClickable(agreeTermsAndConditionsCheckBox.isChecked());
        startUsingAppButton.setEnabled(agreeTermsAndConditionsCheckBox.isChecked());
    }

    private void createTextViewWithSpannable() {
        final String TERMS_OF_USE = getString(R.string.tutorial_terms_of_use);
        String fullText =
                getString(R.string.tutorial_message_for_agreement).replaceAll("@@@", TERMS_OF_USE);
        SpannableString spannableString = new SpannableString(fullText);

        // 間をハイライト
        Matcher matcher = Pattern.compile(TERMS_OF_USE).matcher(fullText);
        int start = 0;
        int end = 0;
        while (matcher.find()) {
            start = matcher.start();
            end = matcher.end();
        }

        spannableString.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View view) {
                // 表示中でなければ利用規約を表示
                if (webViewDialog == null || !webViewDialog.isShowingNow) {
                    final String url = getString(R.string.SETTING_LINK_TERM_OF_SERVICE_URL);
                    webViewDialog =
                            WebviewDialog.showLinkPage(url, R.string.setting_link_termofservice,
                                    TAG);
                }
            }

        }, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        spannableString.setSpan(
                new ForegroundColorSpan(getResources().getColor(R.color.hiradi_tutorial_link_color,
                        null)), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        // サイズを1.3倍にする
        spannableString.setSpan(new RelativeSizeSpan(1.3f), start, end,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);

        termsAndConditionLink.setText(spannableString);
        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        termsAndConditionLink.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
