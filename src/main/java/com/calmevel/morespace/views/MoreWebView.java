/*
 * Web view that shows topic HTML: the constructor installs the page and chrome clients and reads
 * the template.html asset, then loadContent enables JavaScript, registers the image bridge as
 * "handler" and loads the template with the topic body substituted. When a page finishes, injected
 * script routes image taps to the bridge, which opens the image screen, and the size listener gets
 * the view's dimensions, polled every 100 ms while either is zero. Link taps never navigate inside
 * the view; they open the topic screen or WebViewActivity. The first full progress posts a
 * WebPageEvent on the EventBus.
 */
package com.calmevel.morespace.views;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calmevel.morespace.MainApplication;
import com.calmevel.morespace.hub.R;
import com.calmevel.morespace.network.NetworkConstants;
import com.calmevel.morespace.ui.fragment.home.TopicDetailActivity;
import com.calmevel.morespace.ui.fragment.home.TopicLoadImageActivity;
import com.calmevel.morespace.ui.function.web.WebPageEvent;
import com.calmevel.morespace.ui.function.web.WebViewActivity;
import com.calmevel.morespace.util.FileUtils;
import com.calmevel.morespace.util.TextFormatter;
import com.calmevel.morespace.util.event.EventBus;

public class MoreWebView extends WebView {
    private String templateHtml;
    private SizeListener sizeListener;
    private Context context;

    private WebViewClient pageClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String s) {
            // makes every image in the page report its clicks to the "handler" bridge
            String js = "javascript:(function(){" +
                    "var objs = document.getElementsByTagName(\"img\"); " +
                    "for(var i=0;i<objs.length;i++)  " +
                    "{" +
                    "    objs[i].onclick=function()  " +
                    "    {" +
                    "          window.handler.clickImg(this.src,this.width,this.height);" +
                    "      }" +
                    "  }" +
                    "})()";
            // Runs inside the loaded page, so the bridge must already be registered by
            // loadContent; the script passes src, width and height, which reach clickImg as
            // strings.
            view.loadUrl(js);
            if (sizeListener != null) {
                // A zero dimension means layout has not happened yet; sizeCheckPending lets
                // onAttachedToWindow restart the poll if a detach cancels it.
                if (view.getHeight() == 0 || view.getWidth() == 0) {
                    sizeCheckPending = true;
                    mainHandler.postDelayed(sizeCheckTask, 100L);
                } else {
                    sizeListener.onSizeChanged(view, view.getHeight(), view.getWidth());
                }
            }

        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Any certificate error stops the load instead of proceeding.
            handler.cancel();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The default implementation forwards the request's URL to the String overload below,
            // so both entry points share its routing.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {

            // Example: a URL of the share host plus "/post/42" opens TopicDetailActivity with
            // topic id "42"; the start goes through the application context, which requires
            // FLAG_ACTIVITY_NEW_TASK.
            if (url.startsWith(NetworkConstants.getInstance().getShareHost() + "/post/")) {
                String part1 = url.replace(NetworkConstants.getInstance().getShareHost() + "/post/", "");
                Intent intent = new Intent();

                intent.setClass(MainApplication.getInstance(), TopicDetailActivity.class);
                    intent.putExtra("intent_topic_id", part1);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainApplication.getInstance().startActivity(intent);

            } else if (!url.startsWith("http://[") && !url.startsWith("taobao://")) {
                Intent intent = new Intent();
                intent.setClass(context, WebViewActivity.class);
                intent.putExtra("intent_toolbar_titile",context.getString(R.string.my_app_name));
                intent.putExtra("intent_web_url",url);
                context.startActivity(intent);
            }

            // Always true, so the web view itself never follows a link, and the two excluded
            // prefixes are simply dropped.
            return true;
        }
    };

    /**
     * Never reset, so a view posts WebPageEvent at most once, even if loadContent is called again.
     */
    private boolean pageLoadReported = false;
    private WebChromeClient chromeClient = new WebChromeClient() {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100 && !pageLoadReported) {
                pageLoadReported = true;
                EventBus.getInstance().post(new WebPageEvent());
            }
        }
    };

    private Runnable sizeCheckTask = new Runnable() {
        @Override
        public void run() {
            WebView view = MoreWebView.this;
            if (view.getHeight() == 0 || view.getWidth() == 0) {
                // Keeps rescheduling itself every 100 ms until both sides are non-zero, then
                // clears the pending flag and reports once.
                mainHandler.postDelayed(sizeCheckTask, 100L);
            } else {
                sizeCheckPending = false;
                sizeListener.onSizeChanged(view, view.getHeight(), view.getWidth());
            }
        }
    };

    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean sizeCheckPending = false;

    public MoreWebView(Context context) {
        this(context, null);
    }

    public MoreWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressLint("JavascriptInterface")
    public MoreWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadTemplate(context);
    }

    private void loadTemplate(Context context) {
        setWebViewClient(pageClient);
        setWebChromeClient(chromeClient);
        // The template is read once per view; loadContent reuses it for every topic.
        templateHtml = TextFormatter.readAssetFile(context, "template.html");
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void loadContent(String topicContent, Context context) {
        this.context = context;
        WebSettings webSettings = getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setAppCacheEnabled(true);
        if (FileUtils.getWebDir() != null)
            webSettings.setAppCachePath(FileUtils.getWebDir().getAbsolutePath());
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Unlike WebViewActivity, mixed http and https content is always allowed here, on
            // Lollipop and later.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Each call adds the bridge again under the same name "handler", replacing the previous
        // object.
        this.addJavascriptInterface(new ImageClickBridge(), "handler");

        // Every occurrence of the #MoreSpaceTopicBody# placeholder becomes the topic HTML; a null
        // base URL loads the document as about:blank.
        loadDataWithBaseURL(null, templateHtml.replace("#MoreSpaceTopicBody#", topicContent), "text/html", "utf-8", null);
    }

    /**
     * Exposed to page script as window.handler; clickImg runs on the WebView's JavaScript bridge
     * thread, not on the UI thread.
     */
    private class ImageClickBridge {
        @JavascriptInterface
        public void clickImg(String url, String width, String height) {
            Log.d("topic_img", "url:" + url + "," + "width:" + width + "," + "height:" + height);
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(MainApplication.getInstance(), TopicLoadImageActivity.class);
            intent.putExtra("intent_img_click", url);
            // Integer.valueOf throws NumberFormatException unless width and height are integer
            // text, in which case no screen opens.
            intent.putExtra("intent_img_width", Integer.valueOf(width));
            intent.putExtra("intent_img_height", Integer.valueOf(height));
            MainApplication.getInstance().startActivity(intent);
        }
    }

    @Override
    public void onViewRemoved(View child) {
        mainHandler.removeCallbacks(sizeCheckTask);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resumes a poll that onDetachedFromWindow cancelled before the size was reported.
        if (sizeCheckPending) {
            mainHandler.postDelayed(sizeCheckTask, 100L);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        mainHandler.removeCallbacks(sizeCheckTask);
        super.onDetachedFromWindow();
    }

    /**
     * Must be set before the page finishes for sizes to be reported; onPageFinished skips
     * reporting while it is null.
     */
    public void setSizeListener(SizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public interface SizeListener {
        void onSizeChanged(WebView webView, int height, int width);
    }
}
