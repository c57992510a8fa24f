/*
 * Connects WebView page events to MainActivity. It shows a page's fullscreen view over the
 * window's decor view and turns new-window requests into tabs. It also hands file picking to the
 * activity and reports load progress. onShowCustomView saves the view, callback, prior system UI
 * flags and orientation in fields that onHideCustomView later reads and clears, so a hide must
 * follow a show.
 */
package com.talvazo.odionighalo;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class CustomWebChromeClient extends WebChromeClient {

    /**
     * The immersive, fullscreen and hide-navigation flags hide both bars, while the LAYOUT_ flags
     * lay content out as if the bars were absent, so it doesn't jump when they reappear briefly.
     */
    private static final int FULL_SCREEN_SETTING = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    private MainActivity activity;

    private View fullscreenView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Read just before going fullscreen, so onHideCustomView can put back what was there.
     */
    private int originalSystemUiVisibility;
    private int originalOrientation;

    public CustomWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onHideCustomView() {
        ((FrameLayout) activity.getWindow().getDecorView()).removeView(this.fullscreenView);
        this.fullscreenView = null;
        activity.getWindow().getDecorView().setSystemUiVisibility(this.originalSystemUiVisibility);
        activity.setRequestedOrientation(this.originalOrientation);
        this.customViewCallback.onCustomViewHidden();
        this.customViewCallback = null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second show request while a view is up closes the current one and is otherwise
        // dropped.
        if(fullscreenView != null){
            onHideCustomView();
            return;
        }
        this.fullscreenView = view;
        this.originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
        this.originalOrientation = activity.getRequestedOrientation();
        this.customViewCallback = callback;

        FrameLayout.LayoutParams layoutParameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParameters.gravity = Gravity.CENTER;

        ((FrameLayout) activity.getWindow().getDecorView()).addView(this.fullscreenView, layoutParameters);

        activity.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);

        // SCREEN_ORIENTATION_USER lets fullscreen content rotate with the device, whatever the
        // activity had requested.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        this.fullscreenView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int flag) {
                updateControls();
            }
        });
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // A blank 10x10 bitmap stands in for WebView's default poster for videos that have none.
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    /**
     * Runs on each system UI visibility change, e.g. when a tap brings the bars back: it forces
     * the view to centred full size with zero margins and reapplies the immersive flags.
     */
    void updateControls(){
        FrameLayout.LayoutParams layoutParameters = (FrameLayout.LayoutParams) fullscreenView.getLayoutParams();
        layoutParameters.bottomMargin = 0;
        layoutParameters.topMargin = 0;
        layoutParameters.leftMargin = 0;
        layoutParameters.rightMargin = 0;
        layoutParameters.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParameters.width = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParameters.gravity = Gravity.CENTER;
        fullscreenView.setLayoutParams(layoutParameters);
        activity.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN_SETTING);
    }

    /**
     * A new window opens as a tab: a tapped link with the URL from the hit test, else with the
     * first URL that the window loads.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

        // Open the link target of the hit test in a new tab
        WebView.HitTestResult hitTestResult = view.getHitTestResult();
        if (hitTestResult.getType() == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
            String targetUrl = hitTestResult.getExtra();
            activity.createNewTab(targetUrl);
            return true;
        }

        // A script or an image link: the window's first URL opens in a new tab instead
        WebView newWebView = new WebView(activity);
        newWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView newView, String url) {
                activity.createNewTab(url);
                return true;
            }
        });
        // WebView receives the new window's view through this transport, and sending the message
        // completes the request; the throwaway view's client then passes the URL on and returns
        // true, so that view loads nothing itself.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
        transport.setWebView(newWebView);
        resultMsg.sendToTarget();

        return true;
    }

    // File Chooser Dialog
    @Override
    public boolean onShowFileChooser(final WebView webView, final ValueCallback<Uri[]> filePathCallback, final FileChooserParams fileChooserParams) {
        // The activity's result goes back to WebView; a true result means filePathCallback must be
        // called later.
        return activity.showFileChooser(filePathCallback);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        activity.updateProgress(newProgress);

        // Only a finished load (100) refreshes the URL bar and back/forward buttons.
        if(newProgress == 100) {
            activity.updateUrl(view);
            activity.toggleForwardButton(view.canGoForward());
            activity.toggleBackButton(view.canGoBack());

            if(view.getUrl().contains("cse.google.com"))
                activity.modifyGoogleCseResultPage(view);
        }
    }

}
