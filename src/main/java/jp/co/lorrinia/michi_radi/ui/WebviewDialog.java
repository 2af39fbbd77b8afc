/*
 * Shows a web page inside a dialog that covers most of the screen. showLinkPage creates the dialog
 * through newInstance, which stores the URL and title resource id as arguments; onCreate reads
 * them back for onCreateView to load. Links followed inside the page stay in the WebView only when
 * their host contains an entry of Constants.BROWSER_URLS; other links go to an external app
 * through an ACTION_VIEW intent. isShowingNow is set true when the dialog is shown and reset in
 * onDismiss.
 */
package jp.co.lorrinia.michi_radi.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.Objects;

import jp.co.lorrinia.michi_radi.Constants;
import jp.co.lorrinia.michi_radi.MainApplication;
import jp.co.lorrinia.michi_radi.R;
import jp.co.lorrinia.michi_radi.util.Log;

/**
 * webView表示用ダイアログ
 */
public class WebviewDialog extends DialogFragment {

    private final static String TAG = "WebviewDialog";
    private static final String WEBVIEW_URL_KEY = "webviewUrl";
    private static final String WEBVIEW_TITLE_KEY = "webviewTitle";
    private static String CLASS_NAME = null;
    private String webview_url;
    private int webview_title;
    /**
     * Set true by showLinkPage before show and set false again in onDismiss.
     */
    boolean isShowingNow = false;

    //インスタンス作成用
    private static WebviewDialog newInstance(String url, int title) {
        CLASS_NAME = null;
        WebviewDialog dialog = new WebviewDialog();
        Bundle args = new Bundle();
        args.putString(WEBVIEW_URL_KEY, url);
        args.putInt(WEBVIEW_TITLE_KEY, title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requireArguments throws if no arguments were set; newInstance always sets them, so
        // instances should be created through it.
        webview_url = requireArguments().getString(WEBVIEW_URL_KEY);
        // webview_title is a string resource id, later passed to TextView.setText(int).
        webview_title = requireArguments().getInt(WEBVIEW_TITLE_KEY);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = Objects.requireNonNull(getDialog());
        //ダイアログの大きさを調整
        int width = 0, height = 0;

        WindowManager.LayoutParams param = Objects.requireNonNull(dialog.getWindow()).getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The window is sized from the display, not the content: on a 1080 x 2400 display the
        // dialog becomes 972 x 2040 pixels.
        width = (int) (metrics.widthPixels * 0.9);
        height = (int) (metrics.heightPixels * 0.85);

        //widthとheightを変更して、反映
        param.width = width;
        param.height = height;
        Objects.requireNonNull(dialog.getWindow()).setAttributes(param);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.RED));

        //角に角丸のdrawableを追加
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.shape_rounded_corners);

        // 「戻る」ボタン操作時のcancelを有効化
        dialog.setCanceledOnTouchOutside(true);
        // Both an outside touch and Back dismiss the dialog, and either path ends in onDismiss.
        dialog.setCancelable(true);
    }

    @Override
    public View onCreateView(LayoutInflater
                                     inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.webview_dialog, viewGroup, false);
        TextView tv_title = view.findViewById(R.id.webview_dialog_title);
        tv_title.setText(webview_title);
        // Set up the message
        WebView webView = view.findViewById(R.id.webview_dialog_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE makes each load go to the network instead of using cached copies.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.loadUrl(webview_url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            //Webviewのためのオーバーライドメソッド
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                String host = request.getUrl().getHost();
                Log.d(TAG, "shouldOverrideUrlLoading: url:" + url + ", host:" + host);
                // Returning false lets the WebView load the URL itself. A null host, as with
                // schemes such as mailto, skips this check and goes to the external intent.
                if (host != null && !needBrowser(host)) {
                    return false;
                }
                // Webviewでの表示を止め、ブラウザアプリを動作させ画面移行処理を行う
                try {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    view.getContext().startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                // True is returned even when no app could handle the intent, so the WebView stays
                // on the current page in both cases.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        //webview_dialog_closeをクリックした時
        FrameLayout frameLayout = view.findViewById(R.id.webview_dialog_close_bt);
        frameLayout.setOnClickListener(view2 -> dismiss());

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        isShowingNow = false;
        super.onDismiss(dialog);
    }

    public static WebviewDialog showLinkPage(String url, int title, String tag) {
        // The host activity comes from the static MainApplication.mActivity and must be an
        // AppCompatActivity, or this cast throws ClassCastException.
        AppCompatActivity mActivity = (AppCompatActivity) MainApplication.mActivity;
        FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
        final Fragment prevDialog = mActivity.getSupportFragmentManager().findFragmentByTag(tag);
        // Any earlier fragment with the same tag is removed in the same transaction, which show
        // then commits together with adding the new dialog.
        if (prevDialog != null) {
            ft.remove(prevDialog);
        }
        ft.addToBackStack(null);

        WebviewDialog webviewDialog = newInstance(url, title);
        CLASS_NAME = tag;
        webviewDialog.isShowingNow = true;
        webviewDialog.show(ft, tag);
        return webviewDialog;
    }

    /**
     * 渡されたurlがブラウザ対象か否かを判定
     * Constants.BROWSER_URLSに含まれるurl以外のWebviewページ遷移は
     * デフォルトのブラウザアプリを動作させ画面遷移を行う
     *
     * @param host shouldOverrideUrlLoadingの引数より
     * @return 判定結果
     */
    private boolean needBrowser(String host) {
        boolean bNeed = true;

        // Substring match: an entry matches any host that contains it, including longer
        // subdomains, and the first match ends the loop. With an empty Constants.BROWSER_URLS
        // every host needs the browser.
        for (String string : Constants.BROWSER_URLS) {
            if (host.contains(string)) {
                bNeed = false;
                break;
            }
        }
        return bNeed;
    }

}
