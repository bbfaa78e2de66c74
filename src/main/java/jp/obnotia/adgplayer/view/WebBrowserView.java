/*
 * Vertical in-app browser with a title bar above a full-size WebView. On each URL change, whether
 * from a followed link or loadUrl, the title is cleared and the URL is shown as the subtitle; the
 * chrome client fills in the page title once the page reports it. Each link the WebView follows is
 * first offered to UrlHandler.handleUrl, and the WebView loads it itself only when that returns
 * false. destroy() tears down both children and detaches the view, after which the methods guarded
 * by a null check on webView do nothing.
 */
package jp.obnotia.adgplayer.view;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import jp.obnotia.adgplayer.util.Options;
import jp.obnotia.adgplayer.util.UrlHandler;
import jp.obnotia.adgplayer.util.ViewUtils;

/**
 * WebViewを表示するView.
 */
public class WebBrowserView extends LinearLayout {

    private TitleBar titleBar;
    private WebView webView;

    public WebBrowserView(Context context, TitleBar.TitleBarListener titleBarListener) {
        super(context);
        setupViews(context, titleBarListener);
        setBackgroundColor(Color.WHITE);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @SuppressWarnings("deprecation")
    private void setupViews(final Context context, TitleBar.TitleBarListener titleBarListener) {

        setOrientation(LinearLayout.VERTICAL);

        // 領域タップで本体へタップイベントが渡らないようにします.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // タイトルバー
        titleBar = new TitleBar(context);
        titleBar.setOptionList(Options.DEFAULT_OPTIONS);
        titleBar.setTitleViewListener(titleBarListener);

        addView(titleBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        webView = new WebView(context);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Together with JavaScript, this lets page scripts open windows without a user gesture.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        webView.setFocusable(true);
        webView.requestFocus();

        // The request-based override is used on API 24 (N) and later and the String-based one on
        // older versions; both apply the same logic so behavior matches across versions.
        webView.setWebViewClient(new WebViewClient() {

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                titleBar.setTitle("");
                titleBar.setSubTitle(request.getUrl().toString());
                // Returning true stops the WebView from loading the URL; otherwise the default
                // WebViewClient decision applies.
                if (!UrlHandler.handleUrl(context, request.getUrl().toString(), true)) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                titleBar.setTitle("");
                titleBar.setSubTitle(url);
                if (!UrlHandler.handleUrl(context, url, true)) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Replaces the empty title set at navigation time, while the subtitle keeps the
                // URL.
                titleBar.setTitle(title);
            }
        });

        addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * 再読み込みする.
     */
    public void reload() {
        if (webView != null) {
            webView.reload();
        }
    }

    /**
     * Viewに読み込むURLを指定する.
     *
     * @param url URL
     */
    public void loadUrl(String url) {
        titleBar.setTitle("");
        titleBar.setSubTitle(url);
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /**
     * Viewに履歴があるかを返す.
     *
     * @return Viewに履歴があった場合にtrueが返却される
     */
    public boolean canGoBack() {
        // Reports no history after destroy(), so a back press is not routed to a destroyed
        // WebView.
        return webView != null ? webView.canGoBack() : false;
    }

    /**
     * Viewに戻る.
     */
    public void goBack() {
        if (webView != null) {
            webView.goBack();
        }
    }

    /**
     * WebViewの破棄.
     */
    public void destroy() {
        if (webView != null) {
            // Loading is stopped before destroy, and the field is nulled so later calls skip the
            // WebView.
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        if (titleBar != null) {
            titleBar.destroy();
            titleBar = null;
        }

        // Detaches this view from its parent so it disappears from the screen after teardown.
        ViewUtils.removeFromParent(this);
    }

    /**
     * webView.getUrlの戻り、URLを返す.
     *
     * @return URL
     */
    public String getUrl() {
        // Returns an empty string rather than null once the WebView has been destroyed.
        return webView != null ? webView.getUrl() : "";
    }
}
