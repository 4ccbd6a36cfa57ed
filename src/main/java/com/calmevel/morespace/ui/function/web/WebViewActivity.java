/*
 * Full-screen browser screen: onCreate reads the URL from the "intent_web_url" extra, binds the
 * web view, progress bar, toolbar and animated title, then calls loadPage, which installs the
 * settings and callbacks before starting the load. Page-start and page-finish callbacks show and
 * hide the progress bar, while the chrome client feeds it percentages and pushes each received
 * page title into the title switcher. Back navigation walks the web view's history first and
 * closes the screen only when there is nothing left to go back to, from both the hardware key and
 * the toolbar arrow.
 */
package com.calmevel.morespace.ui.function.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.calmevel.morespace.controller.BaseActivity;
import com.calmevel.morespace.hub.R;

public class WebViewActivity extends BaseActivity {

    private WebView webView;
    private ProgressBar progressBar;
    private String url;
    private Toolbar toolbar;
    private TextSwitcher titleSwitcher;

    /**
     * Must run after the views are bound in onCreate, because the callbacks it installs
     * dereference progressBar and titleSwitcher. Mixed content is refused only where the setting
     * exists, from Lollipop on.
     */
    public void loadPage(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press steps back once; with no history it
                // returns false and the key falls through to the activity's own back handling,
                // which closes the screen.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    if (webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);

            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                // Schemes starting with "http", so both http and https, are loaded in this view
                // and consumed with true; any other scheme returns false, leaving the load to the
                // web view's default handling.
                if (!uri.getScheme().startsWith("http")) {
                    return false;
                } else {
                    view.loadUrl(url);
                    return true;
                }

            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                progressBar.setProgress(progress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                titleSwitcher.setText(title);
                super.onReceivedTitle(view, title);
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void finish() {
        // Strips every view, the web view included, out of the window's decor before the normal
        // finish runs.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        url = getIntent().getStringExtra("intent_web_url");
        webView = (WebView) findViewById(R.id.url_web);
        progressBar = (ProgressBar) findViewById(R.id.pb_progress);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleSwitcher = (TextSwitcher) findViewById(R.id.title);

        // The toolbar arrow mirrors the back key: one history step back, or close when the history
        // is empty.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    WebViewActivity.this.finish();
            }
        });
        toolbar.inflateMenu(R.menu.menu_close);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                WebViewActivity.this.finish();
                return true;
            }
        });

        // The factory has to be installed before the first setText, since the switcher builds its
        // two text views from it.
        titleSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView textView = new TextView(WebViewActivity.this);
                textView.setTextAppearance(WebViewActivity.this, R.style.WebTitle);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                // Marquee scrolling only runs on a selected view, so a tap toggles a long title
                // between scrolling and ellipsized.
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.setSelected(!v.isSelected());
                    }
                });
                return textView;
            }
        });
        titleSwitcher.setInAnimation(this, android.R.anim.fade_in);
        titleSwitcher.setOutAnimation(this, android.R.anim.fade_out);

        loadPage(url);
    }

    @Override
    protected void onDestroy() {
        // Releases the web view's resources; nothing may touch webView after this.
        webView.destroy();
        super.onDestroy();
    }
}
